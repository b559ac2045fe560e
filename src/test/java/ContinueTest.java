/*
 * Plays one game against the computer and, in each phase, quits through the pause menu and checks
 * the phase code saved in SplashScreen.saveData[5]. It then goes back through play and continue
 * and checks that the phase returns with its data. The phases follow each other in the same game:
 * overview (0), shot in flight (3), the computer's unit on its path and then at its end point (1),
 * and end of a turn (2). It ends by starting a new game while the save still exists, answering no
 * first and then yes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Quit and continue a game against the computer in each phase: overview, shot in flight, computer on its way, end of a turn. */
public class ContinueTest {
    static SplashScreen game;

    /**
     * quitGame saves on the way out, and saveData[5] holds the phase code of that save.
     */
    static void quit(int phase) throws Exception {
        GameDriver.quitGame();
        assertEquals(phase, SplashScreen.saveData[5]);
    }

    /** Main menu, play, continue. */
    static void resume() throws Exception {
        GameDriver.choose(0);
        GameDriver.waitForState(1, 3000);
        assertEquals(28, Screen.textIndex);
        assertEquals(22, Screen.optionIndexBase);
        GameDriver.choose(0);
        // Waits until the game screen is current again, its state is set (not negative) and no
        // transition is running.
        GameDriver.waitFor("the game", 20000, () -> GameView.app.iCanvas.currentScreen == game && Screen.globalState >= 0 && Screen.running == 0);
    }

    /** Polls closely, for short windows. */
    static void until(GameDriver.Condition condition) throws Exception {
        // Polls every 2 ms with no trailing sleep, unlike waitFor, so short phases such as a shot
        // in flight are caught before they pass.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(2);
        }
    }

    static Object field(String name) throws Exception {
        return GameDriver.field(game, name);
    }

    @Test
    public void continueResumesThePhaseItWasSavedIn() throws Exception {
        GameDriver.startToMainMenu("Warsheep.jad", false);
        Screen.random = new java.util.Random(5);
        game = GameDriver.startGame(0, 0, 0);
        short[][][] units = (short[][][]) field("units");
        // the overview
        short[] unit = units[0][0].clone();
        quit(0);
        resume();
        GameDriver.waitForState(2, 3000);
        assertEquals((byte) 0, field("currentSide"));
        assertArrayEquals(unit, units[0][0]);
        // a shot in flight
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(0, 5000);
        GameDriver.hold(GameDriver.FIRE, 300);
        until(() -> Screen.globalState == 1);
        quit(3);
        // Read after the save; the shot must resume in flight (state 1) towards this same point.
        int aimX = (Integer) field("aimX"), aimY = (Integer) field("aimY");
        resume();
        assertEquals(1, Screen.globalState);
        assertEquals(aimX, field("aimX"));
        assertEquals(aimY, field("aimY"));
        // the computer's unit on its way: driving along its path, then turning to aim
        until(() -> Screen.globalState == 0 && (Byte) field("currentSide") == 1 && (Byte) field("pathMode") == 2);
        quit(1);
        short[] path = (short[]) field("pathPoints");
        // Only the first pathLength + 2 entries of the path array are compared before and after.
        int ahead = (Short) field("pathLength") + 2;
        resume();
        assertEquals(0, Screen.globalState);
        assertArrayEquals(java.util.Arrays.copyOf(path, ahead), (short[]) field("pathPoints"));
        // Either the turn has moved on, or the path is used up (pathLength below zero) and
        // pathMode 1 is the turn to aim.
        until(() -> Screen.globalState != 0 || (Short) field("pathLength") < 0 && (Byte) field("pathMode") == 1);
        quit(1);
        short endX = (Short) field("endX"), endY = (Short) field("endY");
        resume();
        assertEquals(0, SplashScreen.saveData[7]);
        assertEquals(endX, field("endX"));
        assertEquals(endY, field("endY"));
        // it turns and fires at the end point
        GameDriver.waitFor("the computer's shot", 10000, () -> Screen.globalState == 1);
        assertEquals((int) endX, field("aimX"));
        // the end of the turn: the player's banner follows
        until(() -> Screen.globalState == 0 && Screen.globalCounter == 2);
        quit(2);
        resume();
        GameDriver.waitForState(3, 5000);
        assertEquals(49, Screen.textIndex);
        // a new game asks before dropping the saved one
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(2, 3000);
        GameDriver.quitGame();
        GameDriver.choose(0);
        GameDriver.waitForState(1, 3000);
        GameDriver.choose(1);
        GameDriver.waitForState(9, 3000);
        assertEquals(30, Screen.textIndex);
        assertEquals(Screen.texts[53], Screen.textContent);
        // The right soft key answers no and keeps the save. The second try answers yes with fire,
        // and the low two bits of settings[8] are then clear.
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForState(1, 3000);
        GameDriver.choose(1);
        GameDriver.waitForState(9, 3000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(10, 3000);
        assertEquals(0, Screen.settings[8] & 3);
    }
}
