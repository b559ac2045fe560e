import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start job: logos, the language menu, the sound question, the main menu. */
public class StartTest {
    @Test
    public void logosThenLanguageThenSoundThenMainMenu() throws Exception {
        GameDriver.start("Warsheep.jad");
        GameDriver.waitForState(15, 5000);
        GameDriver.waitForState(16, 5000);
        GameDriver.waitForState(17, 5000);
        // no language stored: the language menu
        GameDriver.waitForState(7, 5000);
        assertEquals(67, Screen.optionIndexBase);
        assertEquals(6, Screen.optionCount);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        // the sound question, in German
        GameDriver.waitForState(8, 5000);
        assertEquals(2, Screen.settings[0]);
        assertEquals(32, Screen.textIndex);
        assertEquals(2, Screen.optionCount);
        assertTrue(Screen.texts[0].length() > 0);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(0, 5000);
        assertEquals(0, Screen.settings[1]);
        assertEquals(27, Screen.textIndex);
        assertEquals(6, Screen.optionCount);
    }
}
