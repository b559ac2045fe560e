import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A two-player turn on level 0: overview, battle view, driving, turning, the countdown, the banner. */
public class BattleFlowTest {
    @Test
    public void overviewBattleDriveAndCountdownHandOver() throws Exception {
        GameDriver.startToMainMenu("Warsheep.jad", true);
        SplashScreen game = GameDriver.startGame(1, 0, 0);
        // the first turn opens on the overview of side 1, which pans with the arrows
        GameDriver.waitForState(2, 3000);
        assertEquals((byte) 0, GameDriver.field(game, "currentSide"));
        int cameraX = LayerList.cameraX;
        GameDriver.hold(cameraX == 0 ? GameDriver.RIGHT : GameDriver.LEFT, 300);
        assertNotEquals(cameraX, LayerList.cameraX);
        // fire scrolls to the active unit and opens the battle view
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(0, 5000);
        short[] unit = (short[]) GameDriver.field(game, "currentUnit");
        int facing = unit[4];
        GameDriver.hold(GameDriver.LEFT, 150);
        assertNotEquals(facing, unit[4]);
        // the unit drives until a wall or another unit stops it
        int x = unit[2], y = unit[3];
        GameDriver.hold(GameDriver.UP, 400);
        assertTrue(x != unit[2] || y != unit[3]);
        GameDriver.waitFor("the unit to stop", 8000, () -> {
            int before = unit[2] + 1000 * unit[3];
            GameDriver.hold(GameDriver.UP, 400);
            return before == unit[2] + 1000 * unit[3];
        });
        assertTrue(unit[2] > 16 && unit[3] > 16 && unit[2] < 20 * 16 - 16 && unit[3] < 20 * 16 - 16);
        // the countdown ends the turn; side 2's banner follows, then its overview and battle view
        GameDriver.waitForState(3, 15000);
        assertEquals((byte) 1, GameDriver.field(game, "currentSide"));
        assertEquals(50, Screen.textIndex);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(2, 3000);
        GameDriver.waitForState(0, 10000);
        short[] other = (short[]) GameDriver.field(game, "currentUnit");
        assertEquals(((short[][][]) GameDriver.field(game, "units"))[1][0], other);
    }
}
