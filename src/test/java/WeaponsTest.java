/*
 * Fires one volley per unit type: fireWith finds the current side's first unit of that type, makes
 * it active, enters the battle view, holds fire and polls until mode 3 returns, noting whether any
 * effect appeared. Types 0 to 3 fire on level 0, then the test quits and starts level 2 for type
 * 4; the shared game field exposes the running battle's private state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Each of the five unit types aims and fires, and its volley resolves until the turn passes on. */
public class WeaponsTest {
    static SplashScreen game;

    /** In the overview, makes the side's first unit of the type active, opens the battle view, aims and fires. */
    static boolean fireWith(int type) throws Exception {
        GameDriver.waitForState(2, 5000);
        byte side = (Byte) GameDriver.field(game, "currentSide");
        short[][] units = ((short[][][]) GameDriver.field(game, "units"))[side];
        int index = 0;
        while (units[index][0] != type) {
            index++;
        }
        ((byte[][]) GameDriver.field(game, "stateCounts"))[side][2] = (byte) index;
        GameDriver.call(game, "selectActiveUnit", new Class<?>[0]);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(0, 5000);
        if (type == 4) {
            assertTrue(((SpriteLayer) GameDriver.field(game, "overlaySprite")).isVisible());
        }
        GameDriver.hold(GameDriver.FIRE, 300);
        boolean effects = false;
        long end = System.currentTimeMillis() + 30000;
        // Samples every 10 ms for up to 30 seconds; effects turns true if any sample sees a
        // pending count above zero or a visible marker.
        while (Screen.globalState != 3) {
            assertTrue("the volley ends", System.currentTimeMillis() < end);
            effects |= (Byte) GameDriver.field(game, "pendingCount") > 0;
            for (SpriteLayer marker : (SpriteLayer[]) GameDriver.field(game, "markers")) {
                effects |= marker.isVisible();
            }
            Thread.sleep(10);
        }
        GameDriver.waitForState(3, 3000);
        // Fire dismisses the mode 3 screen so the next call can wait for the overview, mode 2.
        GameDriver.press(GameDriver.FIRE);
        return effects;
    }

    @Test
    public void everyTypeFiresAVolleyThatResolves() throws Exception {
        GameDriver.startToMainMenu("Warsheep.jad", true);
        // level 0 holds types 0 to 3
        game = GameDriver.startGame(1, 0, 0);
        assertTrue(fireWith(0));
        assertTrue(fireWith(1));
        int charge = (Integer) GameDriver.field(game, "chargeValue");
        assertTrue(charge >= 24 && charge <= 56 && charge % 8 == 0);
        assertTrue(fireWith(2));
        assertTrue(fireWith(3));
        assertTrue(((short[]) GameDriver.field(game, "statusValues"))[0] == -32768);
        assertEquals(0, (byte) (Byte) GameDriver.field(game, "remainingShots"));
        // type 4 is on level 2
        GameDriver.waitForState(2, 5000);
        GameDriver.quitGame();
        game = GameDriver.startGame(1, 0, 2);
        assertTrue(fireWith(4));
    }
}
