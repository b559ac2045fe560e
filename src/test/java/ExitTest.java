import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Exit: no returns to the menu, yes ends the MIDlet, which stores the settings. */
public class ExitTest {
    @Test
    public void noReturnsThenYesEndsTheMidletAndStoresSettings() throws Exception {
        GameView view = GameDriver.startToMainMenu("Warsheep.jad", false);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(2, 3000);
        assertEquals(2, Screen.optionCount);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(0, 3000);
        assertEquals(5, Screen.selectedOption);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(2, 3000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the end", 3000, () -> view.currentScreen == null);
        // language, sound, tutorial, no saved game
        assertArrayEquals(new byte[] {0, 0, 1, 0}, SaveManager.load());
    }
}
