/*
 * Starts the game once with sound on and runs each test from the main menu back to it, so all
 * tests share the static menu state and cursor. Keys go in through GameDriver's press and hold.
 * The checks read Screen's static fields: the page in globalState, the cursor in selectedOption,
 * the option and text indices, the settings array and the text layout. The last test calls setText
 * and measureText directly to check line breaking against a width of 108 px.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu's pages, each test starting and ending at the main menu (MoreGames=static). */
public class MenuTest {
    @BeforeClass
    public static void start() throws Exception {
        GameDriver.startToMainMenu("Warsheep.jad", true);
    }

    /**
     * Steps down until the cursor sits on the item, then opens it. Because the menu wraps, any
     * item can be reached this way.
     */
    static void open(int item) throws Exception {
        while (Screen.selectedOption != item) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
    }

    static void back() throws Exception {
        // The right soft key is back on every page these tests visit.
        GameDriver.press(GameDriver.SOFT_RIGHT);
    }

    @Test
    public void mainMenuWrapsAroundAndAboutShowsTheVersion() throws Exception {
        // From the first item, up wraps to item 5, the last of six, and down wraps back to 0.
        while (Screen.selectedOption != 0) {
            GameDriver.press(GameDriver.UP);
        }
        GameDriver.press(GameDriver.UP);
        assertEquals(5, Screen.selectedOption);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(0, Screen.selectedOption);
        open(4);
        GameDriver.waitForState(6, 3000);
        // Text 35 is the about page; its %VER% marker is replaced by the version, 1.0.0 here.
        assertEquals(35, Screen.textIndex);
        assertTrue(Screen.textContent.contains("1.0.0"));
        assertTrue(!Screen.textContent.contains("%VER%"));
        back();
        GameDriver.waitForState(0, 3000);
        assertEquals(4, Screen.selectedOption);
    }

