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

    /** Reads a private field of an object of the game. */
    public static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Sets a private field of an object of the game. */
    public static void set(Object owner, String name, Object value) throws Exception {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    /** Calls a private method of an object of the game. */
    public static Object call(Object owner, String name, Class<?>[] types, Object... args) throws Exception {
        java.lang.reflect.Method method = owner.getClass().getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(owner, args);
    }

    /** From the main menu, starts a game: players 0 (computer) or 1, difficulty, level. */
    public static SplashScreen startGame(int players, int difficulty, int level) throws Exception {
        Screen.settings[3] = 0;
        while (Screen.selectedOption != 0) {
            press(UP);
        }
        press(FIRE);
        if (Screen.settings[8] != 0) {
            // a saved game: start a new one, and confirm dropping the saved one
            waitForState(1, 3000);
            choose(1);
            waitForState(9, 3000);
            press(FIRE);
        }
        waitForState(10, 3000);
        choose(players);
        if (players == 0) {
            waitForState(11, 3000);
            choose(difficulty);
        }
        waitForState(12, 3000);
        choose(level);
        waitFor("the battle", 20000, () -> GameView.app.iCanvas.currentScreen == GameView.app.iCanvas.screens[0]
                && Screen.globalState >= 0 && Screen.running == 0);
        return (SplashScreen) GameView.app.iCanvas.screens[0];
    }

    /** Starts the game, opens the first battle view and stops the game loop, as when the host hides the canvas. */
    public static SplashScreen stoppedBattle(boolean sound, int players, int difficulty, int level) throws Exception {
        startToMainMenu("Warsheep.jad", sound);
        SplashScreen game = startGame(players, difficulty, level);
        press(FIRE);
        waitForState(0, 5000);
        GameView.app.iCanvas.pause();
        Thread.sleep(100);
        return game;
    }

    /** Puts a living unit of the type at (x, y) with a square hit rectangle of the size around it. */
    public static short[] putUnit(short[] unit, int type, int x, int y, int size) {
        unit[0] = (short) type;
        unit[1] = 100;
        unit[2] = (short) x;
        unit[3] = (short) y;
        unit[5] = (short) (x - size / 2);
        unit[6] = (short) (y - size / 2);
        unit[7] = unit[8] = (short) size;
        return unit;
    }

    /** Leaves a running game through the pause menu's quit, which saves it. */
    public static void quitGame() throws Exception {
        press(SOFT_RIGHT);
        waitFor("the pause menu", 5000, () -> Screen.globalState == 3 && Screen.globalCounter == 2 && Screen.running == 0);
        choose(3);
        waitFor("the quit question", 3000, () -> Screen.globalCounter == 5);
        press(FIRE);
        waitFor("the main menu", 5000, () -> GameView.app.iCanvas.currentScreen == GameView.app.iCanvas.screens[1]
                && Screen.globalState == 0 && Screen.running == 0);
    }

    static void choose(int option) throws Exception {
        while (Screen.selectedOption != option) {
            press(DOWN);
        }
        press(FIRE);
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
