/*
 * Starts a two-player game on each of levels 0 to 3 and checks the loaded units against the
 * collision map and the per-type counts. It then ends each game with side 2 wiped out. Nine
 * enemies are cleared by hand, with unitCounts and stateCounts adjusted to match, and the last one
 * dies through damageUnit so the game's own death path runs. While it waits for the game-over
 * page, the loop gathers the dying unit's stage bits, then returns to the main menu for the next
 * level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** On every level, the last unit of side 2 dies through its death stages and side 1 wins. */
public class GameOverTest {
    /** The level as read from game.dat: ten placed units a side on free ground, as many of each type as counted. */
    static void checkLevel(SplashScreen game) throws Exception {
        short[][][] units = (short[][][]) GameDriver.field(game, "units");
        byte[][] counts = (byte[][]) GameDriver.field(game, "unitCounts");
        byte[] map = (byte[]) GameDriver.field(game, "collisionMap");
        byte rowBytes = (Byte) GameDriver.field(game, "mapRowBytes");
        for (int side = 0; side < 2; side++) {
            int[] perType = new int[5];
            for (short[] unit : units[side]) {
                perType[unit[0]]++;
                // The map has one bit per 8 px cell, eight cells a byte, high bit first. A unit at
                // x 100, y 60 is cell 12, so byte 1 of row 7 with mask 128 >> 4 = 8. An x of 0
                // fails the check as an unplaced unit.
                int cellX = unit[2] / 8;
                assertTrue(unit[2] != 0 && (map[(cellX >> 3) + unit[3] / 8 * rowBytes] & 128 >> (cellX & 7)) == 0);
            }
            for (int type = 0; type < 5; type++) {
                // A negative count in unitCounts is read as no units of that type.
                assertEquals(Math.max(counts[side][type], 0), perType[type]);
            }
        }
    }

    @Test
    public void eachLevelEndsWithTheWinnerAndReturnsToTheMenu() throws Exception {
        GameDriver.startToMainMenu("Warsheep.jad", true);
        for (int level = 0; level < 4; level++) {
            SplashScreen game = GameDriver.startGame(1, 0, level);
            checkLevel(game);
            GameDriver.press(GameDriver.FIRE);
            GameDriver.waitForState(0, 5000);
            short[][] enemies = ((short[][][]) GameDriver.field(game, "units"))[1];
            byte[][] counts = (byte[][]) GameDriver.field(game, "unitCounts");
            byte[][] sides = (byte[][]) GameDriver.field(game, "stateCounts");
            // nine enemies have already fallen
            for (int index = 1; index < 10; index++) {
                enemies[index][1] = 0;
                counts[1][enemies[index][0]]--;
            }
            // Only one unit is left on side 2; after game over this count must have dropped to 0.
            sides[1][0] = 1;
            short[] last = enemies[0];
            int count = counts[1][last[0]];
            // 1000 damage kills unit 0 of side 1 at once, which the next assert confirms as health
            // 0.
            GameDriver.call(game, "damageUnit", new Class<?>[] {int.class, int.class, int.class}, 1, 0, 1000);
            assertEquals(0, last[1]);
            GameDriver.hold(GameDriver.FIRE, 200);
            int stages = 0;
            long end = System.currentTimeMillis() + 30000;
            while (!(Screen.globalState == 3 && Screen.globalCounter == 1)) {
                assertTrue("game over comes", System.currentTimeMillis() < end);
                // The death-stage bits 0x10, 0x20 and 0x40 are ORed in every 5 ms, so a stage that
                // lasts only briefly is still seen.
                stages |= last[9] & 0x70;
                Thread.sleep(5);
            }
            GameDriver.waitFor("the game over page", 3000, () -> Screen.running == 0);
            assertEquals(0x70, stages);
            assertEquals(0, sides[1][0]);
            assertEquals(count - 1, counts[1][last[0]]);
            // Text 40 and music 2 belong to the game-over page, and fire on that page returns to
            // the main menu (screens[1]).
            assertEquals(40, Screen.textIndex);
            assertEquals(2, Screen.currentMusic);
            GameDriver.press(GameDriver.FIRE);
            GameDriver.waitFor("the main menu", 5000, () -> GameView.app.iCanvas.currentScreen == GameView.app.iCanvas.screens[1]
                    && Screen.globalState == 0 && Screen.running == 0);
        }
    }
}
