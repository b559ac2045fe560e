/*
 * Runs a turn-based battle between two sides of ten units each. The modes are a scaled overview, a
 * battle view where the active unit turns, drives, aims and fires, a resolution phase for shots,
 * damage and deaths, and menu screens. Screen.globalState selects the mode (2 overview, 0 play, 1
 * resolution, 3 menu) and Screen.globalCounter the step within it; processEvent, update and render all
 * dispatch on them. Every unit is a row of eleven shorts in units, shared by movement, drawing,
 * targeting and saving into the static saveData. Computer sides get a path and aim point from
 * planComputerMove and replay them through the player's updateUnit.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SplashScreen extends Screen {
    /**
     * Mode and step packed as Screen.globalState << 16 | Screen.globalCounter when a menu opens, so
     * setupLevel, setupBattle and saveGame can restore them. openMenu(0) stores 4 << 16
     * (262144), which saveGame reads as a turn hand-over that has not finished.
     */
    private int savedState;
    /**
     * Scratch digits for Screen.intToChars when drawHudBars prints a unit count; four chars hold
     * any byte count.
     */
    public char[] textBuffer = new char[4];
    /**
     * HUD countdown. setupLevel starts it at 5 and setupBattle at 11, and it drops by one every 24
     * frames of timer. At 11 and 0 drawHudBars shows whole images; at 1 to 10 it shows a slice of
     * numberImages[0] chosen through labelOffsets and placed at labelX[hudStage]. In play,
     * reaching 0 ends the turn through endTurn, and the drive keys only work while it is above
     * 3.
     */
    private byte hudStage;
    /**
     * Frame counter for hudStage steps, reloaded with 24. updatePlaying also uses it as the wait
     * between endTurn and the next turn event.
     */
    private byte timer;
    /**
     * Read from game.dat: map width and height in 16-pixel tiles, then the number used in the tile
     * image names /res/ts and /res/tn.
     */
    private byte[] levelInfo = new byte[3];
    private byte currentSide;
    /**
     * Two tile-index layers of width × height bytes each, handed to world.setTiles by both the
     * overview and the battle view.
     */
    private byte[][] tileLayers;
    /**
     * Pickups, one row each: x, y, width, height and an active flag. loadLevel reads a tile
     * position, turns it into a centre at tile × 16 + 8 and then into a top-left corner sized by
     * pickupImages[1]. updateUnit clears the flag on contact, and saveGame stores the flags as bits
     * of saveData[12].
     */
    private short[][] pickupBoxes;
    /**
     * One sprite per pickupBoxes row, showing pickupImages[0] in the overview and pickupImages[1] in
     * battle.
     */
    private SpriteLayer[] pickupSprites;
    private Image[] pickupImages = new Image[2];
    /**
     * Wall bitmap with one bit per 8 × 8 pixel cell, most significant bit leftmost, mapRowBytes
     * bytes per row and levelInfo[1] × 2 rows. A pixel (x, y) is found at byte (x / 8 >> 3) + y /
     * 8 × mapRowBytes, bit 128 >> (x / 8 & 7).
     */
    private byte[] collisionMap;
    /**
     * Bytes per collisionMap row: levelInfo[0] × 2 cells rounded up to whole bytes, so 25 tiles
     * give 50 bits and 7 bytes.
     */
    private byte mapRowBytes;
    /**
     * Tile size used in the overview. setupLevel scales world positions by it over the 16-pixel
     * battle tile, so 100 battle pixels become 62 overview pixels.
     */
    private static int overviewTileWidth = 10;
    private static int overviewTileHeight = 10;
    public Image[] tileImages;
    /**
     * Tile layer rebuilt by setupLevel and setupBattle; its totalWidth and totalHeight bound every
     * camera and movement clamp.
     */
    public TiledLayer world;
    public Image markerImage;
    public Image infoImage;
    public Image iconImage;
    /**
     * Draw list of sprite and tile layers; both setup methods clear and refill it, and paint draws
     * it in one or two passes.
     */
    public LayerList renderer;
    /**
     * Camera position chosen by clampCamera. While scrolling is set, update moves
     * LayerList.cameraX and cameraY toward it by scrollSpeed each frame and snaps when it would
     * overshoot.
     */
    private int targetX;
    private int targetY;
    private boolean scrolling;
    private int scrollSpeed;
    private Image barImage;
    private Image[] labelImages = new Image[3];
    private Image[] numberImages = new Image[3];
    /**
     * Bits for drawHudBars: 0x1 bar background, 0x2 and 0x4 the unit counts of side 0 and side 1,
     * 0x10 the countdown, 0x20 only the countdown background. They are cleared after each redraw,
     * and 31 requests everything.
     */
    private byte dirtyFlags;
    /**
     * X position of the countdown image for hudStage 0 to 11.
     */
    private static final byte[] labelX = { 53, 61, 58, 58, 58, 58, 58, 58, 58, 58, 56, 53 };
    /**
     * Source x and width pairs into numberImages[0] for hudStage 1 to 10; stage h uses entries 2(h
     * − 1) and 2(h − 1) + 1.
     */
    private static final short[] labelOffsets = { 0, 6, 6, 12, 18, 12, 30, 12, 42, 12, 54, 12, 66, 12, 78, 12, 90, 12, 102, 16 };
    /**
     * Per unit type: source x in the label image, x offset inside a side panel, and slot width.
     * Entry 3 also sizes the panel background, because its offset plus width (34 + 11) reaches the
     * farthest right edge.
     */
    private static final short[][] labelSlots = { { 22, 24, 9 }, { 11, 12, 11 }, { 0, 0, 11 }, { 31, 34, 11 }, { 42, 23, 11 } };
    /**
     * Per unit type: [0] frames across the sheet, [1] armour divisor for damage, [2] speed passed
     * to startDrag when driving, [4] frames of pauseTimer after a turn step, [5] frames between
     * animation steps, [6] probe points per direction, [7] shot speed, [8] range base (−1 means no
     * limit), [9] shot travel per frame, [10] damage, [11] blast radius, [12] shots per volley,
     * [13] frames between shots.
     */
    private static final byte[][] unitStats = { { 3, 40, 2, 0, 2, 2, 2, 5, -1, 10, 50, 20, 1, 0 },
            { 2, 90, 2, 0, 2, 1, 3, 2, 5, 10, 5, 0, 9, 5 }, { 2, 100, 1, 0, 3, 2, 3, 6, -1, 10, 90, 26, 1, 0 },
            { 3, 40, 2, 0, 2, 2, 2, 4, -1, 0, 60, 26, 3, 25 }, { 2, 100, 2, 0, 3, 1, 3, 4, 6, 14, 20, 26, 10, 5 } };
    /**
     * Reference pixel inside each frame, per unit type and spriteSizeIndex.
     */
    private static final byte[][][] spriteOffsets = { { { 4, 9 }, { 6, 6 } }, { { 5, 8 }, { 7, 7 } }, { { 6, 9 }, { 7, 8 } },
            { { 5, 6 }, { 6, 6 } }, { { 10, 9 }, { 11, 8 } } };
    /**
     * Hit box relative to the reference pixel (x, y, width, height) per type and size.
     * updateHitRect rotates it and stores the result in unit[5..8], and planComputerMove uses
     * size 0 to size the unit's margin.
     */
    private static final byte[][][] hitboxTable = { { { -4, -4, 10, 10 }, { -4, -4, 9, 9 } },
            { { -5, -6, 12, 12 }, { -5, -5, 11, 11 } }, { { -6, -6, 13, 12 }, { -5, -6, 12, 12 } },
            { { -5, -5, 10, 11 }, { -4, -4, 9, 9 } }, { { -8, -9, 16, 18 }, { -8, -5, 14, 14 } } };
    /**
     * Probe points as x, y pairs per type and size. The first unitStats[type][6] points are tested
     * when driving forward and the rest when reversing, after rotating them by rotationIndex.
     */
    private static final byte[][][] collisionPoints = { { { -3, -4, 4, -4, -3, 5, 4, 5 }, { 0, -5, 5, 0, -5, 1, 0, 5 } },
            { { -5, -6, 0, -6, 6, -6, -5, 5, 0, 5, 6, 5 }, { 0, -7, 6, -4, 7, 0, -7, 0, -4, 4, 0, 7 } },
            { { -6, -6, 0, -6, 6, -6, -6, 5, 0, 5, 6, 5 }, { 1, -8, 4, -4, 8, -1, -7, 0, -3, 3, 1, 7 } },
            { { -5, -5, 4, -5, -5, 4, 4, 4 }, { 0, -5, 5, 0, -5, 1, -1, 5 } },
            { { -7, -7, 0, -7, 6, -7, -7, 6, 0, 6, 6, 6 }, { 0, -8, 5, -5, 8, 0, -8, 1, -5, 5, 0, 8 } } };
    /**
     * Animation frame cycle per type while driving; forward steps through it upward and reverse
     * steps downward.
     */
    private static final byte[][] unitFrames = { { 0, 1, 0, 2 }, { 0, 1 }, { 0, 1 }, { 0, 1, 0, 2 }, { 0, 1 } };
    /**
     * Sound id updateUnit plays when each type fires.
     */
    private static final byte[] shotSounds = { 1, 0, 1, 2, 3 };
    /**
     * Unit rows [side][index]: 0 type, 1 health 0 to 100 (0 is dead), 2 and 3 position, 4 facing
     * as quadrant << 8 | step 0 to 9, 5 to 8 hit rectangle, 9 state flags, 10 flag timer. Flags:
     * 0x1 health bar, 0x2 pickup bar, 0x4 turn marker, 0x8 hit blink, 0x80 moved. The values 16,
     * 32 and 64 are the death stages run by updateResolution.
     */
    private short[][][] units = new short[2][10][11];
    /**
     * Alias of units[currentSide][currentIndex], set by selectActiveUnit; writes through it change
     * units directly.
     */
    private short[] currentUnit;
    /**
     * World positions of the probe points computed in updateUnit, reused for the unit-overlap
     * test; six shorts hold the three points of the largest types.
     */
    private short[] pathBuffer = new short[6];
    private byte unitType;
    private byte currentIndex;
    /**
     * Frames left before the next animation frame while driving, and for type 4 the continuous
     * frame step in update; reloaded from unitStats[type][5].
     */
    private byte animDelay;
    /**
     * Position in unitFrames[unitType].
     */
    private byte animIndex;
    /**
     * Frames before another turn or drive step is accepted. Each turn step sets it from
     * unitStats[type][4], and updatePlaying counts it down.
     */
    private int pauseTimer;
    /**
     * Its meaning depends on the phase: the facing a computer unit is turning toward, type 1's
     * charge (which grows while the fire key is held), or the remaining travel of other types'
     * projectiles (−1 for no limit). saveData[19] keeps it across a save.
     */
    private int chargeValue;
    /**
     * Set by computeFrame: which of the two sprite sheets fits the facing step, and the
     * quarter-turn index into rotationOffsets.
     */
    private int spriteSizeIndex;
    private int rotationIndex;
    public SpriteLayer[][] unitSprites = new SpriteLayer[2][10];
    /**
     * Full-size battle frame sheets per side, type and size index; only types present in
     * unitCounts are built.
     */
    public Image[][][] unitImages = new Image[2][5][2];
    /**
     * Small overview icons per side and type.
     */
    public Image[][] hudImages = new Image[2][5];
    public Image[] overlayImages;
    public SpriteLayer overlaySprite;
    /**
     * Sprite transform per quarter turn: TRANS_NONE, TRANS_ROT90, TRANS_ROT180, TRANS_ROT270.
     */
    private static final byte[] rotationOffsets = { 0, 5, 3, 6 };
    /**
     * Death effect frames 0 to 7, plus image 8, a two-frame strip, drawn by paint for
     * selectedUnit.
     */
    public Image[] effectImages = new Image[9];
    /**
     * Packed side × 10 + index of the unit whose death is being shown, or −1; only one death plays
     * at a time.
     */
    public byte selectedUnit;
    /**
     * Draw offsets as x, y pairs for effect frames 0 to 7; the pair at 16 and 17 shifts a unit
     * when it enters its final drifting stage.
     */
    private static final byte[] effectOffsets = { -6, -8, -13, -10, -12, -10, -14, -14, -13, -14, -16, -20, -21, -19, -20,
            -29, -19, -35 };
    public Image[] bgImages;
    /**
     * [0] is the sliding image of a type 3 strike, built per side; [1] is its shadow.
     */
    public Image[] statusImages = new Image[2];
    /**
     * Screen x of the three sliding images during a type 3 strike; −32768 marks a slot as gone.
     */
    private short[] statusValues = new short[3];
    /**
     * Shadow offset x, y for image kind 0 and image kind 1.
     */
    private static final byte[][] statusOffsets = { { -14, 36 }, { -22, 26 } };
    /**
     * Four bytes per slot: image kind, start distance beyond the right edge, y offset from aimY,
     * and pixels moved left per frame.
     */
    private static final byte[] statusData = { 0, 50, -54, 3, 0, 22, -18, 3, 0, 100, -28, 3 };
    /**
     * Per side: [0] living units, [1] nonzero when the side is computer-controlled, [2] index of
     * the side's active unit.
     */
    private byte[][] stateCounts = new byte[2][3];
    /**
     * Active index of the side that just ended its turn, kept so saveGame can undo the hand-over.
     */
    private byte savedIndex;
    /**
     * Living units per side and type, printed in the HUD and decremented when one dies; a count of
     * zero is drawn with labelImages[2].
     */
    private byte[][] unitCounts = new byte[2][5];
    /**
     * Two values per facing step 0 to 9; updateCursor swaps and signs them by quadrant to place
     * the aim cursor.
     */
    private static final short[] circleOffsets = { 0, 30, 4, 29, 9, 28, 13, 26, 17, 24, 21, 21, 24, 17, 26, 13, 28, 9, 29, 4 };
    private SpriteLayer cursorSprite;
    /**
     * Cursor offset from the active unit. clampCamera centres the view on the midpoint between
     * unit and cursor by adding half of it.
     */
    private int cursorOffsetX;
    private int cursorOffsetY;
    private Image projectileImage;
    /**
     * The projectile borrows a pooled marker sprite with an endless loop count, so updateMarkers
     * never hides it.
     */
    private Sprite projectileSprite;
    /**
     * Pixels the projectile may still travel before the camera stops following it; it starts at a
     * quarter of the larger world side.
     */
    private int projectileRange;
    /**
     * Camera lead for the projectile, with the opposite sign to its travel. startPattern later
     * reuses both fields as the centre of an explosion pattern and its rings.
     */
    private int velocityX;
    private int velocityY;
    /**
     * Pool of eight sprites for explosions and the projectile; in the overview, indexes 0 and 1
     * are the two side markers.
     */
    private SpriteLayer[] markers = new SpriteLayer[8];
    /**
     * Three bytes per marker: frames between steps, countdown to the next step, and loops left at
     * the last frame (−1 never ends).
     */
    private byte[] markerTimers = new byte[24];
    /**
     * Save snapshot: 0 and 1 settings[4] and [5], 2 level, 3 settings[7], 4 side to move, 5 phase
     * (0 overview, 1 driving, 2 turn ending, 3 resolving), 6 hudStage, 7 saved path length, 12
     * pickup bits, 13 and 14 active index per side, 15 to 18 two big-endian shorts for the aim or
     * end point, 19 charge, then 20 units × 8 bytes from 20 to 179.
     */
    public static byte[] saveData = new byte[180];
    /**
     * Remaining computer path carried from saveGame to the next load.
     */
    public static short[] savedPath;
    /**
     * Shots in flight, or for type 3 the sliding images still on screen; resolution cannot end
     * while it is nonzero.
     */
    private byte pendingCount;
    /**
     * Shots or bombs still to come in this volley, starting from unitStats[type][12].
     */
    private byte remainingShots;
    /**
     * Stays 1 until its trigger: for type 4 the first blast pattern, for type 3 a sliding image
     * reaching the aim point, after which bombs fall.
     */
    private byte sequenceState;
    /**
     * Frames until the next shot, reloaded from unitStats[type][13].
     */
    private int spawnDelay;
    /**
     * World point the volley is aimed at.
     */
    private int aimX;
    private int aimY;
    /**
     * Type 1 fan: the current lane and its step direction, bouncing between 0 and charge / 8 − 1.
     */
    private byte sweepIndex;
    private byte sweepDir;
    /**
     * Per shot style: segment length, number of segments, and line thickness.
     */
    private static final byte[][] lineStyles = { { 3, 4, 2 }, { 2, 4, 1 } };
    /**
     * Six shot slots: 0 distance still to travel (0 means free), 1 and 2 end point, 3 and 4
     * direction in 1/1024 units, 5 style in the low byte and hit unit id + 1 in the high byte.
     */
    private short[][] shots = new short[6][6];
    private Image[] explosionImages = new Image[1];
    /**
     * Frame sequences for spawnEffect; animSteps gives the frames between steps for each sequence.
     */
    private static final int[][] animSequences = { { 7, 8, 9, 10, 11 }, { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 }, { 0, 1 } };
    private static final byte[] animSteps = { 1, 1, 2 };
    /**
     * Per effect kind: explosion image index and sequence index.
     */
    private static final byte[][] explosionFrames = { { 0, 0 }, { 0, 1 }, { 0, 2 } };
    /**
     * Frame width and height per explosion image.
     */
    private static final byte[][] explosionSizes = { { 8, 8 }, { 14, 15 } };
    /**
     * Explosion patterns: count, rings flag, ring hold frames, shake frames, shake size, then per
     * entry the effect kind, x and y offset from the centre, and frames to the next entry.
     */
    private static final byte[] patternSingle = { 1, 1, 25, 25, 1, 1, 0, 0, 0 };
    private static final byte[] patternSpin = { 5, 1, 25, 25, 2, 1, 0, 0, 12, 1, -8, -8, 12, 1, 8, 8, 12, 1, -8, 8, 12, 1, 8,
            -8, 0 };
    private static final byte[] patternCircle = { 4, 1, 12, 25, 2, 1, -8, -8, 8, 1, 8, 8, 8, 1, 8, -8, 8, 1, -8, 8, 8 };
    private static final byte[] patternWave = { 4, 0, 0, 25, 2, 1, -5, -5, 8, 1, 5, 5, 8, 1, 5, -5, 8, 1, -5, 5, 8 };
    private byte[] activePattern;
    private byte patternIndex;
    private byte patternDelay;
    private byte patternMode;
    private byte patternProgress;
    private byte patternPhase;
    /**
     * Colours of the three filled circles drawRings draws, largest first.
     */
    private static final int[] ringColors = { 16711680, 16743936, 16761358 };
    /**
     * Shake steps as x, y multiplier pairs; paint walks them two at a time and wraps after the
     * last pair.
     */
    private static final byte[] dirDeltas = { -1, 0, 1, 1, 1, -1, -1, 1, 0, 1, -1, -1, 1, 0 };
    /**
     * Shake state: position in dirDeltas, frames left, and pixel size of each step.
     */
    private byte shakeIndex;
    private byte shakeTicks;
    private byte shakeAmount;
    /**
     * Computer path follower: 0 pick the next point and its facing, 1 turn toward it, 2 drive to
     * it.
     */
    private byte pathMode;
    /**
     * Index into pathPoints of the point being driven to. It counts down by 2 and turns negative
     * once only the aim point is left.
     */
    private short pathLength;
    /**
     * Computer planning per difficulty (settings[5]) and unit type: [0] value of a target of that
     * type, [1] grid multiplier, [2] minimum, [3] and [4] best, and [5] maximum attack range in
     * pixels, [6]/[7] and [8]/[9] score loss per cell below and above the best band, [10] chance
     * to reverse the aim error, [11] chance of each error step, [12] most error steps.
     */
    private static final short[][][] levelTable = { { { 4000, 4, 30, 40, 50, 70, 1, 2, 1, 3, 40, 60, 4, 30, 70 },
            { 5000, 4, 20, 24, 32, 36, 1, 1, 1, 1, 40, 0, 0, 30, 70 },
            { 10000, 8, 40, 40, 50, 70, 1, 2, 1, 3, 40, 75, 4, 30, 70 },
            { 7500, 4, 50, 60, 80, 100, 1, 2, 1, 4, 40, 50, 4, 30, 70 },
            { 12500, 3, 40, 50, 60, 70, 1, 2, 1, 3, 40, 40, 4, 30, 70 } },
            { { 4000, 3, 30, 50, 65, 120, 1, 2, 1, 3, 40, 40, 3, 50, 90 },
            { 5000, 3, 20, 24, 32, 36, 1, 1, 1, 1, 40, 0, 0, 50, 90 },
            { 7500, 6, 40, 50, 65, 120, 1, 2, 1, 3, 40, 50, 3, 50, 90 },
            { 7500, 3, 50, 60, 90, 200, 1, 2, 1, 4, 40, 33, 3, 50, 90 },
            { 10000, 2, 40, 50, 90, 120, 1, 2, 1, 3, 40, 27, 3, 50, 90 } },
            { { 4000, 2, 30, 50, 70, 180, 1, 3, 1, 5, 40, 20, 2, 80, 100 },
            { 5000, 4, 20, 24, 32, 36, 1, 1, 1, 1, 40, 0, 0, 80, 100 },
            { 7500, 4, 40, 50, 70, 260, 1, 3, 1, 5, 40, 25, 2, 80, 100 },
            { 10000, 2, 50, 80, 100, 260, 1, 3, 1, 7, 40, 17, 2, 80, 100 },
            { 12500, 1, 40, 60, 100, 140, 1, 3, 1, 5, 40, 13, 2, 80, 100 } } };
    /**
     * Planned path as x, y pairs. Entry 0 is the attack position and later pairs lie nearer the
     * start, so updatePlaying reads it from the end.
     */
    private short[] pathPoints;
    /**
     * Point the computer will aim at, taken from the chosen target's grid cell; endX is −1 when no
     * target was reachable.
     */
    private short endX;
    private short endY;

    public SplashScreen(final GameView gameView) {
        super(gameView);
    }

    /**
     * Queues event 0, which builds the level in processEvent. The coordinates centre a third of the
     * width of Screen.animFrames[0] on the 128-pixel screen.
     */
    public final void gotoState(final int mode) throws IOException {
        queueEvent(0, 0, (128 - Screen.animFrames[0].getWidth() / 3) / 2, 38);
    }

    /**
     * Drops every image, layer and table reference. releaseImages(-1) passes all bits, so the tile
     * images go too.
     */
    public final void reload() {
        this.releaseImages(-1);
        this.renderer = null;
        this.world = null;
        this.tileImages = null;
        if (this.tileLayers != null) {
            int length = this.tileLayers.length;
            while (length-- != 0) {
                this.tileLayers[length] = null;
            }
            this.tileLayers = null;
        }
        this.collisionMap = null;
        for (int i = 0; i < 8; i++) {
            this.markers[i] = null;
        }
        for (int i = 0; i < 1; i++) {
            this.explosionImages[0] = null;
        }
        for (int i = 0; i < 9; i++) {
            this.effectImages[i] = null;
        }
        this.barImage = null;
        for (int i = 0; i < 3; i++) {
            this.labelImages[i] = null;
        }
        Screen.fontImages[1] = null;
        for (int i = 0; i < 3; i++) {
            this.numberImages[i] = null;
        }
        this.statusImages[1] = null;
        this.cursorSprite = null;
        this.projectileImage = null;
        for (int i = 0; i < 2; i++) {
            this.pickupImages[i] = null;
        }
        if (this.bgImages != null) {
            for (int i = 0; i < this.bgImages.length; i++) {
                this.bgImages[i] = null;
            }
            this.bgImages = null;
        }
        this.markerImage = null;
        if (this.pickupBoxes != null) {
            int length = this.pickupBoxes.length;
            while (length-- != 0) {
                this.pickupBoxes[length] = null;
            }
            this.pickupBoxes = null;
        }
        if (this.pickupSprites != null) {
            for (int i = 0; i < this.pickupSprites.length; i++) {
                this.pickupSprites[i] = null;
            }
            this.pickupSprites = null;
        }
        if (this.overlayImages != null) {
            for (int i = 0; i < 2; i++) {
                this.overlayImages[i] = null;
            }
            this.overlayImages = null;
        }
        this.overlaySprite = null;
        for (int side = 0; side < 2; side++) {
            for (int index = 0; index < 10; index++) {
                this.unitSprites[side][index] = null;
            }
        }
        for (int side = 0; side < 2; side++) {
            for (int type = 0; type < 5; type++) {
                this.hudImages[side][type] = null;
            }
        }
        for (int side = 0; side < 2; side++) {
            for (int type = 0; type < 5; type++) {
                for (int size = 0; size < 2; size++) {
                    this.unitImages[side][type][size] = null;
                }
            }
        }
    }

    /**
     * Per-frame logic: eases the camera toward its target, opens the pause menu on key 16384, then
     * runs the handler for the current mode. The return value is always true.
     */
    public final boolean update() throws IOException {
        if (Screen.running != 0) {
            return true;
        }
        // The camera moves at most scrollSpeed per axis per frame and is snapped when it would
        // pass the target, so scrolling ends exactly on it.
        if (this.scrolling) {
            if (this.targetX != LayerList.cameraX) {
                if (this.targetX > LayerList.cameraX) {
                    if ((LayerList.cameraX += this.scrollSpeed) > this.targetX) {
                        LayerList.cameraX = this.targetX;
                    }
                } else if ((LayerList.cameraX -= this.scrollSpeed) < this.targetX) {
                    LayerList.cameraX = this.targetX;
                }
            }
            if (this.targetY != LayerList.cameraY) {
                if (this.targetY > LayerList.cameraY) {
                    if ((LayerList.cameraY += this.scrollSpeed) > this.targetY) {
                        LayerList.cameraY = this.targetY;
                    }
                } else if ((LayerList.cameraY -= this.scrollSpeed) < this.targetY) {
                    LayerList.cameraY = this.targetY;
                }
            }
            if (this.targetX == LayerList.cameraX && this.targetY == LayerList.cameraY) {
                this.scrolling = false;
            }
        }
        // The pause key works in every mode except the menus themselves.
        if (Screen.globalState != 3 && GameView.wasPressed(16384)) {
            queueEvent(8, -1, 0, 0);
            return true;
        }
        switch (Screen.globalState) {
            case 0:
            case 1:
                // Type 4 animates even without driving, during both play and resolution.
                if (this.unitType == 4 && this.animDelay-- <= 0) {
                    this.animDelay = SplashScreen.unitStats[4][5];
                    this.unitSprites[this.currentSide][this.currentIndex].sprite.nextFrame();
                }
                if (Screen.globalState == 0) {
                    // A settings[7] low nibble of 1 ends play through event 9, which opens the
                    // result text.
                    if (Screen.settings[7] != 0 && (Screen.settings[7] & 0xF) == 1) {
                        queueEvent(9, -1, 0, 0);
                        break;
                    }
                    this.updatePlaying();
                    break;
                }
                this.updateResolution();
                break;
            case 2:
                this.updateMoving();
                break;
            case 3:
                return this.updateCommand();
            default:
                break;
        }
        return true;
    }

    /**
     * One play frame. It counts down the turn, then either reads keys for the player or follows
     * pathPoints for a computer side, and applies the result through updateUnit. Step 2 waits out
     * the timer and queues the next turn.
     */
    private void updatePlaying() throws IOException {
        int action = 0;
        // Step 0 is driving and aiming, and the countdown runs only here: 11 steps × 24 frames
        // give 264 frames before endTurn ends the turn.
        if (Screen.globalCounter == 0) {
            if (this.hudStage != 0 && --this.timer == 0) {
                this.timer = 24;
                if (--this.hudStage == 0) {
                    this.endTurn();
                }
                this.dirtyFlags |= 0x10;
            }
            if (this.pauseTimer != 0) {
                this.pauseTimer--;
            }
        }
        // The pickup health bar (flag 0x2) stays for the 75 frames set in updateUnit.
        if ((this.currentUnit[9] & 0x2) != 0 && --this.currentUnit[10] == 0) {
            this.currentUnit[9] &= ~0x2;
        }
        // Step 2: after endTurn's 24 frames, queue event 5 (next turn) while both sides have
        // units, otherwise event 7 (game over); a nonzero settings[7] goes straight to event 9.
        if (Screen.globalCounter != 0 && Screen.globalCounter != 1) {
            if (Screen.globalCounter == 2 && (Screen.settings[7] != 0 || --this.timer == 0)) {
                queueEvent(Screen.settings[7] != 0 ? 9
                        : this.stateCounts[0][0] != 0 && this.stateCounts[1][0] != 0 ? 5 : 7, -1, 0, 0);
            }
        } else {
            computeAction: {
                if (this.stateCounts[this.currentSide][1] == 0) {
                    if (Screen.globalCounter == 0) {
                        // Action bits for updateUnit: 1 and 2 turn, 4 forward, 8 reverse, 16 start
                        // or hold the shot, 32 fire. Driving needs the countdown above 3 and no
                        // turn pause.
                        if ((GameView.heldKeys & 0x3) != 0 && this.pauseTimer == 0 && this.hudStage > 3) {
                            action = (GameView.heldKeys & 0x2) != 0 ? 4 : 8;
                        } else if ((this.currentUnit[9] & 0x80) != 0) {
                            this.currentUnit[9] &= ~0x80;
                            if (this.unitType == 0 || this.unitType == 3) {
                                this.unitSprites[this.currentSide][this.currentIndex].sprite.setFrame(0);
                            }
                        }
                        // Turn keys are OR-ed in, so a turn and a drive step can happen in the
                        // same frame. The fire key only counts when no turn key is held.
                        if ((GameView.heldKeys & 0xC) != 0 && this.pauseTimer == 0) {
                            action |= (GameView.heldKeys & 0x4) != 0 ? 1 : 2;
                        } else if (GameView.wasPressed(16)) {
                            action = 16;
                        }
                    } else if (Screen.globalCounter == 1) {
                        // Step 1: holding the fire key keeps charging or moving the projectile,
                        // and letting go fires. For types other than 1, the projectile's last
                        // position becomes the aim point.
                        if ((GameView.heldKeys & 0x10) != 0) {
                            action = 16;
                        } else {
                            action = 32;
                            if (this.unitType != 1) {
                                this.projectileSprite.setVisible(false);
                                this.aimX = this.projectileSprite.getRefPixelX();
                                this.aimY = this.projectileSprite.getRefPixelY();
                            }
                        }
                    }
                } else {
                    // the computer follows the planned path, turning first and then moving
                    switch (this.pathMode) {
                        // Converts the direction to the next point into the quadrant << 8 | step
                        // form of unit[4]. startDrag at speed 1 gives the direction, and step is 5
                        // × the smaller axis share, rounded. A share of 512 gives 512 << 7 >> 10 =
                        // 64, × 5 = 320, << 4 >> 7 = 40; its low four bits are 8, so it rounds up
                        // to step 3.
                        case 0: {
                            if (this.unitType == 0 || this.unitType == 3) {
                                this.unitSprites[this.currentSide][this.currentIndex].sprite.setFrame(0);
                            }
                            short pointX;
                            short pointY;
                            // Once pathLength drops below zero, the aim point replaces the path
                            // point, so the unit turns to face its target before firing.
                            if ((this.pathLength -= 2) < 0) {
                                pointX = this.endX;
                                pointY = this.endY;
                            } else {
                                pointX = this.pathPoints[this.pathLength + 0];
                                pointY = this.pathPoints[this.pathLength + 1];
                            }
                            Screen.startDrag(this.currentUnit[2], this.currentUnit[3], pointX, pointY, 1);
                            int speed = Math.abs(Screen.dragSpeedX);
                            final int speedY = Math.abs(Screen.dragSpeedY);
                            if (speed > speedY) {
                                speed = speedY;
                            }
                            int scaled = ((speed << 7 >> 10) * 5) << 4 >> 7;
                            if ((scaled & 0xF) >= 8) {
                                scaled += 16;
                            }
                            int step = scaled >> 4;
                            // The quadrant comes from the signs of the drag speeds, matching how
                            // updateCursor signs the cursor offset for each quadrant.
                            int quadrant = Screen.dragSpeedX >= 0 && Screen.dragSpeedY < 0 ? 0
                                    : Screen.dragSpeedX > 0 && Screen.dragSpeedY >= 0 ? 1
                                    : Screen.dragSpeedX <= 0 && Screen.dragSpeedY > 0 ? 2 : 3;
                            // Depending on quadrant parity and the major axis, the step counts
                            // from the other end (10 − step); a step of 0 there belongs to the
                            // next quadrant.
                            if ((quadrant & 1) == 0 && Screen.dragAxis == 0 || (quadrant & 1) != 0 && Screen.dragAxis == 1) {
                                if (step != 0) {
                                    step = 10 - step;
                                } else {
                                    quadrant++;
                                }
                            }
                            // The wanted facing is parked in chargeValue. The switch falls into
                            // case 1, so turning starts in the same frame.
                            this.chargeValue = (short) (quadrant << 8 | step);
                            this.pathMode = 1;
                        }
                        case 1:
                            // Turns one step per allowed frame, the shorter way round, with
                            // facings counted 0 to 39. Wanted 12 and current 38 give −26, which is
                            // beyond 20, so action 2 steps upward through 39 and 0 to 12.
                            if (this.chargeValue != this.currentUnit[4]) {
                                if (this.pauseTimer == 0) {
                                    final int wanted = this.chargeValue;
                                    final short facing = this.currentUnit[4];
                                    final int difference = (wanted >> 8) * 10 + (wanted & 0xFF)
                                            - ((facing >> 8) * 10 + (facing & 0xFF));
                                    if (Math.abs(difference) <= 20) {
                                        action = difference > 0 ? 2 : 1;
                                    } else {
                                        action = difference > 0 ? 1 : 2;
                                    }
                                }
                                break computeAction;
                            }
                            // With no path left and the aim point faced, other types store it as
                            // the aim, while type 1 runs action 16 first. That resets its charge
                            // to 0, so action 32 clamps it to the minimum of 24.
                            if (this.pathLength < 0) {
                                if (this.unitType != 1) {
                                    this.aimX = this.endX;
                                    this.aimY = this.endY;
                                } else {
                                    this.updateUnit(16);
                                }
                                this.updateUnit(32);
                                return;
                            }
                            // Driving uses the type's own speed, unlike the speed-1 direction
                            // probe in case 0.
                            Screen.startDrag(this.currentUnit[2], this.currentUnit[3], this.pathPoints[this.pathLength + 0],
                                    this.pathPoints[this.pathLength + 1], SplashScreen.unitStats[this.unitType][2]);
                            this.pathMode = 2;
                            break;
                        case 2:
                            break;
                        default:
                            break computeAction;
                    }
                    // Arrival is tested per axis against the direction of travel, so a unit that
                    // passes a point within one frame still counts as there.
                    final short unitX = this.currentUnit[2];
                    final short pointX = this.pathPoints[this.pathLength + 0];
                    if (Screen.dragSpeedX >= 0 && unitX >= pointX || Screen.dragSpeedX < 0 && unitX <= pointX) {
                        final short unitY = this.currentUnit[3];
                        final short pointY = this.pathPoints[this.pathLength + 1];
                        if (Screen.dragSpeedY >= 0 && unitY >= pointY || Screen.dragSpeedY < 0 && unitY <= pointY) {
                            this.pathMode = 0;
                            // With no target (endX −1), reaching pathPoints[0] ends the turn
                            // instead of firing.
                            if (this.endX < 0 && this.pathLength == 0) {
                                this.endTurn();
                            }
                            return;
                        }
                    }
                    // Otherwise the unit keeps driving forward, one step per frame, once the turn
                    // pause is over.
                    if (this.pauseTimer == 0) {
                        action = 4;
                    }
                }
            }
            if (action != 0) {
                this.updateUnit(action);
            }
        }
    }

    /**
     * Overview frames. The side marker blinks every 10 frames, and the player can pan for five
     * countdown steps or until key 16. The view then scrolls to the active unit and event 3 opens
     * the battle view.
     */
    private void updateMoving() throws IOException {
        // A nonzero settings[7] with low nibble 0 jumps straight to the result screen.
        if (Screen.settings[7] != 0 && (Screen.settings[7] & 0xF) == 0) {
            queueEvent(9, -1, 0, 0);
            return;
        }
        if (Screen.frameCounter % 10 == 0) {
            this.markers[this.currentSide].setVisible(!this.markers[this.currentSide].isVisible());
        }
        if (Screen.globalCounter == 0) {
            if (this.hudStage != 0 && --this.timer == 0) {
                this.timer = 24;
                this.dirtyFlags |= 0x10;
                this.hudStage--;
            }
            // In this mode, clampCamera targets the active unit's overview sprite and, at step 1,
            // scrolls there at 4 pixels a frame.
            if (this.hudStage == 0 || GameView.wasPressed(16)) {
                Screen.globalCounter = 1;
                this.clampCamera();
            }
            // Free panning moves 4 pixels per held key and stops at the world edges.
            if ((GameView.heldKeys & 0x4) != 0) {
                if ((LayerList.cameraX -= 4) < 0) {
                    LayerList.cameraX = 0;
                }
            } else if ((GameView.heldKeys & 0x8) != 0 && (LayerList.cameraX += 4) + LayerList.clipWidth > this.world.totalWidth) {
                LayerList.cameraX = this.world.totalWidth - LayerList.clipWidth;
            }
            if ((GameView.heldKeys & 0x2) != 0) {
                if ((LayerList.cameraY -= 4) < 0) {
                    LayerList.cameraY = 0;
                }
            } else if ((GameView.heldKeys & 0x1) != 0 && (LayerList.cameraY += 4) + LayerList.clipHeight > this.world.totalHeight) {
                LayerList.cameraY = this.world.totalHeight - LayerList.clipHeight;
            }
        } else if (!this.scrolling) {
            queueEvent(3, -1, 0, 0);
        }
    }

    /**
     * Menu frames by step: 0 turn banner, 1 game over, 2 pause menu, 3 and 4 option pages, 5 quit
     * confirmation, 6 result text. It always returns true.
     */
    private boolean updateCommand() throws IOException {
        switch (Screen.globalCounter) {
            case 0:
                // For a computer side the banner waits until the blink bit clears, then event 6
                // plans its move.
                if (this.stateCounts[this.currentSide][1] != 0) {
                    if ((Screen.stateFlags & 0x1) == 0) {
                        this.releaseResources();
                        queueEvent(6, 0, 24, 38);
                    }
                    return true;
                }
                // Key mask 32784 is 0x8010, either key 16 or key 0x8000; for the player the banner
                // leads into the overview.
                if (GameView.wasPressed(32784)) {
                    this.stateCounts[this.currentSide][1] = 0;
                    this.setupLevel(false);
                }
                break;
            case 1:
                // Game over returns to screen 1 with the first option selected.
                if (GameView.wasPressed(32784)) {
                    Screen.selectedOption = 0;
                    Screen.canvas.loadScreen(1, 0);
                }
                break;
            case 2: {
                final int choice = handleMenuInput();
                if (choice != 0) {
                    // Option 0 or choice 2 resumes. A saved mode of 2 reopens the overview (event
                    // 2) and any other the battle view (event 4); both rebuild the view while
                    // keeping its state.
                    if (choice != 2 && Screen.selectedOption != 0) {
                        if (Screen.selectedOption == 1) {
                            enterState(512);
                            Screen.globalCounter = 3;
                            break;
                        }
                        if (Screen.selectedOption == 2) {
                            Screen.selectedOption = 0;
                            enterState(4096);
                            Screen.globalCounter = 4;
                            break;
                        }
                        // The last option asks for confirmation with text 52 before quitting.
                        Screen.stateFlags = 6;
                        loadScene(0, 29, 1, 0);
                        setText(Screen.texts[52]);
                        Screen.globalCounter = 5;
                        break;
                    }
                    queueEvent(this.savedState >> 16 == 2 ? 2 : 4, -1, 0, 0);
                }
                break;
            }
            case 3:
            case 4: {
                final int result = handleInput();
                if (result != 0) {
                    // On page 3, a choice of 1 plays sound 5 as a sample, starting music first if
                    // none is playing; any other result goes back to the pause menu.
                    if (result == 1 && Screen.globalCounter == 3) {
                        if (Screen.currentMusic < 0) {
                            playMusic(1);
                        }
                        Screen.playSound(5, 1, false);
                        break;
                    }
                    this.openMenu(2);
                }
                break;
            }
            case 5: {
                Screen.scrollTextInput();
                final int key = Screen.pollActionKey();
                if (key == 0 && !GameView.wasPressed(16)) {
                    break;
                }
                if (key == 2) {
                    this.openMenu(2);
                    break;
                }
                // Confirming saves the game before leaving to screen 1; key 2 cancels instead.
                this.saveGame();
                Screen.selectedOption = 0;
                Screen.canvas.loadScreen(1, 0);
                break;
            }
            case 6: {
                Screen.scrollTextInput();
                final int key = Screen.pollActionKey();
                if (key == 0 && !GameView.wasPressed(16)) {
                    break;
                }
                // Each confirmation advances the low nibble of settings[7]. On reaching 3 it and
                // settings[3] are cleared, and key 2 then leaves to screen 1 instead of resuming.
                if ((++Screen.settings[7] & 0xF) == 3) {
                    Screen.settings[7] = 0;
                    Screen.settings[3] = 0;
                    if (key == 2) {
                        Screen.selectedOption = 0;
                        Screen.canvas.loadScreen(1, 0);
                        break;
                    }
                }
                queueEvent(this.savedState >> 16 == 2 ? 2 : 4, -1, 0, 0);
                break;
            }
            default:
                break;
        }
        return true;
    }

    /**
     * Draws the current mode. In the battle modes it also applies the camera shake and draws
     * health bars, shot trails or sliding images, and the death effect.
     */
    public final void render(final Graphics graphics) {
        if (Screen.running != 0) {
            Screen.drawAnimation(graphics);
            return;
        }
        if (this.dirtyFlags != 0) {
            this.drawHudBars(graphics);
        }
        if (Screen.globalState == 0 || Screen.globalState == 1) {
            // Each shake frame adds the next dirDeltas pair × shakeAmount to the camera, clamping
            // it to the world on both axes.
            if (this.shakeTicks != 0) {
                this.shakeTicks--;
                if ((LayerList.cameraX += SplashScreen.dirDeltas[this.shakeIndex + 0] * this.shakeAmount)
                        + LayerList.clipWidth > this.world.totalWidth) {
                    LayerList.cameraX = this.world.totalWidth - LayerList.clipWidth;
                } else if (LayerList.cameraX < 0) {
                    LayerList.cameraX = 0;
                }
                if ((LayerList.cameraY += SplashScreen.dirDeltas[this.shakeIndex + 1] * this.shakeAmount)
                        + LayerList.clipHeight > this.world.totalHeight) {
                    LayerList.cameraY = this.world.totalHeight - LayerList.clipHeight;
                } else if (LayerList.cameraY < 0) {
                    LayerList.cameraY = 0;
                }
                if ((this.shakeIndex += 2) == SplashScreen.dirDeltas.length) {
                    this.shakeIndex = 0;
                }
            }
            // The two renderer passes follow the two groups setupBattle closes with markOrderEnd;
            // the rings and the turn marker are drawn between them.
            this.renderer.paint(graphics, 0, 0, 0);
            if (this.patternMode != 0) {
                this.drawRings(graphics);
            }
            // Image draws that follow clip to the play area above the HUD strip.
            Screen.clipRect[0] = (Screen.clipRect[1] = 0);
            Screen.clipRect[2] = LayerList.clipWidth;
            Screen.clipRect[3] = LayerList.clipHeight;
            // The active unit's marker uses the left or right half of markerImage by side, centred
            // on the unit.
            if ((this.currentUnit[9] & 0x4) != 0) {
                final int halfWidth = this.markerImage.getWidth() / 2;
                final int height = this.markerImage.getHeight();
                Screen.drawImageInClip(this.markerImage, graphics, (this.currentSide == 0) ? 0 : halfWidth, 0, halfWidth, height,
                        this.currentUnit[2] - LayerList.cameraX - (halfWidth >> 1),
                        this.currentUnit[3] - LayerList.cameraY - (height >> 1));
            }
            this.renderer.paint(graphics, 1, 0, 0);
            final int barWidth = this.bgImages[0].getWidth();
            final int barHeight = this.bgImages[0].getHeight();
            // Health bars sit 4 pixels below each unit with flag 0x1 or 0x2 and are skipped when
            // off screen. The fill is health × inner width / 100, at least one pixel for a living
            // unit: 37 × 20 / 100 = 7.
            for (int side = 2; side-- != 0;) {
                for (int index = 10; index-- != 0;) {
                    final short[] unit = this.units[side][index];
                    int barX;
                    int barY;
                    if ((unit[9] & 0x3) != 0 && (barX = unit[2] - (barWidth >> 1) - LayerList.cameraX) < LayerList.clipWidth
                            && barX + barWidth > 0
                            && (barY = unit[3] + (this.unitSprites[side][index].getHeight() >> 1) + 4 - LayerList.cameraY) < LayerList.clipHeight
                            && barY + barHeight > 0) {
                        int fill = unit[1] * this.bgImages[1].getWidth() / 100;
                        if (fill == 0 && unit[1] != 0) {
                            fill = 1;
                        }
                        Screen.drawImageInClip(this.bgImages[0], graphics, 0, 0, barWidth, barHeight, barX, barY);
                        if (fill != 0) {
                            Screen.drawImageInClip(this.bgImages[1], graphics, 0, 0, fill, this.bgImages[1].getHeight(), barX + 3, barY + 2);
                        }
                    }
                }
            }
            // Type 3 draws all three shadows before any sliding image, so no shadow lands on top
            // of an image. Slot x is already a screen position, while y follows aimY.
            if (this.pendingCount != 0) {
                if (this.unitType == 3) {
                    for (int slot = 3; slot-- != 0;) {
                        final short x = this.statusValues[slot];
                        final int base = 4 * slot;
                        int shadowX;
                        if (x != -32768 && (shadowX = x + SplashScreen.statusOffsets[SplashScreen.statusData[base + 0]][0]) < LayerList.clipWidth) {
                            Screen.drawImageInClip(this.statusImages[1], graphics, 0, 0, 0, 0, shadowX,
                                    this.aimY - LayerList.cameraY + SplashScreen.statusData[base + 2]
                                            + SplashScreen.statusOffsets[SplashScreen.statusData[base + 0]][1]);
                        }
                    }
                    for (int slot = 3; slot-- != 0;) {
                        final short x = this.statusValues[slot];
                        if (x != -32768 && x < LayerList.clipWidth) {
                            final int base = 4 * slot;
                            Screen.drawImageInClip(this.statusImages[SplashScreen.statusData[base + 0]], graphics, 0, 0, 0, 0, x,
                                    this.aimY - LayerList.cameraY + SplashScreen.statusData[base + 2]);
                        }
                    }
                } else {
                    graphics.setClip(0, 0, LayerList.clipWidth, LayerList.clipHeight);
                    this.drawTrails(graphics);
                }
            }
            short[] unit;
            short flags;
            // selectedUnit / 10 and % 10 give side and index. In the death stages unit[2] and [3]
            // already hold screen coordinates, because updateResolution subtracted the camera, so no
            // camera offset is applied here.
            if (this.selectedUnit != -1
                    && ((flags = (unit = this.units[this.selectedUnit / 10][this.selectedUnit % 10])[9]) & 0x60) != 0) {
                // Stage 32 shows effect frame unit[4] at its offset; stage 64 shows the half of
                // image 8 chosen by unit[4].
                if ((flags & 0x20) != 0) {
                    final short frame = unit[4];
                    final Image image = this.effectImages[frame];
                    final int offset = frame << 1;
                    Screen.drawImageInClip(image, graphics, 0, 0, 0, 0, unit[2] + SplashScreen.effectOffsets[offset + 0],
                            unit[3] + SplashScreen.effectOffsets[offset + 1]);
                    return;
                }
                final Image image = this.effectImages[8];
                final int halfWidth = image.getWidth() / 2;
                Screen.drawImageInClip(image, graphics, unit[4] * halfWidth, 0, halfWidth, 0, unit[2], unit[3]);
            }
            return;
        }
        // The overview draws everything in one pass.
        if (Screen.globalState == 2) {
            this.renderer.paint(graphics, -1, 0, 0);
            return;
        }
        if (Screen.globalState == 3) {
            // Banners blink with bit 0 of stateFlags. The player's turn banner is centred; the
            // computer's turn banner and the game over screen sit at x 64, the latter with
            // iconImage to its left.
            final int blink = Screen.stateFlags & 0x1;
            drawScene(graphics, -1, -1, -1, -1);
            if (Screen.globalCounter < 2) {
                if (blink != 0) {
                    final int x = Screen.globalCounter != 1 && this.stateCounts[this.currentSide][1] == 0
                            ? 128 - this.infoImage.getWidth() >> 1 : 64;
                    Screen.drawImageAt(this.infoImage, graphics, x, 24);
                    if (Screen.globalCounter == 1) {
                        Screen.drawImageAt(this.iconImage, graphics, 38 - (this.iconImage.getWidth() >> 1), 24);
                    }
                }
            } else {
                if (Screen.globalCounter == 2) {
                    drawMenu(graphics);
                    return;
                }
                if (Screen.globalCounter == 5 || Screen.globalCounter == 6) {
                    drawText(graphics);
                    return;
                }
                drawCurrent(graphics);
            }
        }
    }

    /**
     * Runs queued events: 0 builds and optionally resumes the game, 1 and 2 the overview, 3 and 4
     * the battle view (2 and 4 keep the saved state), 5 next turn, 6 computer planning, 7 game
     * over, 8 pause menu, 9 result text.
     */
    @Override
    public final void processEvent() throws IOException {
        final long currentTimeMillis = System.currentTimeMillis();
        switch (Screen.eventCode) {
            case 0: {
                Screen.globalState = -1;
                Screen.frameCounter = 0;
                this.renderer = new LayerList(10);
                this.tileImages = new Image[2];
                this.world = new TiledLayer();
                // Side 0 is always the player; side 1 is computer-controlled unless settings[4] is
                // nonzero.
                this.stateCounts[0][1] = 0;
                this.stateCounts[1][1] = Screen.settings[4] == 0 ? (byte) 1 : (byte) 0;
                // Bit 0x2 of settings[8] means resume from saveData.
                final boolean resume = (Screen.settings[8] & 0x2) != 0;
                this.loadLevel(resume);
                this.selectActiveUnit();
                if (Screen.settings[1] != 0) {
                    playMusic(1);
                }
                // A saved phase other than 0 resumes in the battle view, phase 0 in the overview.
                if (resume && SplashScreen.saveData[5] != 0) {
                    this.setupBattle(false);
                } else {
                    this.setupLevel(false);
                }
                long elapsed;
                long remaining;
                // Pads loading to at least 2 seconds. The second test skips the sleep if the clock
                // ran backwards and the remainder would exceed 2 seconds.
                if ((elapsed = System.currentTimeMillis() - currentTimeMillis) < 2000L && (remaining = 2000L - elapsed) <= 2000L) {
                    try {
                        Thread.sleep(remaining);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
                if (resume) {
                    Screen.settings[7] = SplashScreen.saveData[3];
                    this.hudStage = SplashScreen.saveData[6];
                    // Resume phases: 1 gives a computer unit mid-path its saved path back, with
                    // pathLength at its end; 2 means the turn was ending; 3 means a shot was
                    // fired, and its aim or type 1 charge is replayed through actions 16 and 32.
                    if (SplashScreen.saveData[5] != 0) {
                        switch (SplashScreen.saveData[5]) {
                            case 1:
                                if (this.stateCounts[this.currentSide][1] != 0) {
                                    this.pathPoints = SplashScreen.savedPath;
                                    SplashScreen.savedPath = null;
                                    this.pathLength = SplashScreen.saveData[7];
                                    this.pathMode = 0;
                                    this.endX = readShort(15);
                                    this.endY = readShort(17);
                                }
                                break;
                            case 2:
                                this.endTurn();
                                break;
                            case 3:
                                if (this.unitType != 1) {
                                    this.aimX = readShort(15);
                                    this.aimY = readShort(17);
                                } else {
                                    this.updateUnit(16);
                                    this.chargeValue = SplashScreen.saveData[19];
                                }
                                this.updateUnit(32);
                                break;
                            default:
                                break;
                        }
                    }
                }
                // Bit 0x4 of settings[8] lets saveGame run; saveGame clears it again.
                Screen.settings[8] |= 0x4;
                return;
            }
            case 1:
            case 2:
                this.setupLevel(Screen.eventCode == 2);
                return;
            case 3:
            case 4:
                this.setupBattle(Screen.eventCode == 4);
                return;
            case 5: {
                // Hands the turn over. All unit flags are cleared, the ending side's active index
                // moves to its next living unit (at least one step, wrapping at 10), the side
                // flips, and the new side's index is moved onto a living unit. Event 5 is only
                // queued while both sides have units, so both loops end.
                for (int side = 2; side-- != 0;) {
                    for (int index = 10; index-- != 0;) {
                        this.units[side][index][9] = 0;
                    }
                }
                int next = this.savedIndex = this.stateCounts[this.currentSide][2];
                do {
                    if (++next == 10) {
                        next = 0;
                    }
                } while (this.units[this.currentSide][next][1] == 0);
                this.stateCounts[this.currentSide][2] = (byte) next;
                this.currentSide = (byte) (this.currentSide + 1 & 0x1);
                int other = this.stateCounts[this.currentSide][2];
                while (this.units[this.currentSide][other][1] == 0) {
                    if (++other == 10) {
                        other = 0;
                    }
                }
                this.stateCounts[this.currentSide][2] = (byte) other;
                this.selectActiveUnit();
                this.openMenu(0);
                return;
            }
            case 6: {
                // Plans the computer move, then shows the battle view; the whole event is padded
                // to 3 seconds.
                this.planComputerMove();
                this.pathLength = (short) this.pathPoints.length;
                this.pathMode = 0;
                this.setupBattle(false);
                long elapsed;
                long remaining;
                if ((elapsed = System.currentTimeMillis() - currentTimeMillis) < 3000L && (remaining = 3000L - elapsed) <= 3000L) {
                    try {
                        Thread.sleep(remaining);
                        return;
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                        return;
                    }
                }
                break;
            }
            case 7:
                // Clearing settings[8] drops both the resume bit and the save-allowed bit.
                Screen.settings[8] = 0;
                this.openMenu(1);
                return;
            case 8:
                this.openMenu(2);
                return;
            case 9:
                this.openMenu(6);
                break;
            default:
                break;
        }
    }

    /**
     * When paused during play (not already in a menu), event 8 queues the pause menu.
     */
    @Override
    public final void restartMusicLater() {
        System.gc();
        super.restartMusicLater();
        if (Screen.running == 0 && Screen.globalState != 3) {
            queueEvent(8, -1, 0, 0);
        }
    }

    /**
     * Reads the level chosen by settings[6] from /res/game.dat and builds pickups, units, walls
     * and tile layers. It then loads or builds the images the overview and battle views need. With
     * resume set, unit state and pickup flags come from saveData instead of a fresh start.
     */
    private void loadLevel(final boolean resume) throws IOException {
        final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/res/game.dat"));
        // Skips a leading byte and the earlier 2-byte entries, then skips by the level's own
        // offset to reach its data.
        dataInputStream.skip(1 + Screen.settings[6] * 2);
        dataInputStream.skip(dataInputStream.readShort());
        dataInputStream.readFully(this.levelInfo, 0, 3);
        final int pickupCount = dataInputStream.read();
        this.pickupBoxes = new short[pickupCount][5];
        for (int i = 0; i < pickupCount; ++i) {
            this.pickupBoxes[i][0] = (short) (dataInputStream.read() * 16 + 8);
            this.pickupBoxes[i][1] = (short) (dataInputStream.read() * 16 + 8);
            // On resume, pickup i stays active only if bit i of saveData[12] is set.
            this.pickupBoxes[i][4] = (short) ((!resume) ? 1 : (SplashScreen.saveData[12] >> i & 0x1));
        }
        // Both sides start from the same per-type counts.
        dataInputStream.readFully(this.unitCounts[0]);
        System.arraycopy(this.unitCounts[0], 0, this.unitCounts[1], 0, 5);
        // Two 8-pixel wall cells per 16-pixel tile, packed eight per byte.
        int rowBytes = this.levelInfo[0] * 2 / 8;
        if (this.levelInfo[0] * 2 % 8 != 0) {
            ++rowBytes;
        }
        this.mapRowBytes = (byte) rowBytes;
        this.collisionMap = new byte[rowBytes * (this.levelInfo[1] * 2)];
        dataInputStream.readFully(this.collisionMap);
        this.readLevel(dataInputStream, resume);
        this.tileLayers = new byte[2][];
        for (int j = 0; j < 2; ++j) {
            this.tileLayers[j] = new byte[this.levelInfo[0] * this.levelInfo[1]];
            dataInputStream.readFully(this.tileLayers[j]);
        }
        dataInputStream.close();
        GameView.resourceSet = 7;
        // Cursor, projectile, pickup, bar and marker images are built only when missing.
        // GameView.resourceSet is switched before each group of buildImage calls.
        if (this.cursorSprite == null) {
            this.cursorSprite = new SpriteLayer(Screen.canvas.buildImage(0, 1, 0), 0, 0);
            final Sprite sprite = this.cursorSprite.sprite;
            sprite.defineReferencePixel(sprite.getWidth() / 2, sprite.getHeight() / 2);
            this.projectileImage = Screen.canvas.buildImage(2, 3, 0);
        }
        for (int k = 0; k < 2; ++k) {
            if (this.pickupImages[k] == null) {
                final int imageId = 4 + (k << 1);
                this.pickupImages[k] = Screen.canvas.buildImage(imageId, imageId + 1, 0);
            }
        }
        final int width = this.pickupImages[1].getWidth();
        final int height = this.pickupImages[1].getHeight();
        // Pickup rows turn from centres into top-left corners using the battle image size.
        this.pickupSprites = new SpriteLayer[this.pickupBoxes.length];
        for (int i = 0; i < this.pickupBoxes.length; ++i) {
            this.pickupSprites[i] = new SpriteLayer(this.pickupImages[0], 0, 0);
            this.pickupSprites[i].setVisible(true);
            final short[] box = this.pickupBoxes[i];
            box[0] = (short) (box[0] - (width >> 1));
            box[1] -= height >> 1;
            box[2] = (short) width;
            box[3] = (short) height;
        }
        if (this.bgImages == null) {
            this.bgImages = new Image[2];
            this.bgImages[0] = Screen.canvas.buildImage(8, 9, 0);
            this.bgImages[1] = Screen.canvas.buildImage(10, 11, 0);
        }
        // Type 4 units get a second layer image, loaded only when the level has any.
        if (this.unitCounts[0][4] > 0) {
            this.overlayImages = new Image[2];
            for (int size = 0; size < 2; ++size) {
                this.overlayImages[size] = Image.createImage("/res/cs" + size + ".png");
            }
            this.overlaySprite = new SpriteLayer(this.overlayImages[0], 0, 0);
        }
        if (this.markerImage == null) {
            this.markerImage = Image.createImage("/res/aum.png");
        }
        GameView.resourceSet = 7;
        for (int side = 0; side < 2; ++side) {
            for (int type = 0; type < 5; ++type) {
                if (this.unitCounts[side][type] > 0) {
                    this.hudImages[side][type] = Screen.canvas.buildImage(12 + type, 17 + side, 0);
                }
            }
        }
        GameView.resourceSet = 1;
        // Each side and present type gets two frame sheets, one per spriteSizeIndex.
        for (int side = 0; side < 2; ++side) {
            for (int type = 0; type < 5; ++type) {
                if (this.unitCounts[side][type] > 0) {
                    for (int size = 0; size < 2; ++size) {
                        this.unitImages[side][type][size] = Screen.canvas.buildImage(size + type * 2, side + 10, 0);
                    }
                }
            }
        }
        for (int i = 0; i < 1; ++i) {
            this.explosionImages[0] = Image.createImage("/res/exp" + 0 + ".png");
        }
        GameView.resourceSet = 3;
        for (int i = 0; i < 9; ++i) {
            this.effectImages[i] = Screen.canvas.buildImage(i, 9, 0);
        }
        this.statusImages[1] = Image.createImage("/res/ps.png");
        this.loadHudImages();
        this.createMarkers();
        this.activePattern = null;
        this.patternMode = 0;
        // A new game starts with side 0; a resume continues with the saved side.
        this.currentSide = ((!resume) ? 0 : SplashScreen.saveData[4]);
    }

    /**
     * Points currentUnit and unitType at the active unit of the side to move, and writes a full
     * snapshot of all units into saveData.
     */
    private void selectActiveUnit() throws IOException {
        this.currentUnit = this.units[this.currentSide][this.currentIndex = this.stateCounts[this.currentSide][2]];
        this.unitType = (byte) this.currentUnit[0];
        this.saveState(false);
    }

    /**
     * Moves play to step 2, the end of the turn, and starts the 24-frame wait that updatePlaying
     * counts before queueing the next event. It closes both a timed-out turn and a finished
     * resolution.
     */
    private void endTurn() {
        this.timer = 24;
        Screen.globalState = 0;
        Screen.globalCounter = 2;
    }

    /**
     * Switches to a menu screen: 0 turn banner, 1 game over, 2 pause menu, 6 result text. Banners
     * release the play view first. Menus save the mode in savedState and free only the tile
     * images, so events 2 and 4 can rebuild the view.
     */
    private void openMenu(final int menu) throws IOException {
        if (menu < 2) {
            this.releaseResources();
            int side = this.currentSide;
            Screen.stateFlags = 2;
            int textId;
            if (menu == 0) {
                // saveGame treats this stored mode of 4 as a turn hand-over in progress.
                this.savedState = 262144;
                if (this.stateCounts[this.currentSide][1] != 0) {
                    textId = 51;
                    Screen.stateFlags = 8;
                } else {
                    textId = 49 + this.currentSide;
                }
            } else {
                // The winner is the side with units left. A computer winner shows text 42 and
                // image 19 for the other side; a player winner shows text 40 or 41 with image 21.
                // Each case has its own music.
                final int winner = (this.stateCounts[0][0] != 0) ? 0 : 1;
                int imageId;
                if (this.stateCounts[winner][1] != 0) {
                    textId = 42;
                    side = winner + 1 & 0x1;
                    imageId = 19;
                } else {
                    textId = 40 + winner;
                    side = winner;
                    imageId = 21;
                }
                GameView.resourceSet = 7;
                this.iconImage = Screen.canvas.buildImage(imageId, imageId + 1, 0);
                playMusic(imageId == 21 ? 2 : 3);
            }
            loadScene(0, textId, 1, 0);
            GameView.resourceSet = 6;
            this.infoImage = Screen.canvas.buildImage(0 + side * 2, 0 + side * 2 + 1, 0);
            if (menu == 1) {
                Screen.playSound(0, 1, false);
            }
        } else {
            // From play, the draw list and tile images are dropped while unit state stays; from
            // another menu, only the menu buffers are cleared.
            if (Screen.globalState != 3) {
                this.savedState = (Screen.globalState << 16 | Screen.globalCounter);
                this.renderer.clear();
                this.world.reset();
                this.releaseImages(1);
            } else {
                Screen.clearMenuBuffers();
            }
            System.gc();
            // The result text uses text 56 + result, with stateFlags 6 for result 2 and 2
            // otherwise.
            if (menu == 6) {
                final int result = Screen.settings[7] & 0xF;
                Screen.stateFlags = ((result != 2) ? 2 : 6);
                loadScene(0, 43, 1, 2);
                setText(Screen.texts[56 + result]);
            } else {
                Screen.stateFlags = 6;
                loadScene(0, 39, 1, 0);
                Screen.menuTop = 2;
                // Returning from option page 3 or 4 preselects menu entry 1 or 2.
                initMenu(0, 4, 18, (Screen.globalState != 3) ? 0 : (Screen.globalCounter - 3 + 1));
            }
        }
        Screen.globalState = 3;
        Screen.globalCounter = menu;
    }

    /**
     * Builds the overview: living units as small icons at positions scaled by 62/100, the two side
     * markers over each side's active unit, active pickups, and the 10-pixel tile layer. With
     * restore set, sprites keep their frames and the saved mode is restored; otherwise the overview starts
     * with five countdown steps.
     */
    private void setupLevel(final boolean restore) throws IOException {
        // Scale in percent: width × 10 × 100 / (width × 16) is 62 for any nonzero width.
        final int scale = this.levelInfo[0] * SplashScreen.overviewTileWidth * 100 / (this.levelInfo[0] * 16);
        this.releaseResources();
        for (int side = 0; side < 2; ++side) {
            for (int index = 0; index < 10; ++index) {
                if (this.units[side][index][1] != 0) {
                    final short[] unit = this.units[side][index];
                    final Image image = this.hudImages[side][unit[0]];
                    Sprite sprite;
                    if (this.unitSprites[side][index] == null) {
                        sprite = (this.unitSprites[side][index] = new SpriteLayer(image, 0, 0)).sprite;
                        // computeFrame sets rotationIndex only for sprites created here; existing
                        // sprites keep their transform.
                        this.computeFrame(unit);
                        sprite.setTransform(SplashScreen.rotationOffsets[this.rotationIndex]);
                    } else {
                        sprite = this.unitSprites[side][index].sprite;
                        if (!restore) {
                            sprite.setFrame(0);
                            sprite.setFrameSequence(null);
                            sprite.setImage(image, image.getWidth(), image.getHeight());
                        }
                    }
                    sprite.defineReferencePixel(image.getWidth() / 2, image.getHeight() / 2);
                    // Positions are scaled by scale / 100, so (200, 120) becomes (124, 74).
                    sprite.setRefPixelPosition(unit[2] * scale / 100, unit[3] * scale / 100);
                    this.renderer.add(this.unitSprites[side][index]);
                }
            }
        }
        // Markers 0 and 1 use the two halves of markerImage as frames, one per side.
        for (int k = 0; k < 2; ++k) {
            final Sprite markerSprite = this.markers[k].sprite;
            final int width = this.markerImage.getWidth() / 2;
            final int height = this.markerImage.getHeight();
            markerSprite.setImage(this.markerImage, width, height);
            markerSprite.setFrame(k);
            markerSprite.defineReferencePixel(width / 2, height / 2);
            final byte activeIndex = this.stateCounts[k][2];
            markerSprite.setRefPixelPosition(this.unitSprites[k][activeIndex].sprite.getRefPixelX(), this.unitSprites[k][activeIndex].sprite.getRefPixelY());
            markerSprite.setVisible(true);
            this.renderer.add(this.markers[k]);
        }
        final Image pickupImage = this.pickupImages[0];
        final int pickupWidth = pickupImage.getWidth();
        final int pickupHeight = pickupImage.getHeight();
        for (int i = 0; i < this.pickupBoxes.length; ++i) {
            if (this.pickupBoxes[i][4] != 0) {
                final short[] box = this.pickupBoxes[i];
                this.pickupSprites[i].setImage(pickupImage, 0, 0);
                this.pickupSprites[i].setPosition((box[0] + (box[2] >> 1)) * scale / 100 - (pickupWidth >> 1),
                        (box[1] + (box[3] >> 1)) * scale / 100 - (pickupHeight >> 1));
                this.renderer.add(this.pickupSprites[i]);
            }
        }
        if (this.tileImages[0] == null) {
            this.tileImages[0] = Image.createImage("/res/ts" + this.levelInfo[2] + ".png");
        }
        this.world.setTiles(this.tileLayers, this.levelInfo[0], this.levelInfo[1]);
        this.world.setTileImage(this.tileImages[0], SplashScreen.overviewTileWidth, SplashScreen.overviewTileHeight);
        this.world.setViewSize(128, 136);
        this.renderer.add(this.world);
        // A fresh overview jumps the camera onto the active unit without scrolling.
        if (!restore) {
            Screen.globalState = 2;
            Screen.globalCounter = 0;
            this.hudStage = 5;
            this.timer = 24;
            LayerList.cameraY = 0;
            LayerList.cameraX = 0;
            LayerList.clipWidth = 128;
            LayerList.clipHeight = 136;
            this.clampCamera();
        } else {
            Screen.globalState = this.savedState >> 16;
            Screen.globalCounter = this.savedState & 0xFFFF;
        }
        this.dirtyFlags = 31;
    }

    /**
     * Builds the battle view in two ordered groups: cursor, markers, full-size unit sprites with
     * fresh hit rectangles, the type 4 under-layer and active pickups, then the 16-pixel tile
     * layer. With restore set, state is kept. Otherwise the active unit shows its bar and marker, and an
     * 11-step countdown starts.
     */
    private void setupBattle(final boolean restore) throws IOException {
        this.releaseResources();
        // Two draw groups; each markOrderEnd below closes one.
        this.renderer.allocateOrder(2);
        this.cursorSprite.setVisible(true);
        this.renderer.add(this.cursorSprite);
        this.updateCursor();
        for (int i = 0; i < 8; ++i) {
            this.renderer.add(this.markers[i]);
        }
        // The type 3 strike image is per side and loaded on demand; its slots start empty.
        if (this.unitType == 3 && this.statusImages[0] == null) {
            GameView.resourceSet = 2;
            this.statusImages[0] = Screen.canvas.buildImage(0, 1 + this.currentSide, 0);
            if (!restore) {
                for (int j = 0; j < 3; ++j) {
                    this.statusValues[j] = -32768;
                }
            }
        }
        for (int side = 0; side < 2; ++side) {
            for (int index = 0; index < 10; ++index) {
                final short[] unit = this.units[side][index];
                if (unit[1] != 0) {
                    final short type = unit[0];
                    this.computeFrame(unit);
                    final Image image = this.unitImages[side][type][this.spriteSizeIndex];
                    // Frames sit side by side, so the frame width is the sheet width divided by
                    // unitStats[type][0].
                    final int width = image.getWidth() / SplashScreen.unitStats[type][0];
                    Sprite sprite;
                    if (this.unitSprites[side][index] == null) {
                        sprite = (this.unitSprites[side][index] = new SpriteLayer(image, width, image.getHeight())).sprite;
                    } else {
                        sprite = this.unitSprites[side][index].sprite;
                        if (!restore) {
                            sprite.setFrame(0);
                            sprite.setFrameSequence(null);
                            sprite.setImage(image, width, image.getHeight());
                        }
                    }
                    sprite.defineReferencePixel(SplashScreen.spriteOffsets[type][this.spriteSizeIndex][0],
                            SplashScreen.spriteOffsets[type][this.spriteSizeIndex][1]);
                    sprite.setTransform(SplashScreen.rotationOffsets[this.rotationIndex]);
                    sprite.setRefPixelPosition(unit[2], unit[3]);
                    // Recomputes unit[5..8] so collision and targeting use the current pose.
                    this.updateHitRect(unit, sprite);
                    this.renderer.add(this.unitSprites[side][index]);
                }
            }
        }
        if (!restore) {
            this.currentUnit[9] = 5;
            this.animIndex = 0;
            this.animDelay = 0;
            this.pauseTimer = 0;
        }
        this.computeFrame(this.currentUnit);
        // For type 4 the unit moves to the front of the list with overlaySprite right after it,
        // offset (5, 8) from the unit.
        if (this.unitType == 4) {
            this.renderer.remove(this.unitSprites[this.currentSide][this.currentIndex]);
            this.renderer.insert(this.overlaySprite, 0);
            this.renderer.insert(this.unitSprites[this.currentSide][this.currentIndex], 0);
            final Image layerImage = this.overlayImages[this.spriteSizeIndex];
            final Sprite layerSprite = this.overlaySprite.sprite;
            final int layerWidth = layerImage.getWidth();
            final int layerHeight = layerImage.getHeight();
            layerSprite.setImage(layerImage, layerWidth, layerHeight);
            layerSprite.defineReferencePixel(layerWidth >> 1, layerHeight >> 1);
            layerSprite.setTransform(SplashScreen.rotationOffsets[this.rotationIndex]);
            layerSprite.setRefPixelPosition(this.currentUnit[2] + 5, this.currentUnit[3] + 8);
            layerSprite.setVisible(true);
        }
        final Image pickupImage = this.pickupImages[1];
        for (int i = 0; i < this.pickupBoxes.length; ++i) {
            if (this.pickupBoxes[i][4] != 0) {
                this.pickupSprites[i].setImage(pickupImage, 0, 0);
                this.pickupSprites[i].setPosition(this.pickupBoxes[i][0], this.pickupBoxes[i][1]);
                this.renderer.add(this.pickupSprites[i]);
            }
        }
        // Closes the sprite group; the tile layer goes into the second group.
        this.renderer.markOrderEnd();
        if (this.tileImages[1] == null) {
            this.tileImages[1] = Image.createImage("/res/tn" + this.levelInfo[2] + ".png");
        }
        this.world.setTiles(this.tileLayers, this.levelInfo[0], this.levelInfo[1]);
        this.world.setTileImage(this.tileImages[1], 16, 16);
        this.world.setViewSize(128, 136);
        this.renderer.add(this.world);
        this.renderer.markOrderEnd();
        if (!restore) {
            Screen.globalState = 0;
            Screen.globalCounter = 0;
            LayerList.cameraY = 0;
            LayerList.cameraX = 0;
            LayerList.clipWidth = 128;
            LayerList.clipHeight = 136;
            this.clampCamera();
            this.hudStage = 11;
            this.timer = 24;
            this.selectedUnit = -1;
        } else {
            Screen.globalState = this.savedState >> 16;
            Screen.globalCounter = this.savedState & 0xFFFF;
        }
        this.dirtyFlags = 31;
    }

    /**
     * Frees what the current mode used. The play views clear the draw list, hide all markers and
     * drop the path and tile images; menus stop the sound and drop their buffers and banner
     * images.
     */
    private void releaseResources() {
        if (Screen.globalState == 0 || Screen.globalState == 2) {
            this.renderer.clear();
            this.world.reset();
            for (int i = 8; i-- != 0;) {
                this.markers[i].setVisible(false);
            }
            this.pathPoints = null;
            this.releaseImages(1);
        } else if (Screen.globalState == 3) {
            Screen.stopSound();
            Screen.clearMenuBuffers();
            this.iconImage = null;
            this.infoImage = null;
        }
        System.gc();
    }

    /**
     * Bit 0 of flags drops both tile images; the type 3 strike image is always dropped.
     */
    private void releaseImages(final int flags) {
        if ((flags & 0x1) != 0 && this.tileImages != null) {
            for (int i = 0; i < 2; ++i) {
                this.tileImages[i] = null;
            }
        }
        for (int i = 0; i < 1; ++i) {
            this.statusImages[0] = null;
        }
    }

    /**
     * Chooses a camera target for the current mode and step, clamps it to the world, and jumps
     * there unless a scroll is running.
     */
    private void clampCamera() {
        final int halfWidth = LayerList.clipWidth / 2;
        final int halfHeight = LayerList.clipHeight / 2;
        if (Screen.globalState == 0) {
            if (Screen.globalCounter == 0) {
                final short[] unit = this.units[this.currentSide][this.currentIndex];
                // While aiming, the view centres halfway between the unit and its cursor.
                this.targetX = unit[2] + this.cursorOffsetX / 2 - halfWidth;
                this.targetY = unit[3] + this.cursorOffsetY / 2 - halfHeight;
            } else if (Screen.globalCounter == 1 && this.unitType != 1) {
                // During flight the target leads the projectile by velocityX/Y, and the camera
                // never moves against the direction of travel. With velocityX −30 (moving right),
                // a target left of the current camera is ignored.
                this.targetX = this.projectileSprite.getRefPixelX() + this.velocityX - halfWidth;
                this.targetY = this.projectileSprite.getRefPixelY() + this.velocityY - halfHeight;
                if ((this.velocityX < 0 && this.targetX <= LayerList.cameraX) || (this.velocityX > 0 && this.targetX > LayerList.cameraX)) {
                    this.targetX = LayerList.cameraX;
                }
                if ((this.velocityY < 0 && this.targetY <= LayerList.cameraY) || (this.velocityY > 0 && this.targetY > LayerList.cameraY)) {
                    this.targetY = LayerList.cameraY;
                }
            }
        } else if (Screen.globalState == 1) {
            // Resolution: step 0 scrolls at 8 pixels to the point updateResolution put in targetX/Y;
            // step 1 scrolls to the aim point at the shot speed unitStats[type][9].
            if (Screen.globalCounter == 0 || Screen.globalCounter == 1) {
                if (Screen.globalCounter == 1) {
                    this.targetX = this.aimX;
                    this.targetY = this.aimY;
                    this.scrollSpeed = SplashScreen.unitStats[this.unitType][9];
                } else {
                    this.scrollSpeed = 8;
                }
                this.targetX -= halfWidth;
                this.targetY -= halfHeight;
                this.scrolling = true;
            }
        } else if (Screen.globalState == 2) {
            final Sprite sprite = this.unitSprites[this.currentSide][this.currentIndex].sprite;
            this.targetX = sprite.getRefPixelX() - halfWidth;
            this.targetY = sprite.getRefPixelY() - halfHeight;
            if (Screen.globalCounter == 1) {
                this.scrollSpeed = 4;
                this.scrolling = true;
            }
        }
        // The clamp keeps the view inside the world: with the world 320 wide and the view 128, a
        // target of 250 becomes 192.
        if (this.targetX < 0) {
            this.targetX = 0;
        } else if (this.targetX + LayerList.clipWidth > this.world.totalWidth) {
            this.targetX = this.world.totalWidth - LayerList.clipWidth;
        }
        if (this.targetY < 0) {
            this.targetY = 0;
        } else if (this.targetY + LayerList.clipHeight > this.world.totalHeight) {
            this.targetY = this.world.totalHeight - LayerList.clipHeight;
        }
        if (!this.scrolling) {
            LayerList.cameraX = this.targetX;
            LayerList.cameraY = this.targetY;
        }
    }

    /**
     * Builds the HUD images once, keyed on barImage being missing.
     */
    private void loadHudImages() throws IOException {
        if (this.barImage == null) {
            this.barImage = Image.createImage("/res/sb.png");
            GameView.resourceSet = 5;
            for (int i = 0; i < 2; i++) {
                this.labelImages[i] = Screen.canvas.buildImage(0, 1 + i, 0);
            }
            this.labelImages[2] = Screen.canvas.buildImage(0, 3, 0);
            Screen.fontImages[1] = Screen.canvas.buildImage(4, 5, 0);
            for (int i = 0; i < 3; i++) {
                final int base = 6 + (i << 1);
                this.numberImages[i] = Screen.canvas.buildImage(base, base + 1, 0);
            }
        }
    }

    /**
     * Redraws only the dirty parts of the 24-pixel HUD strip at y 136, below the play area, then
     * clears dirtyFlags.
     */
    private void drawHudBars(final Graphics graphics) {
        if ((this.dirtyFlags & 0x1) != 0) {
            Screen.drawImageClipped(this.barImage, graphics, 0, 0, 128, 24, 0, 136);
        }
        if ((this.dirtyFlags & 0x6) != 0) {
            // Loops over side 0, side 1 or both, depending on bits 0x2 and 0x4; the side panels
            // start at x 3 and x 80.
            for (int side = ((this.dirtyFlags & 0x2) != 0) ? 0 : 1; side <= (((this.dirtyFlags & 0x4) == 0) ? 0 : 1); ++side) {
                final int panelX = (side == 0) ? 3 : 80;
                final short[] panelSlot = SplashScreen.labelSlots[3];
                Screen.drawImageClipped(this.barImage, graphics, panelX, 4, panelSlot[1] + panelSlot[2], 16 + Screen.glyphSpacing[1][0], panelX, 140);
                for (int type = 5; type-- != 0;) {
                    final byte count = this.unitCounts[side][type];
                    // Each type gets its label slot and a centred count; a zero count uses
                    // labelImages[2] instead of the side's label.
                    if (count >= 0) {
                        final short[] slot = SplashScreen.labelSlots[type];
                        Screen.drawImageClipped(this.labelImages[(count != 0) ? side : 2], graphics, slot[0], 0, slot[2], 11, panelX + slot[1], 140);
                        final int length = Screen.intToChars(count, this.textBuffer, 0);
                        Screen.drawTextChars(graphics, 1,
                                panelX + slot[1] + (slot[2] - Screen.measureText(1, null, this.textBuffer, 0, length)) / 2, 152, null,
                                this.textBuffer, 0, length);
                    }
                }
            }
        }
        if ((this.dirtyFlags & 0x30) != 0) {
            Screen.drawImageClipped(this.barImage, graphics, 50, 6, 26, 14, 50, 142);
            if ((this.dirtyFlags & 0x10) != 0) {
                // hudStage 0 and 11 show whole images 2 and 1; stages 1 to 10 cut a slice of image
                // 0. Stage 3 uses entries 4 and 5 (source x 12, width 12), drawn at labelX[3] = 58
                // and centred in the 14-pixel area.
                final Image image = this.numberImages[(this.hudStage == 0) ? 2 : ((this.hudStage == 11) ? 1 : 0)];
                short srcX;
                int srcWidth;
                if (this.hudStage != 0 && this.hudStage != 11) {
                    final int offset = this.hudStage - 1 << 1;
                    srcX = SplashScreen.labelOffsets[offset];
                    srcWidth = SplashScreen.labelOffsets[offset + 1];
                } else {
                    srcX = 0;
                    srcWidth = image.getWidth();
                }
                final int height = image.getHeight();
                Screen.drawImageClipped(image, graphics, srcX, 0, srcWidth, height, SplashScreen.labelX[this.hudStage], 142 + (14 - height >> 1));
            }
        }
        this.dirtyFlags = 0;
    }

    /**
     * Creates the eight pooled sprites once, sized for the first explosion frame and hidden.
     */
    private void createMarkers() {
        if (this.markers[0] == null) {
            for (int i = 0; i < 8; i++) {
                (this.markers[i] = new SpriteLayer(this.explosionImages[0], SplashScreen.explosionSizes[0][0],
                        SplashScreen.explosionSizes[0][1])).setVisible(false);
            }
        }
    }

    /**
     * Returns the highest-index hidden marker with its frame reset, or −1 if all eight are
     * visible.
     */
    private int findFreeMarker() {
        int index = 8;
        do {
            if (index-- == 0) {
                return -1;
            }
        } while (this.markers[index].isVisible());
        this.markers[index].sprite.setFrame(0);
        return index;
    }

    /**
     * Sets the marker's step interval (reload and countdown) and how many times its last frame must
     * be reached before it hides.
     */
    private void setMarkerTimer(final int marker, final int interval, final int loops) {
        final int base = marker * 3;
        final byte ticks = (byte) interval;
        this.markerTimers[base + 1] = ticks;
        this.markerTimers[base + 0] = ticks;
        this.markerTimers[base + 2] = (byte) loops;
    }

    /**
     * Advances every visible marker and returns how many remain visible. A marker steps one frame
     * after its countdown runs out, so an interval of 2 steps on every third call. At its last
     * frame it hides when the loop count reaches zero; −1 never does.
     */
    private int updateMarkers() {
        int visibleCount = 0;
        int index = 8;
        while (index-- != 0) {
            if (this.markers[index].isVisible()) {
                ++visibleCount;
                final int base = index * 3;
                if (this.markerTimers[base + 1] != 0) {
                    this.markerTimers[base + 1]--;
                    continue;
                }
                this.markerTimers[base + 1] = this.markerTimers[base + 0];
                final Sprite sprite = this.markers[index].sprite;
                if (sprite.getFrame() + 1 == sprite.getFrameSequenceLength() && this.markerTimers[base + 2] != -1
                        && --this.markerTimers[base + 2] == 0) {
                    sprite.setVisible(false);
                    --visibleCount;
                    continue;
                }
                sprite.nextFrame();
            }
        }
        return visibleCount;
    }

    /**
     * New game: deals ten random types from the level's counts to both sides in the same order,
     * gives each unit 100 health and a random facing, and reads the placements. Resume: copies
     * units from saveData and skips the 100 placement bytes (2 sides × 10 records × 5 bytes).
     */
    private void readLevel(final DataInputStream dataInputStream, final boolean resume) throws IOException {
        if (!resume) {
            System.arraycopy(this.unitCounts[0], 0, this.unitCounts[1], 0, 5);
            for (int i = 0; i < 10; i++) {
                // Starts at a random type and takes the next one with units left, wrapping at 5;
                // the counts are restored afterwards.
                int type = Screen.randomInt(5);
                while (this.unitCounts[1][type] <= 0) {
                    if (++type == 5) {
                        type = 0;
                    }
                }
                this.units[1][i][0] = this.units[0][i][0] = (short) type;
                this.unitCounts[1][type]--;
            }
            System.arraycopy(this.unitCounts[0], 0, this.unitCounts[1], 0, 5);
            // Unless Screen.randomInt(10) returns 0, side 1's unit 0 swaps types with the unit
            // whose index equals that type.
            if (Screen.randomInt(10) != 0) {
                final short firstType = this.units[1][0][0];
                this.units[1][0][0] = this.units[1][firstType][0];
                this.units[1][firstType][0] = firstType;
            }
            int side = Screen.randomInt(1);
            for (int pass = 0; pass < 2; pass++) {
                this.stateCounts[side][0] = 10;
                this.stateCounts[side][2] = 0;
                for (int index = 0; index < 10; index++) {
                    final short[] unit = this.units[side][index];
                    unit[1] = 100;
                    unit[9] = 0;
                    unit[2] = 0;
                    // One of eight facings: quadrant facing / 2, with step 0 or 5.
                    final int facing = Screen.randomInt(8);
                    unit[4] = (short) (facing / 2 << 8 | (facing % 2 == 0 ? 0 : 5));
                }
                // Each record is a type byte and x, y shorts. It goes to the highest-index unit of
                // that type not yet placed (x still 0).
                int placed = 0;
                while (placed < 10) {
                    final int type = dataInputStream.read();
                    for (int index = 10; index-- != 0;) {
                        final short[] unit = this.units[side][index];
                        if (unit[0] == type && unit[2] == 0) {
                            unit[2] = dataInputStream.readShort();
                            unit[3] = dataInputStream.readShort();
                            break;
                        }
                    }
                    placed++;
                }
                side = side + 1 & 0x1;
            }
            return;
        }
        for (int side = 0; side < 2; side++) {
            this.stateCounts[side][0] = 0;
            this.stateCounts[side][2] = SplashScreen.saveData[13 + side];
            for (int index = 0; index < 10; index++) {
                final short[] unit = this.units[side][index];
                final int offset = 20 + (side * 10 + index) * 8;
                final short type = unit[0] = SplashScreen.saveData[offset + 0];
                // Dead units reduce the per-type count; living ones are counted.
                if ((unit[1] = SplashScreen.saveData[offset + 1]) == 0) {
                    this.unitCounts[side][type]--;
                } else {
                    this.stateCounts[side][0]++;
                }
                unit[2] = readShort(offset + 2);
                unit[3] = readShort(offset + 4);
                unit[4] = readShort(offset + 6);
                unit[9] = 0;
            }
        }
        dataInputStream.skip(100L);
    }

    /**
     * Maps the facing step to a sheet. Steps 0 to 2 use sheet 0 and 3 to 7 use sheet 1; 8 and 9
     * reuse sheet 0 rotated one quarter further, so 0x0309 gives size 0 and rotation 0.
     */
    private void computeFrame(final short[] unit) {
        final int step = unit[4] & 0xFF;
        this.spriteSizeIndex = ((step < 3) ? 0 : ((step <= 7) ? 1 : 2));
        this.rotationIndex = unit[4] >> 8;
        if (this.spriteSizeIndex == 2) {
            this.spriteSizeIndex = 0;
            if (++this.rotationIndex == 4) {
                this.rotationIndex = 0;
            }
        }
    }

    /**
     * Rotates the type's hit box around the reference pixel with Screen.setClipTransformed and
     * stores the resulting world rectangle in unit[5..8].
     */
    private void updateHitRect(final short[] unit, final Sprite sprite) {
        final int x = sprite.getX();
        final int y = sprite.getY();
        Screen.pointXY[0] = unit[2] - x;
        Screen.pointXY[1] = unit[3] - y;
        final byte[] box = SplashScreen.hitboxTable[unit[0]][this.spriteSizeIndex];
        Screen.setClipTransformed(box[0], box[1], box[2], box[3], this.rotationIndex);
        unit[5] = (short) (x + Screen.clipRect[0]);
        unit[6] = (short) (y + Screen.clipRect[1]);
        unit[7] = (short) Screen.clipRect[2];
        unit[8] = (short) Screen.clipRect[3];
    }

    /**
     * Places the cursor around the unit for its facing. Quadrants sign the x, y offset (+, −), (+,
     * +), (−, +), (−, −), and odd quadrants swap the pair: facing 0 gives (0, −30), quadrant 1
     * step 0 gives (30, 0).
     */
    private void updateCursor() {
        final short facing = this.currentUnit[4];
        final int quadrant = facing >> 8;
        final int offset = (facing & 0xFF) << 1;
        this.cursorOffsetX = ((quadrant <= 1) ? 1 : -1) * SplashScreen.circleOffsets[((quadrant & 0x1) == 0) ? offset : (offset + 1)];
        this.cursorOffsetY = ((quadrant != 0 && quadrant != 3) ? 1 : -1) * SplashScreen.circleOffsets[((quadrant & 0x1) == 0) ? (offset + 1) : offset];
        final int x = this.currentUnit[2] + this.cursorOffsetX;
        final int y = this.currentUnit[3] + this.cursorOffsetY;
        this.cursorSprite.sprite.setRefPixelPosition(x, y);
        // Every drive step reuses this drag vector, so a turn must run through here before the
        // unit moves in its new direction.
        Screen.startDrag(this.currentUnit[2], this.currentUnit[3], x, y, SplashScreen.unitStats[this.currentUnit[0]][2]);
    }

    /**
     * Takes damage × 100 / armour from health, floors it at 0, and starts the bar and a 50-frame
     * hit blink. Damage 50 on armour 40 removes 125, leaving 0.
     */
    private void damageUnit(final int side, final int index, final int damage) {
        final short[] unit = this.units[side][index];
        if ((unit[1] -= damage * 100 / SplashScreen.unitStats[unit[0]][1]) <= 0) {
            unit[1] = 0;
        }
        unit[9] |= 0x9;
        unit[10] = 50;
    }

    /**
     * Hurts every living unit whose hit rectangle meets the square of half-size radius around (x,
     * y), except a type 3 attacker itself. Distance is the larger axis gap; within 8 pixels
     * damage is full, beyond that it falls off linearly. With radius 20 and gap 14: (14 − 8) << 7
     * = 768, 768 × 128 / 2560 = 38, so damage 50 becomes 50 × 90 >> 7 = 35.
     */
    private void damageArea(final int x, final int y, final int radius) {
        Screen.clipRect[0] = x - radius;
        Screen.clipRect[1] = y - radius;
        Screen.clipRect[2] = (Screen.clipRect[3] = radius << 1);
        final int scaledRadius = radius << 7;
        for (int side = 2; side-- != 0;) {
            for (int index = 10; index-- != 0;) {
                final short[] unit;
                if (index == this.currentIndex && side == this.currentSide && this.unitType == 3 || (unit = this.units[side][index])[1] == 0
                        || !Screen.rectIntersects(unit[5], unit[6], unit[7], unit[8])) {
                    continue;
                }
                int distance = Math.abs(unit[2] - x);
                final int dy = Math.abs(unit[3] - y);
                if (distance < dy) {
                    distance = dy;
                }
                int scaledDistance;
                if ((scaledDistance = distance << 7) < scaledRadius) {
                    int damage = SplashScreen.unitStats[this.unitType][10];
                    if (scaledDistance > 1024) {
                        scaledDistance -= 1024;
                        damage = damage * (128 - (scaledDistance << 7) / scaledRadius) >> 7;
                    }
                    this.damageUnit(side, index, damage);
                }
            }
        }
    }

    /**
     * Applies one action for the active unit. Bits 0x3 turn one step, 0xC drive, 0x10 starts or
     * continues aiming (type 1 charge, other types a flying projectile), and 0x20 fires and hands
     * over to resolution. It ends by recentring the camera unless the projectile has run out of
     * range.
     */
    private void updateUnit(final int action) {
        final short[] unit = this.currentUnit;
        final Sprite sprite = this.unitSprites[this.currentSide][this.currentIndex].sprite;
        int followCamera = 1;
        if ((action & 0x3) != 0) {
            this.pauseTimer = SplashScreen.unitStats[this.unitType][4];
            final short facing = unit[4];
            int quadrant = facing >> 8;
            int step = facing & 0xFF;
            if ((action & 0x1) != 0) {
                // Stepping below 0 wraps to step 9 of the previous quadrant, so 0x0000 turning
                // with bit 1 becomes 0x0309; stepping above 9 wraps to step 0 of the next.
                if (step-- == 0) {
                    step = 9;
                    if (quadrant-- == 0) {
                        quadrant = 3;
                    }
                }
            } else if (++step == 10) {
                step = 0;
                if (++quadrant == 4) {
                    quadrant = 0;
                }
            }
            unit[4] = (short) (quadrant << 8 | step);
            final int previousSizeIndex = this.spriteSizeIndex;
            final int previousRotation = this.rotationIndex;
            this.computeFrame(unit);
            // The sprite changes sheet or transform only when the pose actually changed, and the
            // hit rectangle follows.
            if (previousSizeIndex != this.spriteSizeIndex || previousRotation != this.rotationIndex) {
                if (previousSizeIndex != this.spriteSizeIndex) {
                    final Image image = this.unitImages[this.currentSide][this.unitType][this.spriteSizeIndex];
                    sprite.setImage(image, image.getWidth() / SplashScreen.unitStats[this.unitType][0], image.getHeight());
                    final byte[] offsets = SplashScreen.spriteOffsets[this.unitType][this.spriteSizeIndex];
                    sprite.defineReferencePixel(offsets[0], offsets[1]);
                    sprite.setRefPixelPosition(unit[2], unit[3]);
                    if (this.unitType == 4) {
                        final Image image2 = this.overlayImages[this.spriteSizeIndex];
                        final int width = image2.getWidth();
                        final int height = image2.getHeight();
                        this.overlaySprite.sprite.setImage(image2, width, height);
                        this.overlaySprite.sprite.defineReferencePixel(width / 2, height / 2);
                        this.overlaySprite.sprite.setRefPixelPosition(unit[2] + 5, unit[3] + 8);
                    }
                }
                if (previousRotation != this.rotationIndex) {
                    sprite.setTransform(SplashScreen.rotationOffsets[this.rotationIndex]);
                    if (this.unitType == 4) {
                        this.overlaySprite.sprite.setTransform(SplashScreen.rotationOffsets[this.rotationIndex]);
                    }
                }
                this.updateHitRect(unit, sprite);
            }
            this.updateCursor();
        } else if ((action & 0xC) != 0) {
            // Positions use 1/1024 pixels: adding the drag speed to the leftover fraction gives
            // the whole pixels dx, dy for this frame, with negative values rounded toward zero.
            // Reverse subtracts the speed and uses the rear probe points.
            int count = SplashScreen.unitStats[this.unitType][6];
            int newPosX;
            int newPosY;
            int pointOffset;
            if ((action & 0x4) != 0) {
                newPosX = Screen.dragPosX + Screen.dragSpeedX;
                newPosY = Screen.dragPosY + Screen.dragSpeedY;
                pointOffset = 0;
            } else {
                newPosX = Screen.dragPosX - Screen.dragSpeedX;
                newPosY = Screen.dragPosY - Screen.dragSpeedY;
                pointOffset = 2 * count;
            }
            final int dx = newPosX >= 0 ? newPosX >> 10 : newPosX / 1024;
            final int dy = newPosY >= 0 ? newPosY >> 10 : newPosY / 1024;
            // Only the player's unit is tested here; computer paths come from planComputerMove's grid,
            // which already keeps clear of walls and units.
            if (this.stateCounts[this.currentSide][1] == 0) {
                // the player's unit stops at the map edge, at walls and at other units
                final byte[] points = SplashScreen.collisionPoints[this.unitType][this.spriteSizeIndex];
                Screen.pointXY[0] = unit[2] - sprite.getX();
                Screen.pointXY[1] = unit[3] - sprite.getY();
                while (count-- != 0) {
                    final int pointIndex = count << 1;
                    // Probe points rotate with the unit, then shift by this frame's move. Any
                    // point off the map or, except for type 4, on a wall cancels the move.
                    Screen.setTransform(points[pointOffset + pointIndex + 0], points[pointOffset + pointIndex + 1], this.rotationIndex);
                    final short pointX = (short) (Screen.transformedPoint[0] + dx + sprite.getX());
                    this.pathBuffer[pointIndex + 0] = pointX;
                    if (pointX < 0 || pointX >= this.world.totalWidth) {
                        return;
                    }
                    final short pointY = (short) (Screen.transformedPoint[1] + dy + sprite.getY());
                    this.pathBuffer[pointIndex + 1] = pointY;
                    if (pointY < 0 || pointY >= this.world.totalHeight) {
                        return;
                    }
                    if (this.unitType != 4) {
                        final int cellX = pointX / 8;
                        final int cell = (cellX >> 3) + pointY / 8 * this.mapRowBytes;
                        if ((this.collisionMap[cell] & 128 >> (cellX & 7)) != 0) {
                            return;
                        }
                    }
                }
                // The same probe points must not fall inside any other living unit's hit
                // rectangle.
                final byte pointCount = SplashScreen.unitStats[this.unitType][6];
                for (int side = 2; side-- != 0;) {
                    for (int index = 10; index-- != 0;) {
                        final short[] other;
                        if ((other = this.units[side][index])[1] != 0 && (index != this.currentIndex || side != this.currentSide)) {
                            Screen.clipRect[0] = other[5];
                            Screen.clipRect[1] = other[6];
                            Screen.clipRect[2] = other[7];
                            Screen.clipRect[3] = other[8];
                            int pointIndex = pointCount << 1;
                            while (pointIndex != 0) {
                                pointIndex -= 2;
                                if (Screen.clipContains(this.pathBuffer[pointIndex + 0], this.pathBuffer[pointIndex + 1])) {
                                    return;
                                }
                            }
                        }
                    }
                }
            }
            // Moves the position and hit rectangle together and tests the new rectangle against
            // active pickups. The first pickup hit restores full health and shows the bar for 75
            // frames.
            Screen.clipRect[0] = unit[5] += dx;
            Screen.clipRect[1] = unit[6] += dy;
            final short x = unit[2] += dx;
            final short y = unit[3] += dy;
            Screen.clipRect[2] = unit[7];
            Screen.clipRect[3] = unit[8];
            for (int i = this.pickupBoxes.length; i-- != 0;) {
                final short[] box;
                if ((box = this.pickupBoxes[i])[4] == 0 || !Screen.rectIntersects(box[0], box[1], box[2], box[3])) {
                    continue;
                }
                box[4] = 0;
                this.pickupSprites[i].setVisible(false);
                unit[1] = 100;
                unit[9] |= 0x2;
                unit[10] = 75;
                Screen.playSound(5, 1, false);
                break;
            }
            sprite.setRefPixelPosition(x, y);
            this.cursorSprite.sprite.setRefPixelPosition(x + this.cursorOffsetX, y + this.cursorOffsetY);
            if ((action & 0x4) != 0) {
                Screen.dragPosX += Screen.dragSpeedX;
                Screen.dragPosY += Screen.dragSpeedY;
            } else {
                Screen.dragPosX -= Screen.dragSpeedX;
                Screen.dragPosY -= Screen.dragSpeedY;
            }
            // Keeps only the fractional part for the next frame.
            Screen.dragPosX = ((Screen.dragPosX >= 0) ? (Screen.dragPosX & 0x3FF) : (Screen.dragPosX % 1024));
            Screen.dragPosY = ((Screen.dragPosY >= 0) ? (Screen.dragPosY & 0x3FF) : (Screen.dragPosY % 1024));
            if (this.unitType == 4) {
                this.overlaySprite.sprite.setRefPixelPosition(unit[2] + 5, unit[3] + 8);
            } else if (this.animDelay-- <= 0) {
                this.animDelay = SplashScreen.unitStats[this.unitType][5];
                final byte[] frames = SplashScreen.unitFrames[this.unitType];
                if ((action & 0x4) != 0) {
                    if (++this.animIndex == frames.length) {
                        this.animIndex = 0;
                    }
                } else if (this.animIndex-- == 0) {
                    this.animIndex = (byte) (frames.length - 1);
                }
                sprite.setFrame(frames[this.animIndex]);
            }
            // Driving hides the bar and turn marker and sets the moved flag.
            unit[9] &= ~0x5;
            unit[9] |= 0x80;
        } else if ((action & 0x10) != 0) {
            // On the first frame of aiming, switches to step 1 and sets chargeValue to
            // unitStats[type][8] × 16.
            if (Screen.globalCounter == 0) {
                Screen.globalCounter = 1;
                if ((this.chargeValue = SplashScreen.unitStats[this.unitType][8]) > 0) {
                    this.chargeValue *= 16;
                }
                final short x = unit[2];
                final short y = unit[3];
                Screen.startDrag(x, y, x + this.cursorOffsetX, y + this.cursorOffsetY,
                        this.unitType != 1 ? SplashScreen.unitStats[this.unitType][7] : 1);
                if (this.unitType == 1) {
                    // Type 1 aims chargeValue 5 × 16 + 8 = 88 speed-1 drag steps ahead. If that
                    // point leaves the view, the camera target shifts by the overshoot, limited so
                    // the unit stays visible, and scrolls there at 8.
                    this.chargeValue += SplashScreen.explosionSizes[0][0];
                    this.aimX = x + (this.chargeValue * Screen.dragSpeedX >> 10);
                    this.aimY = y + (this.chargeValue * Screen.dragSpeedY >> 10);
                    final int right = LayerList.cameraX + LayerList.clipWidth - 1;
                    int shiftX = this.aimX < LayerList.cameraX ? this.aimX - LayerList.cameraX : this.aimX > right ? this.aimX - right : 0;
                    final int bottom = LayerList.cameraY + LayerList.clipHeight - 1;
                    int shiftY = this.aimY < LayerList.cameraY ? this.aimY - LayerList.cameraY : this.aimY > bottom ? this.aimY - bottom : 0;
                    if (shiftX != 0 || shiftY != 0) {
                        final int shiftedX = x - shiftX;
                        if (shiftX < 0) {
                            final int limit = LayerList.cameraX + LayerList.clipWidth;
                            if (shiftedX >= limit) {
                                shiftX += shiftedX - limit + 1;
                            }
                        } else if (shiftedX < LayerList.cameraX) {
                            shiftX -= LayerList.cameraX - shiftedX;
                        }
                        final int shiftedY = y - shiftY;
                        if (shiftY < 0) {
                            final int limit = LayerList.cameraY + LayerList.clipHeight;
                            if (shiftedY >= limit) {
                                shiftY += shiftedY - limit + 1;
                            }
                        } else if (shiftedY < LayerList.cameraY) {
                            shiftY -= LayerList.cameraY - shiftedY;
                        }
                        this.targetX += shiftX;
                        this.targetY += shiftY;
                        this.scrollSpeed = 8;
                        this.scrolling = true;
                        this.clampCamera();
                    }
                    this.chargeValue = 0;
                } else {
                    final int totalWidth = this.world.totalWidth;
                    final int totalHeight = this.world.totalHeight;
                    // Other types launch a projectile from just outside the sprite. The frames
                    // needed to cover half the sprite plus a quarter of the projectile along the
                    // major axis set its start offset.
                    this.projectileRange = (totalWidth > totalHeight ? totalWidth : totalHeight) / 4;
                    int frames;
                    if (Screen.dragAxis == 0) {
                        frames = ((sprite.getWidth() >> 1) + (this.projectileImage.getWidth() >> 2)) / (Screen.dragSpeedX >> 10);
                    } else {
                        frames = ((sprite.getHeight() >> 1) + (this.projectileImage.getHeight() >> 2)) / (Screen.dragSpeedY >> 10);
                    }
                    if (frames < 0) {
                        frames *= -1;
                    }
                    final int startX = x + (Screen.dragPosX = Screen.dragSpeedX * frames / 1024);
                    Screen.dragPosX %= 1024;
                    final int startY = y + (Screen.dragPosY = Screen.dragSpeedY * frames / 1024);
                    Screen.dragPosY %= 1024;
                    final int freeMarker = this.findFreeMarker();
                    this.projectileSprite = this.markers[freeMarker].sprite;
                    this.setMarkerTimer(freeMarker, 0, -1);
                    final int width = this.projectileImage.getWidth();
                    final int height = this.projectileImage.getHeight();
                    this.projectileSprite.setImage(this.projectileImage, width, height);
                    this.projectileSprite.setFrame(0);
                    this.projectileSprite.defineReferencePixel(width >> 1, height >> 1);
                    this.projectileSprite.setVisible(true);
                    this.projectileSprite.setRefPixelPosition(startX, startY);
                    // The velocity is 32 (x) or 40 (y) rounded down to a multiple of the
                    // whole-pixel step, with the sign opposite to travel. A step of 3 to the right
                    // gives −30, which clampCamera uses as the lead.
                    this.velocityX = 0;
                    final int stepX;
                    if ((stepX = Screen.dragSpeedX >> 10) != 0) {
                        this.velocityX = 32 / stepX * stepX;
                        if (Screen.dragSpeedX > 0) {
                            this.velocityX *= -1;
                        }
                    }
                    this.velocityY = 0;
                    final int stepY;
                    if ((stepY = Screen.dragSpeedY >> 10) != 0) {
                        this.velocityY = 40 / stepY * stepY;
                        if (Screen.dragSpeedY > 0) {
                            this.velocityY *= -1;
                        }
                    }
                }
            }
            // Type 1 only builds charge while the key is held, 2 per frame.
            if (this.unitType == 1) {
                this.chargeValue += SplashScreen.unitStats[1][7];
                return;
            }
            // Once the range runs out, the camera stops following.
            if (this.projectileRange == 0) {
                followCamera = 0;
            }
            // Flight moves the projectile whole pixels and spends range and chargeValue by the
            // larger axis step. It stops at the map edge or when chargeValue reaches 0; −1 never
            // does.
            if (Screen.dragSpeedX != 0 || Screen.dragSpeedY != 0) {
                final int moveX = (Screen.dragPosX + Screen.dragSpeedX) / 1024;
                final int moveY = (Screen.dragPosY + Screen.dragSpeedY) / 1024;
                final int absX = moveX >= 0 ? moveX : -moveX;
                final int absY = moveY >= 0 ? moveY : -moveY;
                final int travel = absX > absY ? absX : absY;
                if (this.projectileRange > 0 && (this.projectileRange -= travel) < 0) {
                    this.projectileRange = 0;
                }
                if (this.chargeValue > 0 && (this.chargeValue -= travel) < 0) {
                    this.chargeValue = 0;
                }
                int projectileX = moveX + this.projectileSprite.getRefPixelX();
                int projectileY = moveY + this.projectileSprite.getRefPixelY();
                boolean atEdge = false;
                if (projectileX < 0) {
                    projectileX = 0;
                    atEdge = true;
                } else if (projectileX >= this.world.totalWidth) {
                    projectileX = this.world.totalWidth - 1;
                    atEdge = true;
                }
                if (projectileY < 0) {
                    projectileY = 0;
                    atEdge = true;
                } else if (projectileY >= this.world.totalHeight) {
                    projectileY = this.world.totalHeight - 1;
                    atEdge = true;
                }
                if (!atEdge && this.chargeValue != 0) {
                    Screen.dragPosX = (Screen.dragPosX + Screen.dragSpeedX) % 1024;
                    Screen.dragPosY = (Screen.dragPosY + Screen.dragSpeedY) % 1024;
                } else {
                    Screen.dragSpeedY = 0;
                    Screen.dragSpeedX = 0;
                }
                this.projectileSprite.setRefPixelPosition(projectileX, projectileY);
            }
        } else if ((action & 0x20) != 0) {
            // On firing, type 1's charge becomes 8 × clamp(charge / 8, 3, 7), from 24 to 56. The
            // unit's row is saved and resolution starts.
            Screen.playSound(SplashScreen.shotSounds[this.unitType], 1, false);
            if (this.unitType == 1) {
                int chargeSteps = this.chargeValue / 8;
                if (chargeSteps < 3) {
                    chargeSteps = 3;
                } else if (chargeSteps > 7) {
                    chargeSteps = 7;
                }
                this.chargeValue = (short) (chargeSteps * 8);
            }
            Screen.globalState = 1;
            Screen.globalCounter = 0;
            this.saveState(true);
            return;
        }
        if (followCamera != 0) {
            this.clampCamera();
        }
    }

    /**
     * Copies units into saveData at 20 + (side × 10 + index) × 8. With activeOnly false it writes all 20
     * units plus the side and active indexes; with activeOnly true it writes only the active unit and
     * returns after the first write.
     */
    private void saveState(final boolean activeOnly) {
        int side;
        if (!activeOnly) {
            for (int i = 0; i < 2; i++) {
                SplashScreen.saveData[13 + i] = this.stateCounts[i][2];
            }
            SplashScreen.saveData[4] = this.currentSide;
            side = 0;
        } else {
            side = this.currentSide;
        }
        for (; side < 2; ++side) {
            for (int index = activeOnly ? this.currentIndex : 0; index < 10; ++index) {
                final int offset = 20 + (side * 10 + index) * 8;
                final short[] unit = this.units[side][index];
                SplashScreen.saveData[offset + 0] = (byte) unit[0];
                SplashScreen.saveData[offset + 1] = (byte) unit[1];
                writeShort(unit[2], offset + 2);
                writeShort(unit[3], offset + 4);
                writeShort(unit[4], offset + 6);
                if (activeOnly) {
                    return;
                }
            }
        }
    }

    /**
     * Writes the game to saveData if a level is loaded and has not been saved since. From a menu
     * it restores the paused mode, and a pending hand-over (mode 4) is rolled back to the end of
     * the previous turn. Computer turns also save their remaining path.
     */
    public final void saveGame() {
        if ((Screen.settings[8] & 0x4) == 0) {
            return;
        }
        if (Screen.globalState == 3) {
            Screen.globalCounter = this.savedState & 0xFFFF;
            if ((Screen.globalState = this.savedState >> 16) == 4) {
                Screen.globalState = 0;
                Screen.globalCounter = 2;
                this.stateCounts[this.currentSide = (byte) (this.currentSide + 1 & 0x1)][2] = this.savedIndex;
            }
        }
        SplashScreen.savedPath = null;
        SplashScreen.saveData[2] = Screen.settings[6];
        SplashScreen.saveData[3] = Screen.settings[7];
        SplashScreen.saveData[6] = this.hudStage;
        if ((SplashScreen.saveData[0] = Screen.settings[4]) == 0) {
            SplashScreen.saveData[1] = Screen.settings[5];
            SplashScreen.saveData[7] = 0;
            // A computer unit mid-path keeps the points still ahead of it, including the one it is
            // driving to (pathLength + 2, capped at the array size).
            if (this.stateCounts[this.currentSide][1] != 0 && (Screen.globalState != 0 || Screen.globalCounter != 2)) {
                if (this.pathLength >= 0) {
                    int savedPathLen = this.pathLength + 2;
                    if (savedPathLen > this.pathPoints.length) {
                        savedPathLen = this.pathPoints.length;
                    }
                    SplashScreen.saveData[7] = (byte) savedPathLen;
                    SplashScreen.savedPath = new short[savedPathLen];
                    System.arraycopy(this.pathPoints, 0, SplashScreen.savedPath, 0, savedPathLen);
                }
                writeShort(this.endX, 15);
                writeShort(this.endY, 17);
            }
        }
        // Phase 0 is the overview, 1 play, 2 turn ending, and 3 resolution with the aim point and
        // type 1 charge.
        if (Screen.globalState == 2) {
            SplashScreen.saveData[5] = 0;
        } else if (Screen.globalState == 0) {
            SplashScreen.saveData[5] = (byte) ((Screen.globalCounter != 2) ? 1 : 2);
            this.saveState(false);
        } else {
            SplashScreen.saveData[5] = 3;
            writeShort((short) this.aimX, 15);
            writeShort((short) this.aimY, 17);
            if (this.unitType == 1) {
                SplashScreen.saveData[19] = (byte) this.chargeValue;
            }
        }
        SplashScreen.saveData[12] = 0;
        for (int i = 0; i < this.pickupBoxes.length; ++i) {
            if (this.pickupBoxes[i][4] != 0) {
                SplashScreen.saveData[12] |= (byte) (1 << i);
            }
        }
        // Marks a save present (bit 0x1) and blocks further saves until the next load sets 0x4.
        Screen.settings[8] |= 0x1;
        Screen.settings[8] &= ~0x4;
    }

    /**
     * Big-endian: high byte first.
     */
    private static void writeShort(final short value, final int offset) {
        SplashScreen.saveData[offset] = (byte) (value >> 8);
        SplashScreen.saveData[offset + 1] = (byte) (value & 0xFF);
    }

    /**
     * Masks both bytes before joining them, so the low byte's sign does not spread.
     */
    private static short readShort(final int offset) {
        return (short) ((SplashScreen.saveData[offset] & 0xFF) << 8 | (SplashScreen.saveData[offset + 1] & 0xFF));
    }

    /**
     * Resolution frames after a shot. Step 0 sets up the volley and the camera, and step 1 waits
     * for the scroll and aims it. Every frame then launches and advances shots (or type 3's images
     * and bombs), runs hit and death animations and explosion patterns, and calls endTurn once
     * everything has finished.
     */
    private void updateResolution() {
        if (Screen.globalCounter == 0) {
            this.pendingCount = 0;
            this.spawnDelay = 0;
            this.sequenceState = 1;
            this.remainingShots = SplashScreen.unitStats[this.unitType][12];
            for (int slot = 6; slot-- != 0;) {
                this.shots[slot][0] = 0;
            }
            // Types other than 1 first show the shooter (type 3 the aim point) before scrolling to
            // the target; type 1 starts firing at once.
            if (this.unitType != 1) {
                this.targetX = ((this.unitType != 3) ? this.currentUnit[2] : this.aimX);
                this.targetY = ((this.unitType != 3) ? this.currentUnit[3] : this.aimY);
                this.clampCamera();
                Screen.globalCounter = 1;
                return;
            }
            this.sweepIndex = 0;
            this.sweepDir = 1;
            Screen.globalCounter = 2;
        } else if (Screen.globalCounter == 1) {
            if (this.scrolling) {
                return;
            }
            if (this.unitType != 3) {
                this.clampCamera();
            } else {
                // Type 3: three images enter from beyond the right edge, one per slot, and
                // pendingCount tracks them.
                for (int slot = 0; slot < 3; ++slot) {
                    this.statusValues[slot] = (short) (LayerList.clipWidth + SplashScreen.statusData[slot * 4 + 1]);
                }
                this.pendingCount = this.remainingShots;
            }
            Screen.globalCounter = 2;
        }
        if (this.unitType != 3) {
            // A new shot goes out when the delay is over, shots remain and a slot is free.
            if (this.spawnDelay != 0) {
                --this.spawnDelay;
            } else if (this.spawnDelay == 0 && this.remainingShots != 0 && this.pendingCount != 6) {
                this.fireShot();
            }
            int remaining = this.pendingCount;
            for (int slot = 6; slot-- != 0 && remaining != 0;) {
                if (this.shots[slot][0] != 0) {
                    remaining--;
                    final short[] shot = this.shots[slot];
                    // Each shot closes unitStats[type][9] pixels per frame. On arrival, style 0
                    // shots blast the aim point; types 0 and 2 add a single explosion, and type 4
                    // its spin pattern once. Style 1 shots hurt only the unit recorded in the high
                    // byte, with type 1's damage, and spawn a small effect where they end.
                    if ((shot[0] -= SplashScreen.unitStats[this.unitType][9]) <= 0) {
                        shot[0] = 0;
                        --this.pendingCount;
                        if ((shot[5] & 0xFF) != 0x1) {
                            this.damageArea(this.aimX, this.aimY, SplashScreen.unitStats[this.unitType][11]);
                            if (this.unitType != 0 && this.unitType != 2) {
                                if (this.unitType == 4 && this.sequenceState != 0) {
                                    this.sequenceState = 0;
                                    this.activePattern = SplashScreen.patternSpin;
                                    this.startPattern(this.aimX, this.aimY);
                                }
                                continue;
                            }
                            this.activePattern = SplashScreen.patternSingle;
                            this.startPattern(this.aimX, this.aimY);
                            continue;
                        }
                        int hitId;
                        if ((hitId = shot[5] >> 8) != 0) {
                            hitId--;
                            this.damageUnit(hitId / 10, hitId % 10, SplashScreen.unitStats[1][10]);
                        }
                        this.spawnEffect(shot[1], shot[2], 2);
                    }
                }
            }
        } else {
            if (this.pendingCount != 0) {
                for (int slot = 3; slot-- != 0;) {
                    if (this.statusValues[slot] != -32768) {
                        final int base = 4 * slot;
                        // Images slide left by their speed, and a slot is freed once its image is
                        // fully past the left edge. When one crosses the aim point in world x,
                        // bombing begins.
                        final int rightEdge = (this.statusValues[slot] -= SplashScreen.statusData[base + 3])
                                + this.statusImages[SplashScreen.statusData[base + 0]].getWidth();
                        if (rightEdge < 0) {
                            this.statusValues[slot] = -32768;
                            --this.pendingCount;
                            continue;
                        }
                        if (this.sequenceState != 0 && rightEdge + LayerList.cameraX <= this.aimX) {
                            this.sequenceState = 0;
                        }
                    }
                }
            }
            // One bomb drops per finished pattern, 12 pixels apart: with three bombs they land at
            // aimX − 12, aimX and aimX + 12.
            if (this.sequenceState == 0 && this.remainingShots != 0 && this.activePattern == null) {
                --this.remainingShots;
                final int bombX = this.aimX + ((SplashScreen.unitStats[3][12] - 1) * 12 >> 1) - this.remainingShots * 12;
                final int bombY = this.aimY;
                this.damageArea(bombX, bombY, SplashScreen.unitStats[3][11]);
                this.activePattern = SplashScreen.patternCircle;
                this.startPattern(bombX, bombY);
            }
        }
        int animating = 0;
        for (int side = 2; side-- != 0;) {
            for (int index = 10; index-- != 0;) {
                final short[] unit = this.units[side][index];
                // Flags 0x78 cover the hit blink and the three death stages; counting them keeps
                // resolution open.
                if ((unit[9] & 0x78) == 0) {
                    continue;
                }
                ++animating;
                final short flags = unit[9];
                if ((flags & 0x18) != 0) {
                    this.unitSprites[side][index].setVisible((Screen.frameCounter & 0x1) == 0);
                }
                if ((flags & 0x8) != 0) {
                    // When the blink ends, a survivor becomes visible again. A dead unit starts
                    // its death only when no pattern or other death is running; otherwise it
                    // retries every frame with unit[10] held at 0.
                    if (unit[10]-- == 0) {
                        unit[10] = 0;
                        if (unit[1] != 0) {
                            unit[9] &= ~0x8;
                            this.unitSprites[side][index].setVisible(true);
                            continue;
                        }
                        if (this.activePattern == null && this.selectedUnit == -1) {
                            Screen.playSound(4, 1, false);
                            this.unitSprites[side][index].setVisible(true);
                            this.selectedUnit = (byte) (side * 10 + index);
                            unit[9] = 16;
                            unit[10] = 25;
                            this.activePattern = SplashScreen.patternWave;
                            this.startPattern(unit[2], unit[3]);
                            if (index == this.currentIndex && side == this.currentSide) {
                                this.cursorSprite.setVisible(false);
                            }
                            // The counts drop and that side's HUD redraws at the moment the death
                            // starts.
                            this.unitCounts[side][unit[0]]--;
                            this.stateCounts[side][0]--;
                            this.dirtyFlags = ((side == 0) ? (byte) 2 : (byte) 4);
                        }
                    }
                    continue;
                }
                if (flags == 16) {
                    // After 25 frames the position turns into screen coordinates and the sprite
                    // hides. Stage 32 shows effect frames 0 to 7 for 3 frames each; stage 64
                    // drifts image 8 right 2 pixels per frame until it leaves the view.
                    if (--unit[10] == 0) {
                        unit[10] = 2;
                        unit[4] = 0;
                        unit[2] -= LayerList.cameraX;
                        unit[3] -= LayerList.cameraY;
                        unit[9] = 32;
                        this.unitSprites[side][index].setVisible(false);
                    }
                    continue;
                }
                if (flags == 32) {
                    if (unit[10]-- == 0) {
                        unit[10] = 2;
                        if (++unit[4] == 8) {
                            unit[4] = 0;
                            unit[10] = 3;
                            unit[2] += SplashScreen.effectOffsets[16];
                            unit[3] += SplashScreen.effectOffsets[17];
                            unit[9] = 64;
                        }
                    }
                    continue;
                }
                if (flags == 64) {
                    if ((unit[2] += 2) < LayerList.clipWidth) {
                        if (unit[10]-- == 0) {
                            unit[10] = 3;
                            if (++unit[4] == 2) {
                                unit[4] = 0;
                            }
                        }
                        continue;
                    }
                    unit[9] = 0;
                    this.selectedUnit = -1;
                }
            }
        }
        this.advancePattern();
        // The turn ends only when no marker, blinking unit, shot, pending bomb or ring is left.
        if (this.updateMarkers() == 0 && animating == 0 && this.pendingCount == 0 && this.remainingShots == 0 && this.patternMode == 0) {
            this.endTurn();
        }
    }

    /**
     * Draws each live shot as style[1] dashes running back from its current head along its
     * direction. The first dash is white and each next one is 0x111111 darker per channel. Thicker
     * styles add lines offset by ±1 across the major axis held in Screen.dragAxis.
     */
    private void drawTrails(final Graphics graphics) {
        final int firstColor = 16777215;
        final int colorStep = -1118481;
        for (int slot = 6; slot-- != 0;) {
            if (this.shots[slot][0] != 0) {
                final short[] shot = this.shots[slot];
                final byte[] style = SplashScreen.lineStyles[shot[5] & 0xFF];
                final int headX = shot[1] - LayerList.cameraX;
                final int headY = shot[2] - LayerList.cameraY;
                final short dirX = shot[3];
                final short dirY = shot[4];
                final short distance = shot[0];
                int color = firstColor;
                final byte dashSpan = (byte) (style[0] - 1);
                for (byte dash = 0; dash < style[1]; ++dash) {
                    final int from = distance + dash + dash * dashSpan;
                    final int x1 = headX - dirX * from / 1024;
                    final int y1 = headY - dirY * from / 1024;
                    final int to = from + dashSpan;
                    final int x2 = headX - dirX * to / 1024;
                    final int y2 = headY - dirY * to / 1024;
                    graphics.setColor(color);
                    color += colorStep;
                    graphics.drawLine(x1, y1, x2, y2);
                    if (style[2] > 1) {
                        byte offsetX;
                        byte offsetY;
                        if (Screen.dragAxis != 0) {
                            offsetX = 1;
                            offsetY = 0;
                        } else {
                            offsetX = 0;
                            offsetY = 1;
                        }
                        for (int line = 1; line < style[2]; ++line) {
                            graphics.drawLine(x1 - offsetX, y1 - offsetY, x2 - offsetX, y2 - offsetY);
                            offsetX *= -1;
                            offsetY *= -1;
                        }
                    }
                }
            }
        }
    }

    /**
     * Launches one shot into a free slot toward aimX/aimY with a per-type spread, records its
     * distance and direction, may spawn a muzzle effect, and counts it in pendingCount. The caller
     * only fires while pendingCount is below 6, so the slot search always finds one.
     */
    private void fireShot() {
        int slot = 6;
        do {
            slot--;
        } while (slot >= 0 && this.shots[slot][0] != 0);
        final short[] shot = this.shots[slot];
        shot[5] = -1;
        int fromX = this.currentUnit[2];
        int fromY = this.currentUnit[3];
        Screen.startDrag(fromX, fromY, this.aimX, this.aimY, 1);
        int startOffset = slot;
        int showEffect = 1;
        if (this.unitType == 1) {
            shot[5] = 1;
            // Type 1 fans its shots across lanes 8 pixels apart, centred on the aim line. With
            // charge 40 the offset runs from −16 to +16 as sweepIndex bounces between 0 and 4.
            Screen.stepDrag(this.aimX, this.aimY, -(this.chargeValue - 8 >> 1) + this.sweepIndex * 8);
            this.sweepIndex += this.sweepDir;
            if (this.sweepDir > 0) {
                if (this.sweepIndex == this.chargeValue / 8 - 1) {
                    this.sweepDir = -1;
                }
            } else if (this.sweepIndex == 0) {
                this.sweepDir = 1;
            }
            int hitX = Screen.pointXY[0];
            int hitY = Screen.pointXY[1];
            Screen.startDrag(fromX, fromY, hitX, hitY, 8);
            Screen.pointXY[0] = fromX;
            Screen.pointXY[1] = fromY;
            int x = fromX;
            int y = fromY;
            // walk along the line until the map edge or a wall is reached
            while (true) {
                if (x <= 0 || x >= this.world.totalWidth - 1 || y <= 0 || y >= this.world.totalHeight - 1) {
                    hitX = x;
                    hitY = y;
                    break;
                }
                final int cellX = x / 8;
                if ((this.collisionMap[(cellX >> 3) + y / 8 * this.mapRowBytes] & 128 >> (cellX & 0x7)) != 0) {
                    hitX = x;
                    hitY = y;
                    break;
                }
                // Each walk step moves along the major axis and carries the 1/1024 fraction on the
                // other, also stopping at the lane's end point.
                if (Screen.dragAxis == 0) {
                    x += Screen.dragSpeedX + Screen.dragPosX >> 10;
                    if ((Screen.dragSpeedX <= 0 || x < hitX) && (Screen.dragSpeedX >= 0 || x > hitX)) {
                        final int advanceY = Screen.dragSpeedY + Screen.dragPosY;
                        y += ((advanceY >= 0) ? (advanceY >> 10) : (advanceY / 1024));
                        Screen.dragPosY += Screen.dragSpeedY;
                        Screen.dragPosY = ((Screen.dragPosY >= 0) ? (Screen.dragPosY & 0x3FF) : (Screen.dragPosY % 1024));
                        continue;
                    }
                } else {
                    y += Screen.dragSpeedY + Screen.dragPosY >> 10;
                    if ((Screen.dragSpeedY <= 0 || y < hitY) && (Screen.dragSpeedY >= 0 || y > hitY)) {
                        final int advanceX = Screen.dragSpeedX + Screen.dragPosX;
                        x += ((advanceX >= 0) ? (advanceX >> 10) : (advanceX / 1024));
                        Screen.dragPosX += Screen.dragSpeedX;
                        Screen.dragPosX = ((Screen.dragPosX >= 0) ? (Screen.dragPosX & 0x3FF) : (Screen.dragPosX % 1024));
                        continue;
                    }
                }
                break;
            }
            fromX = Screen.pointXY[0];
            fromY = Screen.pointXY[1];
            shot[1] = (short) hitX;
            shot[2] = (short) hitY;
            // The line is cut at the first unit it crosses, the trail direction is reset at speed
            // 1, and only every other shot gets a muzzle effect.
            this.retargetShot(fromX, fromY, shot);
            Screen.startDrag(fromX, fromY, shot[1], shot[2], 1);
            startOffset = 10;
            showEffect = (this.remainingShots & 1) == 0 ? 1 : 0;
        } else {
            shot[5] = 0;
            // Type 0 scatters by 2 and type 4 alternates +5 and −5 around the aim, while type 2
            // hits it exactly. Type 4's first four shots (remainingShots 10 to 7, above 10 − 4)
            // are direct and stop at the first unit they cross.
            if (this.unitType == 0) {
                Screen.stepDrag(this.aimX, this.aimY, 2);
                shot[1] = (short) Screen.pointXY[0];
                shot[2] = (short) Screen.pointXY[1];
                startOffset = 10;
            } else if (this.unitType == 2) {
                shot[1] = (short) this.aimX;
                shot[2] = (short) this.aimY;
                startOffset = 10;
            } else if (this.unitType == 4) {
                Screen.stepDrag(this.aimX, this.aimY, ((this.remainingShots & 0x1) == 0) ? 5 : -5);
                shot[1] = (short) Screen.pointXY[0];
                shot[2] = (short) Screen.pointXY[1];
                startOffset = 10;
                if (this.remainingShots > SplashScreen.unitStats[4][12] - 4) {
                    shot[5] = 1;
                    this.retargetShot(fromX, fromY, shot);
                }
            }
        }
        // The stored distance is the major-axis gap less 10, at least 10, so the trail starts 10
        // pixels from the shooter: a target 90 pixels away gives 80.
        int distance = Math.abs((Screen.dragAxis == 0) ? (shot[1] - fromX) : (shot[2] - fromY)) - startOffset;
        if (distance < startOffset) {
            distance = startOffset;
        }
        shot[0] = (short) distance;
        shot[3] = (short) Screen.dragSpeedX;
        shot[4] = (short) Screen.dragSpeedY;
        if (showEffect != 0) {
            final short travel = shot[0];
            this.spawnEffect(shot[1] - (Screen.dragSpeedX * travel >> 10), shot[2] - (Screen.dragSpeedY * travel >> 10), 0);
        }
        // The delay only applies while shots remain.
        if (--this.remainingShots != 0) {
            this.spawnDelay = SplashScreen.unitStats[this.unitType][13];
        }
        ++this.pendingCount;
    }

    /**
     * Shortens the shot from (fromX, fromY) so it stops at the nearest other living unit it crosses along
     * the major axis, storing that unit's side × 10 + index + 1 in the high byte of shot[5]. The
     * crossing point is read from Screen.pointXY after Screen.clipLine.
     */
    private void retargetShot(final int fromX, final int fromY, final short[] shot) {
        int toX = shot[1];
        int toY = shot[2];
        for (int side = 2; side-- != 0;) {
            for (int index = 10; index-- != 0;) {
                final short[] unit;
                if ((unit = this.units[side][index])[1] != 0 && (index != this.currentIndex || side != this.currentSide)) {
                    Screen.clipRect[0] = unit[5];
                    Screen.clipRect[1] = unit[6];
                    Screen.clipRect[2] = unit[7];
                    Screen.clipRect[3] = unit[8];
                    if (Screen.clipLine(fromX, fromY, toX, toY) && (Screen.dragAxis == 0 && Math.abs(Screen.pointXY[0] - fromX) < Math.abs(toX - fromX)
                            || Screen.dragAxis != 0 && Math.abs(Screen.pointXY[1] - fromY) < Math.abs(toY - fromY))) {
                        toX = Screen.pointXY[0];
                        toY = Screen.pointXY[1];
                        shot[5] &= 0xFF;
                        shot[5] |= (short) (side * 10 + index + 1 << 8);
                    }
                }
            }
        }
        shot[1] = (short) toX;
        shot[2] = (short) toY;
    }

    /**
     * Starts activePattern at (x, y) with optional growing rings and a shake; entry 0 spawns on
     * the next advancePattern call.
     */
    private void startPattern(final int x, final int y) {
        this.velocityX = x;
        this.velocityY = y;
        if (this.activePattern[1] != 0) {
            this.patternMode = 1;
            this.patternProgress = 0;
            this.patternPhase = this.activePattern[2];
        }
        this.shake(this.activePattern[3], this.activePattern[4]);
        this.patternIndex = -1;
        this.patternDelay = 0;
    }

    /**
     * Rings grow 2 pixels a frame up to the type's blast radius, then hold for patternPhase
     * frames. Entries spawn when their delay runs out, and a delay of 0 spawns the next in the
     * same frame; patternSpin spreads its five bursts 12 frames apart.
     */
    private void advancePattern() {
        switch (this.patternMode) {
            case 1:
                if ((this.patternProgress += 2) >= SplashScreen.unitStats[this.unitType][11]) {
                    this.patternMode = 2;
                }
                break;
            case 2:
                if (--this.patternPhase == 0) {
                    this.patternMode = 0;
                }
                break;
            default:
                break;
        }
        if (this.activePattern == null) {
            return;
        }
        if (this.patternDelay != 0) {
            --this.patternDelay;
        }
        while (this.patternDelay == 0) {
            if (++this.patternIndex == this.activePattern[0]) {
                this.activePattern = null;
                return;
            }
            final int base = this.patternIndex * 4 + 5;
            this.spawnEffect(this.velocityX + this.activePattern[base + 1], this.velocityY + this.activePattern[base + 2], this.activePattern[base + 0]);
            this.patternDelay = this.activePattern[base + 3];
        }
    }

    /**
     * Shows an explosion of the given kind at a world point if it overlaps the view and a marker is free;
     * it plays its sequence once and hides.
     */
    private void spawnEffect(final int x, final int y, final int kind) {
        final byte[] effect = SplashScreen.explosionFrames[kind];
        final byte imageIndex = effect[0];
        final Image image = this.explosionImages[imageIndex];
        Screen.clipRect[0] = LayerList.cameraX;
        Screen.clipRect[1] = LayerList.cameraY;
        Screen.clipRect[2] = LayerList.clipWidth;
        Screen.clipRect[3] = LayerList.clipHeight;
        final int width = image.getWidth();
        final int height = image.getHeight();
        if (!Screen.rectIntersects(x - (width >> 1), y - (height >> 1), width, height)) {
            return;
        }
        final int freeMarker = this.findFreeMarker();
        if (freeMarker == -1) {
            return;
        }
        final Sprite sprite = this.markers[freeMarker].sprite;
        final byte frameWidth = SplashScreen.explosionSizes[imageIndex][0];
        final byte frameHeight = SplashScreen.explosionSizes[imageIndex][1];
        sprite.setImage(image, frameWidth, frameHeight);
        sprite.defineReferencePixel(frameWidth >> 1, frameHeight >> 1);
        sprite.setRefPixelPosition(x, y);
        final byte sequence = effect[1];
        sprite.setFrameSequence(SplashScreen.animSequences[sequence]);
        sprite.setVisible(true);
        this.setMarkerTimer(freeMarker, SplashScreen.animSteps[sequence], 1);
    }

    /**
     * On even frames, fills three circles around the pattern centre, each a third of the radius
     * smaller, until the radius is used up.
     */
    private void drawRings(final Graphics graphics) {
        if ((Screen.frameCounter & 0x1) != 0) {
            return;
        }
        int radius = this.patternMode == 1 ? this.patternProgress : SplashScreen.unitStats[this.unitType][11];
        final int step = SplashScreen.unitStats[this.unitType][11] / 3;
        for (int ring = 0; ring < 3; ++ring) {
            graphics.setColor(SplashScreen.ringColors[ring]);
            graphics.fillArc(this.velocityX - radius - LayerList.cameraX, this.velocityY - radius - LayerList.cameraY, radius << 1,
                    radius << 1, 0, 360);
            if ((radius -= step) <= 0) {
                return;
            }
        }
    }

    /**
     * Starts or renews a camera shake, restarting the step sequence only when no shake is running,
     * and vibrates for 1000 ms when settings[2] allows.
     */
    private void shake(final int frames, final int size) {
        if (this.shakeTicks == 0) {
            this.shakeIndex = 0;
        }
        if (Screen.settings[2] != 0) {
            GameView.app.iDisplay.vibrate(1000);
        }
        this.shakeTicks = (byte) frames;
        this.shakeAmount = (byte) size;
    }

    /**
     * Plans the computer unit's move: marks walls and units on a grid around it, scores the cells
     * from which enemies can be attacked, searches the reachable cells and stores the path and the target.
     */
    private void planComputerMove() {
        // Any exception is printed and planning starts again from the top.
        while (true) {
            try {
                final int mapWidth = this.levelInfo[0] * 16;
                final int mapHeight = this.levelInfo[1] * 16;
                final short type = this.currentUnit[0];
                // Types 1 and 4 shoot in a straight line, so their attack cells must reach the
                // target over free cells.
                final int direct = type != 1 && type != 4 ? 0 : 1;
                final byte[] stats = SplashScreen.unitStats[type];
                final short[][] table = SplashScreen.levelTable[Screen.settings[5]];
                final short[] params = table[type];
                // One grid cell is params[1] × the unit's drive speed in pixels: type 0 on
                // difficulty 2 uses 2 × 2 = 4. Ranges then become cells: min (30 + 3) / 4 = 8,
                // best from (50 + 2) / 4 = 13 to (70 + 2) / 4 = 18, max 180 / 4 = 45.
                final int cellSize = params[1] * stats[2];
                final int halfCell = cellSize >> 1;
                final int minRange = (params[2] + cellSize - 1) / cellSize;
                final int maxRange = params[5] / cellSize;
                final int fullFrom = (params[3] + halfCell) / cellSize;
                final int fullTo = (params[4] + halfCell) / cellSize;
                // Outside the best band, the score loses the distance in cells × num / den, so 27
                // cells past the band at 1/5 costs 5.
                final short riseNum = params[6];
                final short riseDen = params[7];
                final short fallNum = params[8];
                final short fallDen = params[9];
                final short unitX = this.currentUnit[2];
                final short unitY = this.currentUnit[3];
                final byte[] box = SplashScreen.hitboxTable[type][0];
                // margin is how far the hit box reaches from the reference pixel in any direction,
                // and obstacles are widened by it; type 0's box {−4, −4, 10, 10} gives 5.
                final int margin = Math.max(Math.max(-box[0], -box[1]), Math.max(box[0] + box[2] - 1, box[1] + box[3] - 1));
                final short facing = this.currentUnit[4];
                // The facing is folded into one of the eight neighbour directions, and
                // searchDepth, the cost at which the search stops, loses the rounding remainder.
                final int angle = ((facing >> 8) * 10 + (facing & 0xFF)) << 1;
                int direction = (angle + 5) / 10;
                if (direction > 7) {
                    direction = 0;
                }
                int searchDepth = 192 - Math.abs(angle - direction * 10);
                // A forward step costs params[1] and a 45-degree turn unitStats[type][4] × 5.
                // Common factors 2, 3 and 5 are divided out of both and the depth, so 4 and 10
                // become 2 and 5 with depth 96.
                int moveWeight = params[1];
                int turnWeight = stats[4] * 5;
                while ((moveWeight & 1) == 0 && (turnWeight & 1) == 0) {
                    moveWeight >>= 1;
                    turnWeight >>= 1;
                    searchDepth >>= 1;
                }
                while (moveWeight % 3 == 0 && turnWeight % 3 == 0) {
                    moveWeight /= 3;
                    turnWeight /= 3;
                    searchDepth /= 3;
                }
                while (moveWeight % 5 == 0 && turnWeight % 5 == 0) {
                    moveWeight /= 5;
                    turnWeight /= 5;
                    searchDepth /= 5;
                }
                // The grid is centred on the unit at (left, top) and spans every cell where its
                // box still fits on the map, plus a border ring: x 100, margin 5 and cell 8 give
                // left = 1 + 95 / 8 = 12.
                final int left = 1 + (unitX - margin) / cellSize;
                final int top = 1 + (unitY - margin) / cellSize;
                final int right = 1 + (mapWidth - unitX - margin - 1) / cellSize;
                final int bottom = 1 + (mapHeight - unitY - margin - 1) / cellSize;
                final int gridWidth = left + right + 1;
                final int gridHeight = top + bottom + 1;
                // Cell values: 0 free, −1 attack candidate, −2 border, −3 wall, −4 and below a
                // unit; positive bits record how the search reached the cell.
                final short[] grid = new short[gridWidth * gridHeight];
                // Neighbour offsets for directions 0 to 7, starting one row up and going
                // clockwise.
                final int[] neighbours = { -gridWidth, 1 - gridWidth, 1, 1 + gridWidth, gridWidth, -1 + gridWidth, -1, -1 - gridWidth };
                // Adding cellSize << 16 before dividing and subtracting 65536 afterwards turns
                // Java's truncation into a floor: −3 with cell 8 gives (−3 + 524288) / 8 − 65536 =
                // −1. On the high side the sign flips, and the same trick gives a ceiling.
                final int bias = cellSize << 16;
                final int lowBias = bias - margin;
                final int centerBias = bias + (cellSize >> 1);
                final int length = this.collisionMap.length;
                final byte rowBytes = this.mapRowBytes;
                // Each set wall bit marks the outline of the cell block the unit's box would touch
                // as −3. Interior cells can stay free because the search moves one cell at a time
                // and cannot cross the outline. Type 4 ignores walls, as in updateUnit.
                if (type != 4) {
                    int column = 0;
                    int rowY = -unitY;
                    for (int i = 0; i < length; i++) {
                        short bits;
                        if ((bits = this.collisionMap[i]) != 0) {
                            int cellX = (column << 3) * 8 - unitX;
                            int bit = 0;
                            while (bit < 8) {
                                if ((bits & 0x80) != 0) {
                                    final int minX = Math.max((cellX + lowBias) / cellSize - 65536 + left, 1);
                                    final int minY = Math.max((rowY + lowBias) / cellSize - 65536 + top, 1);
                                    final int maxX = Math.min((cellX + 8 - 1 - lowBias) / cellSize + 65536 + left, gridWidth - 2);
                                    final int maxY = Math.min((rowY + 8 - 1 - lowBias) / cellSize + 65536 + top, gridHeight - 2);
                                    if (maxX >= minX && maxY >= minY) {
                                        int topCell = minX + minY * gridWidth;
                                        int bottomCell = minX + maxY * gridWidth;
                                        final int topEnd = maxX + minY * gridWidth;
                                        while (topCell <= topEnd) {
                                            grid[topCell] = -3;
                                            grid[bottomCell] = -3;
                                            topCell++;
                                            bottomCell++;
                                        }
                                        int leftCell = minX + minY * gridWidth + gridWidth;
                                        int rightCell = maxX + minY * gridWidth + gridWidth;
                                        final int leftEnd = minX + maxY * gridWidth;
                                        while (leftCell < leftEnd) {
                                            grid[leftCell] = -3;
                                            grid[rightCell] = -3;
                                            leftCell += gridWidth;
                                            rightCell += gridWidth;
                                        }
                                    }
                                }
                                cellX += 8;
                                bit++;
                                bits <<= 1;
                            }
                        }
                        if (++column == rowBytes) {
                            column = 0;
                            rowY += 8;
                        }
                    }
                }
                // Other living units fill their widened rectangles with −4 − (side × 10 + index).
                for (int side = 0; side < 2; side++) {
                    final short[][] sideUnits = this.units[side];
                    for (int index = 0; index < sideUnits.length; index++) {
                        final short[] other;
                        if ((index != this.currentIndex || side != this.currentSide) && (other = sideUnits[index])[1] > 0) {
                            final int relX = other[5] - unitX;
                            final int relY = other[6] - unitY;
                            final short width = other[7];
                            final short height = other[8];
                            final int minX = Math.max((relX + lowBias) / cellSize - 65536 + left, 1);
                            final int minY = Math.max((relY + lowBias) / cellSize - 65536 + top, 1);
                            final int maxX = Math.min((relX + width - 1 - lowBias) / cellSize + 65536 + left, gridWidth - 2);
                            final int maxY = Math.min((relY + height - 1 - lowBias) / cellSize + 65536 + top, gridHeight - 2);
                            if (maxX >= minX && maxY >= minY) {
                                final short mark = (short) (-4 - index - side * 10);
                                final int lastRow = minX + maxY * gridWidth;
                                for (int row = minX + minY * gridWidth; row <= lastRow; row += gridWidth) {
                                    final int rowEnd = row - minX + maxX;
                                    for (int cell = row; cell <= rowEnd; cell++) {
                                        grid[cell] = mark;
                                    }
                                }
                            }
                        }
                    }
                }
                // The outer ring becomes −2, which stops every scan and search, and the unit's own
                // cell is forced free.
                for (int topCell = 0, bottomCell = (gridHeight - 1) * gridWidth; topCell < gridWidth; topCell++, bottomCell++) {
                    grid[topCell] = -2;
                    grid[bottomCell] = -2;
                }
                for (int leftCell = gridWidth, rightCell = (gridWidth << 1) - 1, row = 2; row < gridHeight; row++, leftCell += gridWidth, rightCell += gridWidth) {
                    grid[leftCell] = -2;
                    grid[rightCell] = -2;
                }
                grid[left + top * gridWidth] = 0;
                // Targets are enemy units whose centre cell lies inside the border, valued from
                // levelTable by the target's type.
                final short[] targetCells = new short[10];
                final short[] targetIds = new short[10];
                final short[] targetValues = new short[10];
                short[] candCells = new short[256];
                short[] candOrigins = new short[256];
                short[] candValues = new short[256];
                int candCount = 0;
                int targetCount = 0;
                for (int side = 0; side < 2; side++) {
                    if (side != this.currentSide) {
                        final short[][] sideUnits = this.units[side];
                        for (int index = 0; index < sideUnits.length; index++) {
                            final short[] other;
                            if ((other = sideUnits[index])[1] > 0) {
                                final short value = table[other[0]][0];
                                final int cellX = (other[2] - unitX + centerBias) / cellSize - 65536 + left;
                                final int cellY = (other[3] - unitY + centerBias) / cellSize - 65536 + top;
                                if (cellX > 0 && cellY > 0 && cellX < gridWidth - 1 && cellY < gridHeight - 1) {
                                    targetCells[targetCount] = (short) (cellX + cellY * gridWidth);
                                    targetIds[targetCount] = (short) (index + side * 10);
                                    targetValues[targetCount++] = value;
                                }
                            }
                        }
                    }
                }
                Screen.quickSort(targetValues, targetCells, targetIds, 0, targetCount);
                // mark the cells from which each target can be attacked, best targets last
                for (int t = targetCount - 1; t >= 0; t--) {
                    final short value = targetValues[t];
                    final int targetCell = targetCells[t] & 0xFFFF;
                    final int targetSide = targetIds[t] / 10;
                    final int targetIndex = targetIds[t] % 10;
                    final int oldCount = candCount;
                    final short[] target = this.units[targetSide][targetIndex];
                    final int relX = target[5] - unitX;
                    final int relY = target[6] - unitY;
                    final short width = target[7];
                    final short height = target[8];
                    // The target's widened rectangle plus one cell; from its centre cell, reach
                    // counts the cells to that edge in each of the eight directions.
                    final int minX = Math.max((relX + lowBias) / cellSize - 65536 + left - 1, 0);
                    final int minY = Math.max((relY + lowBias) / cellSize - 65536 + top - 1, 0);
                    final int maxX = Math.min((relX + width - 1 - lowBias) / cellSize + 65536 + left + 1, gridWidth - 1);
                    final int maxY = Math.min((relY + height - 1 - lowBias) / cellSize + 65536 + top + 1, gridHeight - 1);
                    for (int dir = 0; dir < 8; dir++) {
                        int cell = targetCell;
                        final int delta = neighbours[dir];
                        final int column = targetCell % gridWidth;
                        final int row = targetCell / gridWidth;
                        int reach;
                        switch (dir) {
                            case 1:
                                reach = Math.max(maxX - column, row - minY);
                                break;
                            case 2:
                                reach = maxX - column;
                                break;
                            case 3:
                                reach = Math.max(maxX - column, maxY - row);
                                break;
                            case 4:
                                reach = maxY - row;
                                break;
                            case 5:
                                reach = Math.max(column - minX, maxY - row);
                                break;
                            case 6:
                                reach = column - minX;
                                break;
                            case 7:
                                reach = Math.max(column - minX, row - minY);
                                break;
                            default:
                                reach = row - minY;
                                break;
                        }
                        // The scan first leaves the target's footprint, then moves outward. Below
                        // minRange, direct shooters stop at the first blocked cell; from minRange
                        // to maxRange, each usable cell gets a score.
                        int steps = 0;
                        while (grid[cell] != -2) {
                            cell += delta;
                            if (++steps >= reach) {
                                while (true) {
                                    if (grid[cell] == -2) {
                                        break;
                                    }
                                    if (reach >= minRange) {
                                        for (; reach <= maxRange && grid[cell] != -2
                                                && (direct == 0 || grid[cell] == 0 || grid[cell] == -1); reach++, cell += delta) {
                                            // The score is the target value inside the best band
                                            // and loses num / den per cell outside it.
                                            final short score = (short) (reach <= fullTo
                                                    ? reach >= fullFrom ? value : value - (fullFrom - reach) * riseNum / riseDen
                                                    : value - (reach - fullTo) * fallNum / fallDen);
                                            int slot = candCount;
                                            // A cell already claimed by an earlier target (−1) is
                                            // found by binary search among the first oldCount
                                            // entries, which were sorted by cell after that
                                            // target, and is kept only if this score is higher. A
                                            // new free cell is appended, doubling the three arrays
                                            // when full.
                                            if (grid[cell] == -1) {
                                                slot = Screen.binarySearchRange(candCells, 0, oldCount, (short) cell);
                                                if (candValues[slot] >= score) {
                                                    continue;
                                                }
                                            } else {
                                                if (grid[cell] != 0) {
                                                    continue;
                                                }
                                                candCount++;
                                                if (candCount == candCells.length) {
                                                    final short[] grownCells = new short[candCount << 1];
                                                    System.arraycopy(candCells, 0, grownCells, 0, candCount);
                                                    candCells = grownCells;
                                                    final short[] grownOrigins = new short[candCount << 1];
                                                    System.arraycopy(candOrigins, 0, grownOrigins, 0, candCount);
                                                    candOrigins = grownOrigins;
                                                    final short[] grownValues = new short[candCount << 1];
                                                    System.arraycopy(candValues, 0, grownValues, 0, candCount);
                                                    candValues = grownValues;
                                                }
                                            }
                                            grid[cell] = -1;
                                            candCells[slot] = (short) cell;
                                            candOrigins[slot] = (short) targetCell;
                                            candValues[slot] = score;
                                        }
                                        break;
                                    }
                                    if (direct != 0 && grid[cell] != 0 && grid[cell] != -1) {
                                        break;
                                    }
                                    reach++;
                                    cell += delta;
                                }
                                break;
                            }
                        }
                    }
                    // Sorting by cell after each target keeps Screen.binarySearchRange valid for
                    // the next one.
                    Screen.quickSort(candCells, candOrigins, candValues, 0, candCount);
                }
                // Candidates the search reaches are copied to the tail from candEnd downward, so
                // candEnd below the array length means at least one was reached.
                int candEnd = candCells.length;
                for (int topCell = 0, bottomCell = (gridHeight - 1) * gridWidth; topCell < gridWidth; topCell++, bottomCell++) {
                    grid[topCell] = -2;
                    grid[bottomCell] = -2;
                }
                for (int leftCell = gridWidth, rightCell = (gridWidth << 1) - 1, row = 2; row < gridHeight; row++, leftCell += gridWidth, rightCell += gridWidth) {
                    grid[leftCell] = -2;
                    grid[rightCell] = -2;
                }
                // search by cost: moving forward and turning are queued separately
                int[] openQueue = new int[1024];
                // Queue entries are cell | direction << 27. Open entries store the cell one step
                // back, so popping adds the neighbour offset to step forward; edge entries are
                // states waiting to turn. Each new state goes into both queues.
                int[] edgeQueue = new int[4096];
                // The rings delay each cost level's count of new entries by weight − 1 levels, so
                // an entry added at cost c is served at c + weight. moveBudget and turnBudget
                // count the entries still due at the current level.
                final int[] moveRing = new int[moveWeight - 1];
                final int[] turnRing = new int[turnWeight - 1];
                // The start state is queued as if just stepped into from behind, and once in the
                // turn queue.
                openQueue[0] = (edgeQueue[0] = left + top * gridWidth | direction << 27) - neighbours[direction];
                int openTail = 1;
                int edgeTail = 1;
                int openHead = 0;
                int edgeHead = 0;
                int moveBudget = 1;
                int turnBudget = 0;
                int moveAdded = 0;
                int turnAdded = 1;
                int moveRingPos = 0;
                int turnRingPos = 0;
                int openCount = 1;
                int edgeCount = 1;
                int moveCost = 0;
                int turnCost = 0;
                while (true) {
                    int extra = 0;
                    int entry;
                    int cell;
                    short mark;
                    // Serves whichever queue has the lower cost level, so states come out in order
                    // of accumulated cost.
                    if (moveCost <= turnCost) {
                        if (moveBudget == 0) {
                            moveBudget = moveAdded;
                            if (moveWeight > 1) {
                                moveBudget = moveRing[moveRingPos];
                                moveRing[moveRingPos++] = moveAdded;
                                if (moveRingPos == moveRing.length) {
                                    moveRingPos = 0;
                                }
                            }
                            moveAdded = 0;
                            // The search stops after searchDepth move levels.
                            if (++moveCost <= searchDepth) {
                                continue;
                            }
                            int goal;
                            // The latest candidate at candEnd is the best reached, since reaching
                            // one discards every candidate scoring no more. Its cell becomes the
                            // goal and its target cell the aim point.
                            if (candEnd < candCells.length) {
                                final int best = candEnd;
                                final short origin = candOrigins[best];
                                this.endX = (short) (unitX + (origin % gridWidth - left) * cellSize);
                                this.endY = (short) (unitY + (origin / gridWidth - top) * cellSize);
                                goal = candCells[best] & 0xFFFF;
                            } else {
                                // With no candidate, endX is −1 and the goal is the frontier state
                                // closest to the nearest enemy, or the start if none is closer.
                                this.endX = -1;
                                short nearestX = 0;
                                short nearestY = 0;
                                int nearest = -1;
                                for (int side = 0; side < 2; side++) {
                                    if (side != this.currentSide) {
                                        final short[][] sideUnits = this.units[side];
                                        for (int index = 0; index < sideUnits.length; index++) {
                                            final short[] other;
                                            if ((other = sideUnits[index])[1] > 0) {
                                                final int dx = unitX - other[2];
                                                final int dy = unitY - other[3];
                                                final int distance = dx * dx + dy * dy;
                                                if (nearest < 0 || distance < nearest) {
                                                    nearest = distance;
                                                    nearestX = other[2];
                                                    nearestY = other[3];
                                                }
                                            }
                                        }
                                    }
                                }
                                int closest = -1;
                                goal = left + top * gridWidth;
                                while (edgeCount > 0) {
                                    final int reached = edgeQueue[edgeHead++] & 0x7FFFFFF;
                                    if (edgeHead == edgeQueue.length) {
                                        edgeHead = 0;
                                    }
                                    edgeCount--;
                                    final int dx = unitX + (reached % gridWidth - left) * cellSize - nearestX;
                                    final int dy = unitY + (reached / gridWidth - top) * cellSize - nearestY;
                                    final int distance = dx * dx + dy * dy;
                                    if (closest >= 0 && distance >= closest) {
                                        continue;
                                    }
                                    closest = distance;
                                    goal = reached;
                                }
                            }
                            // edgeQueue now collects the path: the goal first, then every cell
                            // where the stored bits show a turn, walking back toward the start.
                            final int start = left + top * gridWidth;
                            int pathCount = 1;
                            edgeQueue[0] = goal;
                            if (goal != start) {
                                int traceDir = 0;
                                // A direction's low bit means the cell was entered moving that
                                // way, and its high bit that the direction was reached by turning
                                // there; the trace follows these back to the start.
                                for (short traceBits = grid[goal]; (traceBits & 0x101) != 1; traceBits >>= 1) {
                                    traceDir++;
                                }
                                while ((goal -= neighbours[traceDir]) != start) {
                                    final short traceBits;
                                    if (((traceBits = grid[goal]) >>> traceDir & 0x101) == 1) {
                                        continue;
                                    }
                                    edgeQueue[pathCount++] = goal;
                                    if ((traceBits >>> traceDir & 0x101) == 257) {
                                        do {
                                            traceDir = traceDir + 1 & 7;
                                        } while ((traceBits >>> traceDir & 0x101) != 1);
                                        continue;
                                    }
                                    do {
                                        traceDir = traceDir - 1 & 7;
                                    } while ((traceBits >>> traceDir & 0x101) != 1);
                                }
                            }
                            // Path cells become world pixels relative to the unit.
                            this.pathPoints = new short[pathCount * 2];
                            int pos = 0;
                            for (int i = 0; i < pathCount; i++) {
                                final int pathCell = edgeQueue[i];
                                this.pathPoints[pos++] = (short) (unitX + (pathCell % gridWidth - left) * cellSize);
                                this.pathPoints[pos++] = (short) (unitY + (pathCell / gridWidth - top) * cellSize);
                            }
                            short fromX = unitX;
                            short fromY = unitY;
                            if (pathCount > 0) {
                                fromX = this.pathPoints[0];
                                fromY = this.pathPoints[1];
                            }
                            // Aim error: spread counts successful tries, each passing while
                            // Screen.randomInt(101) is at most params[11], up to params[12]. Each
                            // step is one shot-speed frame along the aim line, reversed when the
                            // params[10] check passes, and stepping stops at the map edge.
                            if (type != 1 && this.endX >= 0) {
                                Screen.startDrag(fromX, fromY, this.endX, this.endY, stats[7]);
                                int spread;
                                for (spread = 0; spread < params[12] && Screen.randomInt(101) <= params[11]; spread++) {
                                }
                                Screen.dragSpeedX >>= 10;
                                Screen.dragSpeedY >>= 10;
                                if (Screen.randomInt(101) <= params[10]) {
                                    Screen.dragSpeedX = -Screen.dragSpeedX;
                                    Screen.dragSpeedY = -Screen.dragSpeedY;
                                }
                                int nextX;
                                int nextY;
                                for (int i = 0; i < spread && (nextX = this.endX + Screen.dragSpeedX) >= 0 && nextX < mapWidth
                                        && (nextY = this.endY + Screen.dragSpeedY) >= 0 && nextY < mapHeight; i++) {
                                    this.endX = (short) nextX;
                                    this.endY = (short) nextY;
                                }
                            }
                            System.gc();
                            return;
                        }
                        final int queued = openQueue[openHead++];
                        if (openHead == openQueue.length) {
                            openHead = 0;
                        }
                        moveBudget--;
                        openCount--;
                        final int dir = queued >>> 27;
                        cell = (entry = queued + neighbours[dir]) & 0x7FFFFFF;
                        short bits;
                        // Any negative mark has its high byte all ones, so walls, units and the
                        // border read as already visited; only −1 passes, as a candidate.
                        if (((bits = grid[cell]) & 257 << dir) != 0) {
                            if (bits != -1) {
                                continue;
                            }
                            // A reached candidate moves to the tail, and every candidate scoring
                            // no more, itself included, turns back into an ordinary free cell, so
                            // only better ones can still be found.
                            final int found = Screen.binarySearchRange(candCells, 0, candCount, (short) entry);
                            final short score = candValues[found];
                            candEnd--;
                            candCells[candEnd] = candCells[found];
                            candOrigins[candEnd] = candOrigins[found];
                            candValues[candEnd] = score;
                            int i;
                            for (i = 0; i < candCount && candValues[i] > score; i++) {
                            }
                            int kept = i;
                            for (; i < candCount; i++) {
                                if (candValues[i] <= score) {
                                    grid[candCells[i] & 0xFFFF] = 0;
                                } else {
                                    candCells[kept] = candCells[i];
                                    candOrigins[kept] = candOrigins[i];
                                    candValues[kept++] = candValues[i];
                                }
                            }
                            candCount -= i - kept;
                            bits = 0;
                        }
                        // Records that the cell was entered moving in dir.
                        mark = (short) (bits | 1 << dir);
                    } else {
                        if (turnBudget == 0) {
                            turnBudget = turnAdded;
                            if (turnWeight > 1) {
                                turnBudget = turnRing[turnRingPos];
                                turnRing[turnRingPos++] = turnAdded;
                                if (turnRingPos == turnRing.length) {
                                    turnRingPos = 0;
                                }
                            }
                            turnAdded = 0;
                            turnCost++;
                            continue;
                        }
                        final int queued = edgeQueue[edgeHead++];
                        if (edgeHead == edgeQueue.length) {
                            edgeHead = 0;
                        }
                        turnBudget--;
                        edgeCount--;
                        final int dir = queued >>> 27;
                        cell = queued & 0x7FFFFFF;
                        // A turn tries both neighbours of the current direction. A direction
                        // already reached there is skipped, and when both are new the second one
                        // is queued through extra.
                        final int nextDir = dir + 1 & 7;
                        final int prevDir = dir - 1 & 7;
                        short bits;
                        if (((bits = grid[cell]) & 257 << prevDir) != 0) {
                            if ((bits & 257 << nextDir) != 0) {
                                continue;
                            }
                            entry = nextDir << 27 | cell;
                            mark = (short) (bits | 256 << nextDir);
                        } else {
                            if ((bits & 257 << nextDir) == 0) {
                                extra = nextDir << 27 | cell;
                                bits |= 256 << nextDir;
                            }
                            entry = prevDir << 27 | cell;
                            mark = (short) (bits | 257 << prevDir);
                        }
                    }
                    grid[cell] = mark;
                    do {
                        // A full queue is unwrapped into an array twice as long.
                        int openLength = openQueue.length;
                        if (openCount == openLength) {
                            final int[] grown = new int[openLength << 1];
                            System.arraycopy(openQueue, openHead, grown, 0, openLength - openHead);
                            System.arraycopy(openQueue, 0, grown, openLength - openHead, openHead);
                            openQueue = grown;
                            openHead = 0;
                            openTail = openLength;
                            openLength <<= 1;
                        }
                        openQueue[openTail++] = entry;
                        if (openTail == openLength) {
                            openTail = 0;
                        }
                        moveAdded++;
                        openCount++;
                        int edgeLength = edgeQueue.length;
                        if (edgeCount == edgeLength) {
                            final int[] grown = new int[edgeLength << 1];
                            System.arraycopy(edgeQueue, edgeHead, grown, 0, edgeLength - edgeHead);
                            System.arraycopy(edgeQueue, 0, grown, edgeLength - edgeHead, edgeHead);
                            edgeQueue = grown;
                            edgeHead = 0;
                            edgeTail = edgeLength;
                            edgeLength <<= 1;
                        }
                        edgeQueue[edgeTail++] = entry;
                        if (edgeTail == edgeLength) {
                            edgeTail = 0;
                        }
                        turnAdded++;
                        edgeCount++;
                        entry = extra;
                        extra = 0;
                    } while (entry != 0);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
