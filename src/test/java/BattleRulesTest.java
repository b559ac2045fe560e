import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules under a move and a shot, on level 0's battle view with the game loop stopped: turning,
 * the wall and unit checks of a move, pickups, and damage by distance and armour.
 */
public class BattleRulesTest {
    static SplashScreen game;
    static short[][][] units;
    static short[] me;

    @BeforeClass
    public static void start() throws Exception {
        game = GameDriver.stoppedBattle(false, 1, 0, 0);
        units = (short[][][]) GameDriver.field(game, "units");
        me = (short[]) GameDriver.field(game, "currentUnit");
    }

    /** Everybody but the active unit out of play, and the active unit at (x, y) with the facing. */
    static void place(int x, int y, int facing) throws Exception {
        for (short[][] side : units) {
            for (short[] unit : side) {
                if (unit != me) {
                    unit[1] = 0;
                }
            }
        }
        me[1] = 100;
        me[2] = (short) x;
        me[3] = (short) y;
        me[4] = (short) facing;
        GameDriver.call(game, "setupBattle", new Class<?>[] {boolean.class}, true);
    }

    static void act(int action) throws Exception {
        GameDriver.call(game, "updateUnit", new Class<?>[] {int.class}, action);
    }

    @Before
    public void noPickups() throws Exception {
        for (short[] box : (short[][]) GameDriver.field(game, "pickupBoxes")) {
            box[4] = 0;
        }
    }

    @Test
    public void turningStepsThroughTheQuadrants() throws Exception {
        place(40, 120, 0x0000);
        act(1);
        assertEquals(0x0309, me[4]);
        act(2);
        assertEquals(0x0000, me[4]);
        place(40, 120, 0x0009);
        act(2);
        assertEquals(0x0100, me[4]);
        place(40, 120, 0x0309);
        act(2);
        assertEquals(0x0000, me[4]);
    }

    @Test
    public void aMoveStopsAtWallsAndUnits() throws Exception {
        // facing up from the open field towards the border wall (tile row 0)
        place(40, 120, 0x0000);
        act(4);
        assertEquals(40, me[2]);
        assertTrue(me[3] < 120);
        int steps = 0;
        int y;
        do {
            y = me[3];
            act(4);
        } while (me[3] != y && ++steps < 100);
        assertTrue(y > 16 && y < 32);
        // another unit ahead stops it too, and moves on once that unit is gone
        place(40, 100, 0x0000);
        short[] other = units[1][0];
        other[1] = 100;
        other[2] = 40;
        other[3] = 70;
        GameDriver.call(game, "setupBattle", new Class<?>[] {boolean.class}, true);
        steps = 0;
        do {
            y = me[3];
            act(4);
        } while (me[3] != y && ++steps < 100);
        assertTrue(y > 74 && y < 100);
        other[1] = 0;
        act(4);
        assertTrue(me[3] < y);
    }

    @Test
    public void drivingOverAPickupCollectsIt() throws Exception {
        place(40, 120, 0x0000);
        me[1] = 40;
        short[] box = ((short[][]) GameDriver.field(game, "pickupBoxes"))[0];
        box[0] = me[5];
        box[1] = (short) (me[6] - 3);
        box[2] = me[7];
        box[3] = 3;
        box[4] = 1;
        act(4);
        assertEquals(0, box[4]);
        assertEquals(100, me[1]);
        assertTrue((me[9] & 0x2) != 0);
        assertFalse(((SpriteLayer[]) GameDriver.field(game, "pickupSprites"))[0].isVisible());
    }

    @Test
    public void damageFallsWithDistanceAndArmour() throws Exception {
        place(40, 40, 0x0000);
        // type 0's shell: damage 50, blast radius 20
        Object type = GameDriver.field(game, "unitType");
        GameDriver.set(game, "unitType", (byte) 0);
        short[] centre = GameDriver.putUnit(units[1][0], 0, 200, 200, 9);
        short[] armoured = GameDriver.putUnit(units[1][1], 2, 214, 200, 9);
        short[] near = GameDriver.putUnit(units[1][2], 0, 207, 200, 9);
        short[] beyond = GameDriver.putUnit(units[1][3], 0, 230, 200, 9);
        GameDriver.call(game, "damageArea", new Class<?>[] {int.class, int.class, int.class}, 200, 200, 20);
        // full damage within 8 px, less further out, and armour divides it: 50 x 100 / 40 = 125
        assertEquals(0, centre[1]);
        assertEquals(0, near[1]);
        assertEquals(100 - 35, armoured[1]);
        assertEquals(100, beyond[1]);
        assertTrue((armoured[9] & 0x9) == 0x9);
        GameDriver.set(game, "unitType", type);
    }
}
