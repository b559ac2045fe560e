/*
 * Drives the wap build from its main menu into a game's link, recording every Message text so the
 * final wait can find the opened link among them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** MoreGames=wap: a game's link asks first, then the MIDlet ends and opens the link. */
public class MoreGamesLinkTest {
    @Test
    public void wapConfirmationEndsTheMidletAndOpensTheLink() throws Exception {
        final List<String> messages = new ArrayList<String>();
        // The listener keeps only the text argument and is added before the start, so messages
        // logged as the MIDlet ends are caught.
        Message.addListener((level, title, text, error) -> messages.add(text));
        GameView view = GameDriver.startToMainMenu("src/test/resources/wap.jad", true);
        // Presses down once per pass until option 3 is the selection.
        while (Screen.selectedOption != 3) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(3, 3000);
        assertTrue(Screen.textContent.endsWith(Screen.texts[66]));
        // Right then fire answers the question, which moves mode 3 to step 1 with text 64.
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, Screen.globalCounter);
        assertEquals(Screen.texts[64], Screen.textContent);
        // back leaves the question, fire on the question leaves the game
        GameDriver.press(GameDriver.SOFT_RIGHT);
        // Soft right returns to step 0 with option 1 selected, so the two fires below confirm and
        // leave the game.
        assertEquals(0, Screen.globalCounter);
        assertEquals(1, Screen.selectedOption);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the end", 3000, () -> view.currentScreen == null);
        GameDriver.waitFor("the link", 3000, () -> messages.toString().contains("http://localhost:8080/games/2"));
    }
}
