import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The pause menu of a game: resume, options, help, and quit, which saves the game. */
public class PauseMenuTest {
    static void openPause() throws Exception {
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitFor("the pause menu", 5000, () -> Screen.globalState == 3 && Screen.globalCounter == 2 && Screen.running == 0);
        assertEquals(39, Screen.textIndex);
        assertEquals(18, Screen.optionIndexBase);
        assertEquals(4, Screen.optionCount);
    }

    @Test
    public void resumeOptionsHelpAndQuit() throws Exception {
        GameDriver.startToMainMenu("Warsheep.jad", false);
        SplashScreen game = GameDriver.startGame(1, 0, 0);
        // resume goes back to the mode it left: the overview, then the battle view (by the back key)
        openPause();
        GameDriver.choose(0);
        GameDriver.waitForState(2, 5000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(0, 5000);
        Object rotation = GameDriver.field(game, "rotationIndex");
        Object size = GameDriver.field(game, "spriteSizeIndex");
        openPause();
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForState(0, 5000);
        assertEquals(0, Screen.globalCounter);
        // the active unit keeps the pose of its own facing
        assertEquals(rotation, GameDriver.field(game, "rotationIndex"));
        assertEquals(size, GameDriver.field(game, "spriteSizeIndex"));
        // options as in the main menu: sound on plays a sample of the battle sounds
        openPause();
        GameDriver.choose(1);
        GameDriver.waitFor("the options", 3000, () -> Screen.globalCounter == 3);
        assertEquals(31, Screen.textIndex);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, Screen.settings[1]);
        GameDriver.waitFor("the sample", 5000, () -> Screen.currentMusic == 1 && Screen.lastSound == 5);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitFor("the pause menu", 3000, () -> Screen.globalCounter == 2);
        assertEquals(1, Screen.selectedOption);
        // help: topics, a page, back to the topics and the pause menu
        GameDriver.choose(2);
        GameDriver.waitFor("the help topics", 3000, () -> Screen.globalCounter == 4);
        assertEquals(24, Screen.optionIndexBase);
        GameDriver.choose(1);
        assertEquals(25, Screen.textIndex);
        assertEquals(Screen.texts[60], Screen.textContent);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(34, Screen.textIndex);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitFor("the pause menu", 3000, () -> Screen.globalCounter == 2);
        // quit asks, saves the game and returns to the main menu
        GameDriver.choose(3);
        GameDriver.waitFor("the quit question", 3000, () -> Screen.globalCounter == 5);
        assertEquals(29, Screen.textIndex);
        assertEquals(Screen.texts[52], Screen.textContent);
        assertEquals(0, Screen.settings[8] & 1);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the main menu", 5000, () -> GameView.app.iCanvas.currentScreen == GameView.app.iCanvas.screens[1]
                && Screen.globalState == 0 && Screen.running == 0);
        assertEquals(1, Screen.settings[8] & 1);
        // the saved game was in the battle view: phase 1
        assertEquals(1, SplashScreen.saveData[5]);
    }
}
