import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The tutorial: its question, then hint pages 1..3 at the overview, the battle view and the end of the first turn. */
public class TutorialTest {
    static void assertPage(int text) throws Exception {
        GameDriver.waitFor("hint page " + text, 20000, () -> Screen.globalState == 3 && Screen.globalCounter == 6 && Screen.running == 0);
        assertEquals(43, Screen.textIndex);
        assertEquals(Screen.texts[text], Screen.textContent);
        GameDriver.press(GameDriver.FIRE);
    }

    @Test
    public void questionThenThreeHintPagesThenTheOptionIsOff() throws Exception {
        GameDriver.startToMainMenu("Warsheep.jad", false);
        // options: tutorial off and on again
        GameDriver.choose(1);
        GameDriver.waitForState(4, 3000);
        GameDriver.choose(3);
        assertEquals(0, Screen.settings[3]);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, Screen.settings[3]);
        assertEquals(45, Screen.optionValues[3]);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForState(0, 3000);
        // play against the computer: the tutorial question
        GameDriver.choose(0);
        GameDriver.waitForState(10, 3000);
        GameDriver.choose(0);
        GameDriver.waitForState(13, 3000);
        assertEquals(Screen.texts[54], Screen.textContent);
        GameDriver.press(GameDriver.FIRE);
        SplashScreen game = (SplashScreen) GameView.app.iCanvas.screens[0];
        assertPage(56);
        GameDriver.waitForState(2, 5000);
        GameDriver.press(GameDriver.FIRE);
        assertPage(57);
        GameDriver.waitForState(0, 5000);
        GameDriver.hold(GameDriver.FIRE, 300);
        assertPage(58);
        assertEquals(0, Screen.settings[3]);
        assertEquals(0, Screen.settings[7]);
        // the game goes on with the computer's turn
        GameDriver.waitFor("the computer's banner", 10000, () -> Screen.globalState == 3 && Screen.textIndex == 51);
        assertEquals((byte) 1, GameDriver.field(game, "currentSide"));
    }
}
