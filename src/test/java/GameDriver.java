import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host inside the test JVM and drives it through the
 * key handlers of the canvas it created. Each test class runs in its own JVM (see pom.xml), since
 * the game keeps its state in static fields.
 */
public final class GameDriver {
    public static final int DOWN = -2, UP = -1, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public interface Condition {
        boolean holds() throws Exception;
    }

    private GameDriver() {
    }

    /** Starts Warsheep with the given JAD and waits for the game loop to run. */
    public static GameView start(String jad) throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", jad, "Warsheep"});
        waitFor("the canvas", 20000, () -> GameView.app != null && GameView.app.iInterruptHandler != null
                && GameView.app.iCanvas.currentScreen != null);
        return GameView.app.iCanvas;
    }

    /** Starts the game and answers the start-up pages: English, then the sound question. */
    public static GameView startToMainMenu(String jad, boolean sound) throws Exception {
        GameView view = start(jad);
        waitForState(7, 20000);
        press(FIRE);
        waitForState(8, 5000);
        if (!sound) {
            press(DOWN);
        }
        press(FIRE);
        waitForState(0, 5000);
        return view;
    }

    public static void press(int key) throws InterruptedException {
        GameView.app.iCanvas.keyPressed(key);
        Thread.sleep(120);
        GameView.app.iCanvas.keyReleased(key);
        Thread.sleep(120);
    }

    /** Holds a key down for the given time. */
    public static void hold(int key, long ms) throws InterruptedException {
        GameView.app.iCanvas.keyPressed(key);
        Thread.sleep(ms);
        GameView.app.iCanvas.keyReleased(key);
        Thread.sleep(120);
    }

    /** Waits until the screens' shared page (MenuScreen) or mode (SplashScreen) is the given one and idle. */
    public static void waitForState(int state, long ms) throws Exception {
        waitFor("state " + state, ms, () -> Screen.globalState == state && Screen.running == 0);
    }

    public static void waitFor(String what, long ms, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + Screen.globalState + "/"
                        + Screen.globalCounter + ")");
            }
            Thread.sleep(20);
        }
        Thread.sleep(100);
    }
}