    @Test
    public void optionsChangeSoundVibrationTutorialAndLanguage() throws Exception {
        open(1);
        GameDriver.waitForState(4, 3000);
        // The four rows are language, sound, vibration and tutorial, and the key presses below
        // step through them in that order.
        assertEquals(4, Screen.optionCount);
        assertEquals(0, Screen.currentMusic);
        GameDriver.press(GameDriver.DOWN);
        // sound off stops the music, on starts it again
        GameDriver.press(GameDriver.LEFT);
        // Left turns sound off: settings[1] is 0, the row shows value text 44, and lastSound -1
        // marks the music as stopped. Fire turns sound on, and lastSound 0 marks the music playing
        // again.
        assertEquals(0, Screen.settings[1]);
        assertEquals(44, Screen.optionValues[1]);
        assertEquals(-1, Screen.lastSound);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, Screen.settings[1]);
        assertEquals(0, Screen.lastSound);
        // vibration and tutorial step between off and on, both ways round
        GameDriver.press(GameDriver.DOWN);
        // Each row toggles between two values, so right then left, or fire twice, brings back the
        // starting value, whatever it was.
        byte vibration = Screen.settings[2];
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1 - vibration, Screen.settings[2]);
        GameDriver.press(GameDriver.LEFT);
        assertEquals(vibration, Screen.settings[2]);
        GameDriver.press(GameDriver.DOWN);
        byte tutorial = Screen.settings[3];
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1 - tutorial, Screen.settings[3]);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(tutorial, Screen.settings[3]);
        // language: its menu returns to the options in the new language
        GameDriver.press(GameDriver.DOWN);
        // Down from the tutorial row wraps back to the language row.
        assertEquals(0, Screen.selectedOption);
        GameDriver.press(GameDriver.FIRE);
        // Flag bit 1024 marks the language menu and bit 512 the options page.
        GameDriver.waitFor("language menu", 3000, () -> (Screen.stateFlags & 1024) != 0);
        assertEquals(6, Screen.optionCount);
        // texts[0] in English, kept to show that the texts change with the language and come back
        // when English is chosen again.
        String english = Screen.texts[0];
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("options again", 3000, () -> (Screen.stateFlags & 512) != 0);
        // Three downs from English choose language 3; the language row then shows value text 70.
        assertEquals(3, Screen.settings[0]);
        assertEquals(70, Screen.optionValues[0]);
        assertNotEquals(english, Screen.texts[0]);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("language menu", 3000, () -> (Screen.stateFlags & 1024) != 0);
        // The language menu opens on the language in use, so three ups reach English again.
        assertEquals(3, Screen.selectedOption);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("options again", 3000, () -> (Screen.stateFlags & 512) != 0);
        assertEquals(english, Screen.texts[0]);
        back();
        GameDriver.waitForState(0, 3000);
        assertEquals(1, Screen.selectedOption);
    }

    @Test
    public void helpTopicsOpenPagesThatScroll() throws Exception {
        open(2);
        GameDriver.waitForState(5, 3000);
        // Three topics with labels from text 24 on. Up from the first wraps to the last, topic 2,
        // whose page is text 26 with content texts[61].
        assertEquals(3, Screen.optionCount);
        assertEquals(24, Screen.optionIndexBase);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("help page", 3000, () -> (Screen.stateFlags & 8192) != 0);
        assertEquals(26, Screen.textIndex);
        assertEquals(Screen.texts[61], Screen.textContent);
        // More than seven lines, so the page scrolls: holding down moves textScrollLine, and 1.5 s
        // of up brings it back to the top, stopping at 0.
        assertTrue(Screen.lineCount > 7);
        GameDriver.hold(GameDriver.DOWN, 600);
        assertTrue(Screen.textScrollLine > 0);
        GameDriver.hold(GameDriver.UP, 1500);
        assertEquals(0, Screen.textScrollLine);
        back();
        // Bit 4096 marks the topic list, which still has topic 2 selected.
        GameDriver.waitFor("topics", 3000, () -> (Screen.stateFlags & 4096) != 0);
        assertEquals(2, Screen.selectedOption);
        back();
        GameDriver.waitForState(0, 3000);
        assertEquals(2, Screen.selectedOption);
    }

    @Test
    public void playStepsThroughPlayersDifficultyAndLevelAndBack() throws Exception {
        // Tutorial off, so the players page leads straight on to difficulty or level.
        Screen.settings[3] = 0;
        open(0);
        GameDriver.waitForState(10, 3000);
        // Labels of the players page start at text 9. Option 1 is two players, stored as
        // settings[4] 1, and it leads to four levels.
        assertEquals(9, Screen.optionIndexBase);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        // two players skip the difficulty
        GameDriver.waitForState(12, 3000);
        assertEquals(1, Screen.settings[4]);
        assertEquals(4, Screen.optionCount);
        back();
        GameDriver.waitForState(10, 3000);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(11, 3000);
        // One player leads to three difficulties, opening on the stored one; option 2 is then
        // saved as settings[5] 2.
        assertEquals(0, Screen.settings[4]);
        assertEquals(3, Screen.optionCount);
        // the difficulty stored (normal) is preselected
        assertEquals(1, Screen.selectedOption);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(12, 3000);
        assertEquals(2, Screen.settings[5]);
        back();
        GameDriver.waitForState(11, 3000);
        back();
        GameDriver.waitForState(10, 3000);
        // with the tutorial on, its question follows the players
        Screen.settings[3] = 1;
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(13, 3000);
        // Page 13 shows the tutorial question, texts[55].
        assertEquals(Screen.texts[55], Screen.textContent);
        // back returns to the players, the page the question was reached from
        back();
        GameDriver.waitForState(10, 3000);
        back();
        GameDriver.waitForState(0, 3000);
    }

    @Test
    public void moreGamesStaticShowsThreeGamesAndThePage() throws Exception {
        open(3);
        GameDriver.waitForState(3, 3000);
        assertEquals(0, Screen.selectedOption);
        assertEquals(-1, Screen.textIndex);
        String first = Screen.textContent;
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(2, Screen.selectedOption);
        assertNotEquals(first, Screen.textContent);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.RIGHT);
        // The cursor stops at 3, the static page, after the three games at 0 to 2. Fire there
        // leaves globalCounter at 0, and left moves back to 2.
        assertEquals(3, Screen.selectedOption);
        // static: the page text, and fire opens nothing
        GameDriver.press(GameDriver.FIRE);
        assertEquals(0, Screen.globalCounter);
        GameDriver.press(GameDriver.LEFT);
        assertEquals(2, Screen.selectedOption);
        back();
        GameDriver.waitForState(0, 3000);
        // Leaving the page clears its panel image and leaves the cursor on item 3.
        assertNull(Screen.panelImages[0]);
        assertEquals(3, Screen.selectedOption);
    }

    @Test
    public void idleMenuPlaysTheMusicAgain() throws Exception {
        // With the sound stopped and the last input set 91 s back, the menu starts its music again
        // (lastSound 0) within 7 s.
        Screen.stopSound();
        MenuScreen.setLastInput(System.currentTimeMillis() - 91000L);
        GameDriver.waitFor("the menu music", 7000, () -> Screen.lastSound == 0);
    }

    @Test
    public void textPagesBreakAtSpacesAndBarsWithinTheLine() throws Exception {
        Screen menu = GameView.app.iCanvas.screens[1];
        // A bar forces a break: ONE|TWO gives two lines, the second starting at index 4, just
        // after the bar.
        menu.setText("ONE|TWO");
        assertEquals(2, Screen.lineCount);
        assertEquals(4, Screen.lineStarts[1]);
        String text = "THE QUICK BROWN FOX JUMPS OVER THE LAZY DOG AND RUNS AWAY INTO THE WOODS BEYOND THE HILL";
        menu.setText(text);
        assertTrue(Screen.lineCount > 2);
        // Each line, trimmed, fits within 108 px in font 0. Every line but the last ends in a
        // space, and adding the next word would pass 108 px, so each line holds as many whole
        // words as fit.
        for (int line = 0; line < Screen.lineCount; line++) {
            int start = Screen.lineStarts[line];
            int end = line == Screen.lineCount - 1 ? text.length() : Screen.lineStarts[line + 1];
            String shown = text.substring(start, end).trim();
            assertTrue(shown, Screen.measureText(0, shown, null, 0, shown.length()) <= 108);
            // a line ends before a word, and that word would not have fitted
            if (end < text.length()) {
                assertEquals(' ', text.charAt(end - 1));
                int next = text.indexOf(' ', end);
                String longer = shown + " " + text.substring(end, next < 0 ? text.length() : next);
                assertTrue(longer, Screen.measureText(0, longer, null, 0, longer.length()) > 108);
            }
        }
    }
}
