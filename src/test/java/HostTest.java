/*
 * Opens a two-player battle on level 0 with sound on and checks what the host's calls do to it.
 * The tests run in name order. The hide-and-show test runs first and returns to the battle view,
 * which the explosion test then uses with the same type 0 unit active. The second test swaps
 * MicroEmulator's device for a proxy that records vibrate.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** What the host does to a battle: hiding and showing the canvas, and vibrating with an explosion. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HostTest {
    static SplashScreen game;
    static GameView view;

    @BeforeClass
    public static void start() throws Exception {
        view = GameDriver.startToMainMenu("Warsheep.jad", true);
        // a seed that gives side 1 a type 0 unit first, whose shell explodes
        Screen.random = new java.util.Random(1);
        game = GameDriver.startGame(1, 0, 0);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(0, 5000);
        assertEquals(0, ((short[]) GameDriver.field(game, "currentUnit"))[0]);
    }

    @Test
    public void aHidingStopsTheLoopAndSoundShowingBringsThePauseMenuAndTheMusic() throws Exception {
        assertEquals(1, Screen.currentMusic);
        view.hideNotify();
        Thread.sleep(100);
        // Read after the loop has had 100 ms to stop; an unchanged count 300 ms later shows no
        // frame ran.
        int frame = Screen.frameCounter;
        Thread.sleep(300);
        assertEquals(frame, Screen.frameCounter);
        // Hiding also clears SoundManager's private initialized flag.
        java.lang.reflect.Field loaded = SoundManager.class.getDeclaredField("initialized");
        loaded.setAccessible(true);
        assertFalse(loaded.getBoolean(null));
        long shown = System.currentTimeMillis();
        view.showNotify();
        GameDriver.waitFor("the pause menu", 3000, () -> Screen.globalState == 3 && Screen.globalCounter == 2 && Screen.running == 0);
        assertTrue(Screen.frameCounter > frame);
        GameDriver.waitFor("the music", 5000, () -> Screen.currentMusic == 1);
        // The music returns no sooner than two seconds after the canvas is shown again.
        assertTrue(System.currentTimeMillis() - shown >= 2000);
        // The right soft key resumes from the pause menu into the battle view, which the next test
        // needs.
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForState(0, 5000);
    }

    @Test
    public void bAnExplosionShakesTheViewAndVibratesThroughTheHost() throws Exception {
        Device device = DeviceFactory.getDevice();
        int[] vibrated = new int[1];
        // Every Device call is passed on to the real device; only the argument of vibrate is
        // recorded.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class}, (proxy, method, args) -> {
            if (method.getName().equals("vibrate")) {
                vibrated[0] = (Integer) args[0];
            }
            return method.invoke(device, args);
        }));
        assertEquals(1, Screen.settings[2]);
        GameDriver.hold(GameDriver.FIRE, 300);
        GameDriver.waitFor("the shake", 10000, () -> (Byte) GameDriver.field(game, "shakeTicks") != 0);
        // The real device is put back before the assert, so a failure leaves no proxy in place.
        DeviceFactory.setDevice(device);
        assertEquals(1000, vibrated[0]);
    }
}
