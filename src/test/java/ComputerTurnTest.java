import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Against the computer: its banner, its plan, and its unit turning, driving and firing on its own. */
public class ComputerTurnTest {
    @Test
    public void theComputerPlansDrivesAndFiresOnEveryLevelAndDifficulty() throws Exception {
        GameDriver.startToMainMenu("Warsheep.jad", false);
        for (int level = 0; level < 4; level++) {
            // levels 0..3 with difficulties 0, 1, 2, 0
            SplashScreen game = GameDriver.startGame(0, level % 3, level);
            GameDriver.press(GameDriver.FIRE);
            GameDriver.waitForState(0, 5000);
            GameDriver.hold(GameDriver.FIRE, 300);
            GameDriver.waitFor("the computer's banner", 20000, () -> Screen.globalState == 3);
            assertEquals(51, Screen.textIndex);
            // planning ends within the banner's three seconds
            GameDriver.waitForState(0, 6000);
            assertEquals((byte) 1, GameDriver.field(game, "currentSide"));
            short[] path = ((short[]) GameDriver.field(game, "pathPoints")).clone();
            short[] unit = (short[]) GameDriver.field(game, "currentUnit");
            short endX = (Short) GameDriver.field(game, "endX");
            // it turns and drives on its own, then fires from the attack position (or ends the turn there)
            GameDriver.waitFor("the computer's shot", 20000, () -> Screen.globalState == 1 || Screen.globalCounter == 2);
            assertTrue(Math.abs(unit[2] - path[0]) <= 2 && Math.abs(unit[3] - path[1]) <= 2);
            assertEquals(endX >= 0, Screen.globalState == 1);
            GameDriver.waitForState(3, 20000);
            assertEquals(49, Screen.textIndex);
            assertEquals((byte) 0, GameDriver.field(game, "currentSide"));
            GameDriver.press(GameDriver.FIRE);
            GameDriver.waitForState(2, 3000);
            GameDriver.quitGame();
        }
    }
}
