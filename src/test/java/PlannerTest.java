import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** The computer's planner (planComputerMove) on a known map: level 0's field emptied of walls but one, the loop stopped. */
public class PlannerTest {
    static SplashScreen game;
    static short[][][] units;

    @BeforeClass
    public static void start() throws Exception {
        game = GameDriver.stoppedBattle(false, 0, 0, 0);
        units = (short[][][]) GameDriver.field(game, "units");
    }

    /** Plans for the computer's unit at (x, y) against type 1 enemies at the given points; with wall, a wall fills x 128..135, y 96..223. */
    static short[] plan(int difficulty, int type, int x, int y, int facing, boolean wall, int... enemies) throws Exception {
        byte[] map = (byte[]) GameDriver.field(game, "collisionMap");
        byte rowBytes = (Byte) GameDriver.field(game, "mapRowBytes");
        Arrays.fill(map, (byte) 0);
        for (int cellY = 12; wall && cellY < 28; cellY++) {
            map[2 + cellY * rowBytes] = (byte) 0x80;
        }
        for (short[][] side : units) {
            for (short[] unit : side) {
                unit[1] = 0;
            }
        }
        GameDriver.putUnit(units[1][0], type, x, y, 10);
        units[1][0][4] = (short) facing;
        for (int i = 0; i < enemies.length; i += 2) {
            GameDriver.putUnit(units[0][i / 2], 1, enemies[i], enemies[i + 1], 10);
        }
        GameDriver.set(game, "currentSide", (byte) 1);
        ((byte[][]) GameDriver.field(game, "stateCounts"))[1][2] = 0;
        GameDriver.call(game, "selectActiveUnit", new Class<?>[0]);
        Screen.settings[5] = (byte) difficulty;
        GameDriver.call(game, "planComputerMove", new Class<?>[0]);
        return (short[]) GameDriver.field(game, "pathPoints");
    }

    static void assertEnd(int x, int y) throws Exception {
        assertEquals((short) x, GameDriver.field(game, "endX"));
        assertEquals((short) y, GameDriver.field(game, "endY"));
    }

    /** Of two targets worth the same, the one the unit faces; type 1 (no aim error) at (160, 160). */
    @Test
    public void ofTwoEqualTargetsTheOneAheadIsChosen() throws Exception {
        plan(0, 1, 160, 160, 0x100, false, 80, 160, 240, 160);
        assertEnd(240, 160);
        plan(0, 1, 160, 160, 0x300, false, 80, 160, 240, 160);
        assertEnd(80, 160);
        plan(0, 1, 160, 160, 0x200, false, 160, 80, 160, 240);
        assertEnd(160, 240);
        // straight ahead: a single leg to the attack cell
        assertTrue(Arrays.equals(new short[] {160, 208}, plan(0, 1, 160, 160, 0x200, false, 160, 240)));
    }

    /** Round a wall, on each difficulty: straight legs clear of it, ending at an attack cell in the levelTable row's range. */
    @Test
    public void thePathGoesRoundAWallToAnAttackCellInRange() throws Exception {
        for (int difficulty = 0; difficulty < 3; difficulty++) {
            short[] path = plan(difficulty, 0, 64, 160, 0x100, true, 200, 160);
            int x = 64, y = 160;
            for (int i = path.length - 2; i >= 0; i -= 2) {
                int dx = path[i] - x, dy = path[i + 1] - y;
                assertTrue(dx == 0 || dy == 0 || Math.abs(dx) == Math.abs(dy));
                for (int step = 0, steps = Math.max(Math.abs(dx), Math.abs(dy)); step <= steps; step++) {
                    int px = x + Integer.signum(dx) * step, py = y + Integer.signum(dy) * step;
                    // type 0's box reaches 5 pixels from its centre
                    assertFalse(px + 5 >= 128 && px - 5 <= 135 && py + 5 >= 96 && py - 5 <= 223);
                }
                x = path[i];
                y = path[i + 1];
            }
            short[] row = (short[]) ((Object[]) ((Object[]) GameDriver.field(game, "levelTable"))[difficulty])[0];
            double range = Math.hypot(x - 200, y - 160);
            assertTrue(range + " in row " + difficulty, range >= row[2] - 8 && range <= row[5] + 8);
            // the aim point is the target, give or take the aim error of up to row[12] shot steps of 5 pixels
            assertTrue(Math.abs((Short) GameDriver.field(game, "endX") - 200) <= row[12] * 5);
            assertTrue(Math.abs((Short) GameDriver.field(game, "endY") - 160) <= row[12] * 5);
        }
    }
}
