import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The saved game: the phases saveGame stores, and the record saveSettings writes and the Screen constructor reads. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveRulesTest {
    static SplashScreen game;

    @BeforeClass
    public static void start() throws Exception {
        game = GameDriver.stoppedBattle(true, 0, 2, 1);
    }

    static void set(String name, Object value) throws Exception {
        GameDriver.set(game, name, value);
    }

    /** Saves in the given mode and step, and returns the phase stored. */
    static int save(int state, int counter) throws Exception {
        Screen.globalState = state;
        Screen.globalCounter = counter;
        Screen.settings[8] |= 4;
        game.saveGame();
        assertEquals(1, Screen.settings[8]);
        return SplashScreen.saveData[5];
    }

    static short at(int offset) {
        return (short) (SplashScreen.saveData[offset] << 8 | SplashScreen.saveData[offset + 1] & 0xFF);
    }

    @Test
    public void aSaveGameStoresThePhase() throws Exception {
        short[][][] units = (short[][][]) GameDriver.field(game, "units");
        byte[][] counts = (byte[][]) GameDriver.field(game, "stateCounts");
        assertEquals(0, save(2, 0));
        assertEquals(2, save(0, 2));
        // play stores every unit: type, health, x, y, facing
        units[1][3][2] = 123;
        assertEquals(1, save(0, 0));
        assertEquals(123, at(20 + 13 * 8 + 2));
        // a shot in flight keeps the aim point
        set("aimX", 77);
        set("aimY", 88);
        assertEquals(3, save(1, 2));
        assertEquals(77, at(15));
        assertEquals(88, at(17));
        // a banner after the hand-over rolls the hand-over back to the end of the turn
        set("savedState", 4 << 16);
        set("savedIndex", (byte) 4);
        set("currentSide", (byte) 1);
        assertEquals(2, save(3, 0));
        assertEquals((byte) 0, GameDriver.field(game, "currentSide"));
        assertEquals(4, counts[0][2]);
        assertEquals(4, SplashScreen.saveData[13]);
        // the computer on its way keeps the points still ahead and its end point
        set("currentSide", (byte) 1);
        set("pathPoints", new short[] {10, 20, 30, 40, 50, 60});
        set("pathLength", (short) 2);
        set("endX", (short) 99);
        set("endY", (short) 111);
        assertEquals(1, save(0, 0));
        assertEquals(4, SplashScreen.saveData[7]);
        assertArrayEquals(new short[] {10, 20, 30, 40}, SplashScreen.savedPath);
        assertEquals(99, at(15));
        assertEquals(111, at(17));
        // turning to aim, with the path used up: the end point alone
        set("pathLength", (short) -2);
        set("endX", (short) 55);
        assertEquals(1, save(0, 0));
        assertEquals(0, SplashScreen.saveData[7]);
        assertEquals(null, SplashScreen.savedPath);
        assertEquals(55, at(15));
        // once saved, it saves no more until a game is loaded
        SplashScreen.saveData[5] = 9;
        game.saveGame();
        assertEquals(9, SplashScreen.saveData[5]);
    }

    @Test
    public void bDestroyAppWritesTheRecordTheConstructorReads() throws Exception {
        set("currentSide", (byte) 1);
        set("pathPoints", new short[] {10, 20, 30, 40});
        set("pathLength", (short) 2);
        Screen.globalState = 0;
        Screen.settings[8] |= 4;
        GameView.app.destroyApp(true);
        byte[] saved = SplashScreen.saveData.clone();
        // language, sound, tutorial, a saved game; the snapshot; the path
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {0, 1, 0, 1});
        out.write(saved);
        for (short value : new short[] {10, 20, 30, 40}) {
            out.writeShort(value);
        }
        assertArrayEquals(bytes.toByteArray(), SaveManager.load());
        // what the first Screen constructor of the next start reads back
        Screen.settings[0] = Screen.settings[1] = Screen.settings[8] = 5;
        java.util.Arrays.fill(SplashScreen.saveData, (byte) 0);
        SplashScreen.savedPath = null;
        Screen.canvas = null;
        new MenuScreen(GameView.app.iCanvas);
        assertArrayEquals(new byte[] {0, 1, 0, 1}, new byte[] {Screen.settings[0], Screen.settings[1], Screen.settings[3], Screen.settings[8]});
        assertArrayEquals(saved, SplashScreen.saveData);
        assertArrayEquals(new short[] {10, 20, 30, 40}, SplashScreen.savedPath);
    }
}
