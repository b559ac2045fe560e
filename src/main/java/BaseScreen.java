/*
 * Shared base for the game's screens: static state and helpers for bitmap-font text, a 26x26 tile
 * background, menu lists, paged text, sound, and some integer geometry. The first constructor call
 * does one-time setup: it loads settings from the record store, sorts the glyph tables so lookups
 * can binary-search them, and starts a worker thread. showScreen wakes that thread, which runs
 * activeScreen.updateState while callers poll pending. The usual flow is loadBackground to fill
 * tileMap and the title, then openMenu, setupList or setText, then drawBoard, drawList or
 * drawTextPage. The geometry helpers share state: setRotatedRect writes clipRect, and clipLine and
 * stepLine write originPos.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Nearly all state is static, so every screen subclass shares one canvas, one tile map and one set
 * of list and text fields; only one screen is active at a time through activeScreen.
 */
public abstract class BaseScreen implements Runnable {

    /**
     * 26 tiles of 8 px give 208 px, so the board covers the whole screen; tileMap is indexed as x
     * + y * BOARD_WIDTH.
     */
    private   static final int          SCREEN_WIDTH         = 208,
                                        SCREEN_HEIGHT        = 208,
                                        BOARD_WIDTH          = 26,
                                        BOARD_HEIGHT         = 26;

    /**
     * Set only by the first constructor call; its null check keeps later screens from repeating
     * the setup.
     */
    public    static GameCanvas         canvas;
    /**
     * Not advanced here; drawAnimation steps on odd values and drawBoard reveals one title
     * character on every third value.
     */
    public    static int                frameCount;
    public    static int                tickCount;
    public    static int                sharedValue;
    /**
     * Index 0 is the language (-1 while unchosen), 1 is the sound toggle, 2 the vibration toggle,
     * 3 another 0/1 toggle, 8 the save flag and 9 the MoreGames mode; saveSettings persists only
     * 0, 1, 3 and 8.
     */
    public    static byte[]             settings             = new byte[10];
    /**
     * Seeded with the clock, so sequences differ between runs.
     */
    public    static Random             random               = new Random( System.currentTimeMillis() );
    public    static Thread             thread;
    /**
     * Handshake with the worker: set to 1 before the worker is woken, and set back to 0 by run
     * when it is about to wait again.
     */
    public    static int                pending;
    public    static BaseScreen         activeScreen;
    public    static int                screenId;

    /**
     * Frame count of each animation strip; drawAnimation takes one frame's width as the image
     * width divided by this count.
     */
    public    static final int[]        animFrames           = { 2, 3 };
    
    public    static Image[]            animImages           = new Image[2];
    public    static byte               animIndex;
    public    static byte               animType;
    public    static short              animX;
    public    static short              animY;

    /**
     * File-name prefix of each language; the position matches settings[0] and the name stored at
     * strings[67 + position].
     */
    public    static final String[]     languageCodes        = { "en", "cs", "de", "fr", "es", "it" };
    /**
     * Slots 0..66 hold lines from the language file; slots 67..72 hold the six language names,
     * which survive a language switch.
     */
    public    static String[]           strings              = new String[67 + 6 ];

    /**
     * Character codes per font, sorted ascending by the constructor so findIndex can binary-search
     * them; font 2 holds digits only.
     */
    public    static final short[][]    charCodes            = { { 58, 46, 44, 33, 39, 63, 32, 49, 50, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 193, 201, 205, 211, 218, 221, 268, 270, 282, 327, 344, 352, 356, 366, 381, 196, 214, 220, 223, 191, 180, 212, 194, 192, 217, 206, 199 },
                                                                { 58, 46, 44, 33, 39, 63, 32, 60, 62, 40, 41, 45, 47, 64, 34, 59, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 193, 201, 205, 211, 218, 221, 268, 270, 282, 327, 344, 352, 356, 366, 381, 196, 214, 220, 223, 191, 180, 212, 194, 192, 217, 206, 199 },
                                                                { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57 } };
    /**
     * Left x of each glyph inside the font image; sortPairs moves these in step with charCodes, so
     * an index found in charCodes addresses the same glyph here.
     */
    public    static final short[][]    charOffsetX          = { { 0, 3, 6, 10, 14, 17, 0, 25, 29, 37, 45, 53, 61, 69, 77, 85, 93, 101, 105, 113, 121, 129, 139, 147, 155, 163, 171, 179, 187, 194, 202, 210, 220, 228, 236, 252, 292, 312, 336, 368, 392, 416, 424, 432, 440, 448, 456, 464, 471, 487, 268, 352, 384, 400, 499, 14, 344, 260, 244, 360, 316, 276 },
                                                                    { 94, 29, 21, 0, 10, 115, 0, 100, 110, 13, 17, 24, 32, 121, 4, 97, 37, 43, 46, 52, 58, 64, 70, 76, 82, 88, 129, 135, 141, 147, 153, 159, 165, 172, 178, 182, 188, 194, 200, 207, 213, 219, 225, 231, 237, 243, 249, 255, 262, 269, 275, 281, 293, 323, 339, 359, 383, 401, 420, 426, 432, 438, 444, 450, 456, 462, 474, 305, 371, 395, 407, 484, 10, 365, 299, 287, 377, 343, 311 },
                                                                    { 0, 5, 8, 13, 18, 23, 28, 33, 38, 43 } };
    /**
     * Glyph widths in pixels, kept aligned with charCodes by the same sort.
     */
    public    static final short[][]    charWidths           = { { 3, 3, 4, 4, 3, 8, 6, 4, 8, 8, 8, 8, 8, 8, 8, 8, 8, 4, 8, 8, 8, 10, 8, 8, 8, 8, 8, 8, 7, 8, 8, 10, 8, 8, 8, 8, 8, 4, 8, 8, 8, 8, 8, 8, 8, 8, 8, 7, 8, 8, 8, 8, 8, 8, 8, 3, 8, 8, 8, 8, 4, 8 },
                                                                    { 3, 3, 3, 4, 3, 6, 5, 5, 5, 4, 4, 5, 5, 8, 6, 3, 6, 3, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 7, 6, 4, 6, 6, 6, 7, 6, 6, 6, 6, 6, 6, 6, 6, 7, 7, 6, 6, 6, 6, 6, 4, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 7, 6, 3, 6, 6, 6, 6, 4, 6 },
                                                                    { 5, 3, 5, 5, 5, 5, 5, 5, 5, 5 } };
    /**
     * Per font: {line height, gap in pixels after each glyph}.
     */
    public    static final byte[][]     charSpacing          = { { 13, 1 }, { 11, 1 }, { 6, 0 } };

    /**
     * Only fonts 0 and 1 are loaded, by loadBackground.
     */
    public    static Image[]            fontImages           = new Image[3];

    /**
     * Each row is one playMusic set of resource numbers; the file is /res/<number> with an
     * extension taken from soundTypes.
     */
    public    static final byte[][]     soundIds             = { { 0 }, { 10, 11, 12, 13, 20, 3, 21, 22, 25, 26, 30, 31, 35, 36, 37 }, { 1 }, { 2 } };
    // 1 = MIDI, 2 = WAV
    public    static final byte[][]     soundTypes           = { { 1 }, { 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 1, 1, 1 }, { 1 }, { 1 } };
    /**
     * Index of the prepared sound set, -1 when none; playSound does nothing while this is
     * negative.
     */
    public    static       byte         currentMusic         = -1;
    public    static       byte         playingSound         = -1;
    /**
     * Loop argument of the last sound played with lastSound set; stopMusic sets it to -2 so
     * resumeMusic won't replay the sound.
     */
    public    static       byte         queuedSound;
    
    /**
     * Pixel position of the title line; panelWidth is the visible width of that line, so the line
     * spans x 16..184.
     */
    public    static int                boardX               = 16;
    public    static int                boardY               = 163;
    public    static int                panelWidth           = 168;
    /**
     * Vertical centre of the two dialog images drawn by drawBoard.
     */
    public    static int                panelY               = 192;

    public    static Image              tileImage;
    /**
     * Tile numbers into the tile image, one per board cell (676 entries).
     */
    public    static short[]            tileMap;
    /**
     * Background currently in tileMap; -1 forces the next loadBackground to read the map again.
     */
    public    static byte               loadedLevel          = -1;

    /**
     * Bits of viewFlags. The menu bits pick what openMenu built and handleMenuInput handles; the
     * others are one-shot repaint requests or soft-key gates.
     */
    private   static final int                 
            VIEW_DIALOGS                   = 0x0001,
            VIEW_LEFT_ARROW                = 0x0002,
            VIEW_DIAMOND_ARROW             = 0x0004,
            VIEW_MAINMENU                  = 0x0200,
            VIEW_SETTINGS_LANGMENU         = 0x0400,
            VIEW_LANGMENU                  = 0x0800,
            VIEW_INFO                      = 0x1000,
            VIEW_INFOTEXT                  = 0x2000,
            VIEW_TEXTONLY                  = 0x4000,
            VIEW_SCROLLTEXT                = 0x0010,
            VIEW_BLANKED                   = 0x0008,
            VIEW_PAGEREPAINT               = 0x100000,
            VIEW_PAGETEXTONLY              = 0x200000,
            VIEW_MENULIST                  = 0x100;

    /**
     * strings index of the title shown by drawBoard; -1 skips the title.
     */
    public  static byte               textIndex;
    /**
     * Number of title characters revealed so far by the typewriter effect.
     */
    public  static byte               textShown;
    public  static short              textX;
    public  static short              textY;
    public  static int                viewFlags;

    /**
     * One cached image per side; dialogKeys holds the id plus a high variant bit, so an image is
     * reloaded only when either changes.
     */
    public  static Image[]            dialogImages         = new Image[2];
    public  static byte[]             dialogKeys           = new byte[2];

    /**
     * Pixel width of the title in font 1; scrolling is used only when it exceeds panelWidth.
     */
    public  static short              textLength;
    /**
     * Scroll state for a long title: scrollPos is the pixel shift, scrollIndex the first visible
     * character, scrollOffset that character's pixel start, scrollChars each character's glyph
     * index, scrollDir +1 or -1 per frame, scrollPause frames left to hold.
     */
    public  static short              scrollPos;
    public  static short              scrollIndex;
    public  static short              scrollOffset;
    public  static short[]            scrollChars;
    public  static short              scrollDir;
    public  static short              scrollPause;

    /**
     * List state: listY is the tile row of the first slot, listBase the strings index of item 0
     * (negative means listIndices maps items), listValues gives each item's value string in mode
     * 1, and visibleSelected is the slot erased last.
     */
    public  static byte               itemCount;
    public  static byte               visibleItems;
    public  static byte               selectedItem;
    public  static byte               visibleSelected;
    public  static byte               listBase;
    public  static short              listY;
    public  static byte               listHeight;
    public  static byte[]             listIndices;
    public  static byte[]             listValues;
    public  static byte               listMode;

    /**
     * Highlight tiles per list mode, 18 per row for columns 2..19: two rows (36 entries) for mode
     * 0, three rows (54) for mode 1.
     */
    public  static final short[][]    tileIndexTable       = { { 52, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 17, 70, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 35 },
                                                              { 52, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 17, 53, 75, 75, 75, 75, 75, 75, 75, 75, 75, 75, 75, 75, 75, 75, 75, 75, 71, 70, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 35 } };
    /**
     * Per list mode: {rows a highlight covers, rows between items, pixel offset of the label
     * inside its slot}.
     */
    public  static final byte[][]     listLayout           = { { 2, 2, 2 }, { 3, 3, 0 } };

    /**
     * currentText is split by setText; pageOffsets holds the start of each display line, pageCount
     * the line count, textPage the first line shown, and textTop/textBottom the pixel band the
     * lines fill.
     */
    public  static String              currentText;
    public  static short               textPage;
    public  static short[]             pageOffsets;
    public  static short               pageCount;
    public  static short               textTop;
    public  static short               textBottom;

    /**
     * Positions in arrowImages, used by drawList and drawTextPage.
     */
    public    static int               ARROW_UP             = 0;
    public    static int               ARROW_DOWN           = 1;

    public    static Image[]           arrowImages          = new Image[2];
    public    static Image[]           extraImages          = new Image[2];

    /**
     * originPos is the origin for rotatePoint and setRotatedRect and also the output of clipLine
     * and stepLine; clipRect is {x, y, width, height}.
     */
    public    static int[]             originPos            = new int[2];
    public    static int[]             transformedPos       = new int[2];
    public    static int[]             clipRect             = new int[4];

    /**
     * Per-step movement set by setLine as fixed point with 10 fraction bits; lineMode 0 means x is
     * the major axis, 1 means y.
     */
    public    static int               lineDX;
    public    static int               lineDY;
    public    static byte              lineMode;
    public    static int               lineStep;
    public    static int               lineCounter;

    /**
     * Subclass hooks; of these, only updateState is called in this class, from run on the worker
     * thread.
     */
    public abstract void handleKey(int keys) throws IOException;
    public abstract void update();
    public abstract boolean tick() throws IOException;
    public abstract void render(Graphics g);
    public abstract void updateState() throws IOException;

    /**
     * nextInt() % max lies strictly between -max and max, so the abs gives 0..max-1; for example
     * -7 % 5 is -2, which becomes 2. A max of 0 throws ArithmeticException.
     */
    public static int randomInt(int max) {
        return Math.abs(random.nextInt() % max);
    }

    /**
     * Restarts the last music set and the last looped sound. The values are copied first because
     * playMusic calls stopMusic, which clears playingSound and queuedSound.
     */
    public void resumeMusic() {
        byte lastMusic = currentMusic;
        byte lastSound = playingSound;
        byte lastQueued = queuedSound;
        // Cleared so playMusic does not return early on seeing the same index already loaded.
        currentMusic = -1;
        if(lastMusic >= 0) {
            playMusic(lastMusic);
            // A queued value of -2 means stopMusic ran after the sound started, so nothing is
            // replayed.
            if((lastSound >= 0) && (lastQueued != -2))
                playSound(lastSound, lastQueued, true);
        }
    }
    
    /**
     * Only the first instance performs setup; later constructors just return. The call blocks
     * until the worker thread reports that it is waiting.
     */
    public BaseScreen(GameCanvas aCanvas) {
        try {
            if(canvas == null) {

                canvas = aCanvas;
                // Defaults are set first, so a missing or short record still leaves every setting
                // with a value.
                resetSettings();

                String rate = ((MIDlet)GameCanvas.midlet).getAppProperty("MoreGames");

                // An absent property or "off" gives 0, "static" 1, "wap" 2, and any other text 3.
                settings[9] = (rate == null) || (rate.compareTo("off") == 0) ? 0 : ((rate.compareTo("static") == 0) ? (byte)1 : ((rate.compareTo("wap") == 0) ? (byte)2 : (byte)3));

                try {
                    SaveStorage.open("settings");

                    ByteArrayInputStream tempInput = null;

                    // Record layout, mirrored by saveSettings: language, sound, settings[3] and
                    // save flag as single bytes; then, only when the flag is nonzero, the
                    // GameData.saveFlags bytes followed by saveFlags[7] shorts.
                    byte[] in = SaveStorage.read(); // read saved parameters in
                    if(in != null) {
                        tempInput = new ByteArrayInputStream(in);
                        DataInputStream sis = new DataInputStream(tempInput);
                        //<editor-fold defaultstate="collapsed" desc="// load settings">
                        settings[0] = sis.readByte();
                        settings[1] = sis.readByte();
                        settings[3] = sis.readByte();

                        settings[8] = sis.readByte();
                        if(settings[8] != 0) {
                            // readFully needs exactly saveFlags.length bytes, or it throws
                            // EOFException into the catch below.
                            sis.readFully(GameData.saveFlags);

                            if(GameData.saveFlags[7] != 0) {
                                // saveFlags[7] is the number of shorts that follow; a negative
                                // count makes the array allocation throw, which also lands in the
                                // catch.
                                GameData.saveValues = new short[GameData.saveFlags[7]];

                                for(int a = 0 ; a < GameData.saveValues.length ; a++) {
                                    GameData.saveValues[a] = sis.readShort();
                                }
                            }
                        }

                        //</editor-fold>
                    }
                } catch(Exception saveException) {
                    // Any read failure restores every default; the MoreGames value parsed above
                    // is kept.
                    saveException.printStackTrace();
                    byte moreGames = settings[9];
                    resetSettings();
                    settings[9] = moreGames;
                }

                GameCanvas.frameDelay = 20;

                for(int a = 0 ; a < 2 ; a++) {
                    arrowImages[a] = canvas.loadImage(8 + a, 10, 0);
                }

                // Must run before any findIndex call, because binarySearch needs each charCodes
                // row in ascending order; the offset and width rows are permuted alongside.
                for(int a = 0 ; a < charCodes.length ; a++)
                    sortPairs(charCodes[a], charOffsetX[a], charWidths[a]);

                // Set before the thread starts so the wait loop below cannot pass before run has
                // reached its first wait.
                pending = 1;
                thread = new Thread(this);
                thread.start();

                GameCanvas.frameDelay = 20;

                animImages[0] = canvas.loadImage(11, 12, 0);

                // Polls every 100 ms until run clears pending just before it blocks.
                while(pending != 0) {
                    Thread.sleep(100);
                }

            }
        }catch(Exception loadException) {
            loadException.printStackTrace();
        }
    }

    /**
     * Writes the record in the layout the constructor reads. DataOutputStream.write(int) stores
     * the low byte, and only the low bit of settings[8] is written. settings[2] is not saved.
     */
    public static void saveSettings() {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream sos = new DataOutputStream(output);

        try {
            //<editor-fold defaultstate="collapsed" desc="// save settings">
            sos.write(settings[0]);
            sos.write(settings[1]);
            sos.write(settings[3]);

            sos.write(settings[8] & 1);

            if((settings[8] & 1) != 0) {
                sos.write(GameData.saveFlags);

                if(GameData.saveFlags[7] != 0) {
                    for(int a = 0 ; a < GameData.saveFlags[7] ; a++) {
                        // GameData.saveValues must hold at least saveFlags[7] entries here.
                        sos.writeShort(GameData.saveValues[a]);
                    }
                }
            }

            //</editor-fold>
            SaveStorage.write(output.toByteArray());
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles 1, 2 and 3 start at 1; settings[4] and settings[5] are set here but are not read in
     * this class.
     */
    public static void resetSettings() {
        settings[3] = settings[2] = settings[1] = 1;
        settings[0] = -1; // Language selection required

        settings[4] = 0;
        settings[5] = 1;
        settings[8] = 0; // Savegame exists
        settings[9] = 0; // More games setting (off, static, wap, other)
    }

    /**
     * Worker loop: each wake-up runs activeScreen.updateState once and then returns to idle. An
     * exception ends the loop, and the thread with it.
     */
    public void run() {
        try {
            while(true) {
                synchronized(thread) {
                    pending = 0;
                    // wait requires holding the thread object's monitor; showScreen notifies on
                    // the same object.
                    thread.wait();
                }

                activeScreen.updateState();
            }
        } catch(Exception e) { e.printStackTrace(); }
    }

    /**
     * pending is raised before the notify so a caller can poll it until updateState has finished.
     * A negative animType turns drawAnimation off.
     */
    public final void showScreen(int menuIndex, int animType, int animX, int animY) {
        pending = 1;

        activeScreen = this;

        screenId = menuIndex;
        animIndex = 0;

        BaseScreen.animType = (byte)animType;

        BaseScreen.animX = (short)animX;
        BaseScreen.animY = (short)animY;

        synchronized(thread) {
            thread.notify();
        }
    }

    /**
     * The frame advances only on odd frameCount values, so the animation runs at half the frame
     * rate. For type 1 (three frames) animIndex cycles 0, 1, 2, 0, and the source x is frameW *
     * animIndex.
     */
    public static void drawAnimation(Graphics g) {
        if(animType < 0) {
            return;
        }

        if((frameCount & 1) != 0) {
            if(++animIndex == animFrames[animType]) {
                animIndex = 0;
            }
        }

        int frameW = animImages[animType].getWidth() / animFrames[animType];
        drawImageClipped(animImages[animType], g, frameW * animIndex, 0, frameW, animImages[animType].getHeight(), animX, animY);
    }

    /**
     * Reads /res/<filename> as UTF-8 and stores one string per line, skipping carriage returns and
     * the U+FEFF byte-order mark. It stops after 67 lines. A last line with no newline is never
     * stored, because strings are stored only at '\n'. Returns false only on IOException.
     */
    public final boolean loadStrings(String filename, String[] out) {
        try {
            InputStreamReader reader = new InputStreamReader(getClass().getResourceAsStream(new StringBuffer().append("/res/").append(filename).toString()), "UTF-8");

            StringBuffer buffer = new StringBuffer(100);

            int c;

            int index = 0;

            while((c = reader.read()) != -1) {
                if((c == '\r') || (c == 0xFEFF))
                    continue;

                if((c == '\n')) {
                    out[index++] = buffer.toString();
                    buffer.setLength(0);
                    if(index == 67)
                        break;
                } else {
                    buffer.append((char)c);
                }
            }
            
            reader.close();
            return true;
        } catch(IOException e) {
            return false;
        }
    }

    /**
     * Does nothing when that language is already loaded. Otherwise it clears the translated slots
     * (or, on the first call, fills in the language names) and loads "<code>.txs". settings[0] is
     * assigned before the load, so it changes even if loading fails.
     */
    public final void loadLanguage(int langId) {
        if(settings[0] == langId && strings[0] != null)
            return;

        if(strings[0] != null) {
            // Counts down from 67, nulling slots 66..0 and keeping the names at 67..72.
            for(int a = strings.length - languageCodes.length ; a-- != 0 ;)
                strings[a] = null;
        } else {
            // Names of the supported languages
            strings[67] = "ENGLISH";
            strings[68] = "\u010cE\u0160TINA";
            strings[69] = "GERMAN";
            strings[70] = "FRENCH";
            strings[71] = "SPANISH";
            strings[72] = "ITALIAN";
        }

        if(loadStrings(new StringBuffer().append(languageCodes[settings[0] = (byte)langId]).append(".txs").toString(), strings)) {

            String credits;
            int index;

            // Replaces the first "%VER%" in strings[62] with the MIDlet-Version property; 5 is the
            // marker's length. If the property is absent, the marker stays.
            if((index = (credits = strings[62]).indexOf("%VER%")) != -1) {
                StringBuffer buffer = new StringBuffer(credits.substring(0, index));

                String version;

                if((version = ((MIDlet)GameCanvas.midlet).getAppProperty("MIDlet-Version")) != null) {
                    buffer.append(version);
                    buffer.append(credits.substring(index + 5));
                    strings[62] = null;
                    strings[62] = buffer.toString();
                }
            }
        }
    }

    /**
     * Width of one glyph without the trailing gap, or 0 for a character the font lacks.
     */
    public static int charWidth(int font, char str) {
        int index;
        if((index = findIndex(charCodes[font], (short)str)) >= 0) {
            return charWidths[font][index];
        }

        return 0;
    }

    public final int stringWidth(int font, String str) {
        return measureText(font, str, null, 0, str.length());
    }

    /**
     * Adds width plus gap for each glyph the font has, then subtracts the last gap. Two 6 px
     * glyphs in font 1 give (6+1)+(6+1)-1 = 13. Unknown characters add nothing; a length of 0
     * returns minus the gap. Reads from str, or from chars when str is null.
     */
    public static int measureText(int font, String str, char[] chars, int startIndex, int length) {
        int width = 0;

        short[] code = charCodes[font];
        short[] offset = charWidths[font];
        byte indent = charSpacing[font][1];

        int index;
        while(length-- != 0) {
            if((index = findIndex(code, (short)(str != null ? str.charAt(startIndex++) : chars[startIndex++]))) >= 0)
                width += offset[index] + indent;
        }

        return width - indent;
    }

    /**
     * Returns the x just past the last glyph and its gap, so calls can be chained.
     */
    public final int drawText(Graphics g, int font, int startX, int Y, String str) {
        return drawGlyphs(g, font, startX, Y, str, null, 0, str.length());
    }

    /**
     * For each glyph, it clips to that glyph's cell and draws the whole font image shifted left by
     * the glyph's offset, so only the glyph shows. The clip that was in place on entry is restored
     * afterwards. Anchor 20 is TOP|LEFT.
     */
    public static int drawGlyphs(Graphics g, int font, int startX, int startY, String str, char[] chars, int startIndex, int length) {
        int clipY = g.getClipY(),
            clipH = g.getClipHeight(),
            clipX = g.getClipX(),
            clipW = g.getClipWidth();

        int cX = startX;

        byte height = charSpacing[font][0];
        byte indent = charSpacing[font][1];

        short[] code = charCodes[font];
        short[] xOffset = charOffsetX[font];
        short[] offset = charWidths[font];

        Image image = fontImages[font];

        int index;
        while(length-- != 0) {
            char ch = (str != null ? str.charAt(startIndex++) : chars[startIndex++]);
            // '|' is the forced line break used by setText; it is skipped here and takes no width.
            if(ch == '|')
                continue;

            if((index = findIndex(code, (short)ch)) >= 0) {
                short charW = offset[index];
                // Spaces advance the pen but are not drawn; characters the font lacks take no
                // space at all.
                if(ch != ' ') {
                    g.setClip(cX, startY, charW, height);
                    g.drawImage(image, cX - xOffset[index], startY, 20);
                }

                cX += charW + indent;
            }
        }

        g.setClip(clipX, clipY, clipW, clipH);

        return cX;
    }

    /**
     * stopMusic runs first in every case. The same index returns without reloading. A negative
     * index only stops the current set. currentMusic is set only when SoundPlayer.prepare
     * succeeds, so a failed prepare leaves no set active.
     */
    public final void playMusic(int newIndex) {
        stopMusic();

        if(currentMusic == newIndex)
            return;

        if(currentMusic >= 0) {
            currentMusic = -1;
            SoundPlayer.stop();
        }

        if(newIndex >= 0) {
            int paths = soundIds[newIndex].length;
            String[] files = new String[paths];
            while(paths-- != 0) {
                // For example soundIds[1][6] is 21 with type 2, giving "/res/21.wav".
                files[paths] = new StringBuffer().append("/res/").append(soundIds[newIndex][paths]).append( (soundTypes[newIndex][paths] == 1 ? ".mid" : ".wav")).toString();
            }

            if(SoundPlayer.prepare(files, soundTypes[newIndex]))
                currentMusic = (byte)newIndex;

            SoundPlayer.setVolume(50);
        }
    }

    /**
     * Ignored while sound is off, while no set is prepared, or for a negative index. With
     * lastSound set, loopIndex is remembered so resumeMusic can replay the sound.
     */
    public static void playSound(int soundIndex, int loopIndex, boolean lastSound) {
        if((settings[1] == 0) || (currentMusic < 0) || (soundIndex < 0))
            return;

        SoundPlayer.play(playingSound = (byte)soundIndex, loopIndex);

        if(lastSound)
            queuedSound = (byte)loopIndex;
    }

    /**
     * The -2 marker tells resumeMusic that nothing was left queued.
     */
    public static void stopMusic() {
        queuedSound = -2;
        playingSound = -1;
        SoundPlayer.reset();
    }

    /**
     * Loads tile map backgroundId, cached through loadedLevel, and the tile and font images, which
     * are loaded once. It sets the title to textId and, when the title is wider than the panel,
     * prepares the back-and-forth scroll. It loads the two dialog images; -1 skips a side. Finally
     * it sets VIEW_DIALOGS, so the next drawBoard repaints the whole screen.
     */
    public final void loadBackground(int backgroundId, int textId, int flipLeft, int flipRight) throws IOException {
        if(loadedLevel != backgroundId) {

            loadedLevel = (byte)backgroundId;

            DataInputStream bg = new DataInputStream(getClass().getResourceAsStream("/res/grnd"));
            // Maps are stored back to back at 676 bytes each, so map 2 starts 1352 bytes into the
            // file.
            bg.skip(BOARD_WIDTH * BOARD_HEIGHT * backgroundId);

            tileMap = null;
            tileMap = new short[BOARD_WIDTH * BOARD_HEIGHT];

            for(int a = 0 ; a < tileMap.length ; a++)
                tileMap[a] = (short)bg.read();

            bg.close();
        }

        if(tileImage == null)
            tileImage = Image.createImage("/res/ts.png");

        if(fontImages[0] == null) {
            for(int a = 0 ; a <= 1 ; a++)
                fontImages[a] = Image.createImage(new StringBuffer().append("/res/fnt").append(a).append(".png").toString());
        }

        textIndex = (byte)textId;
        textShown = 0;
        textX = (short)boardX;
        textY = (short)boardY;

        textLength = (short) stringWidth(1, strings[textIndex]);
        if(textLength > panelWidth) {

            viewFlags |= VIEW_SCROLLTEXT;

            scrollOffset = 0;
            scrollIndex = 0;
            scrollPos = 0;
            scrollDir = 1;
            // Holds the title still for 25 frames before scrolling starts.
            scrollPause = 25;

            String str = strings[textIndex];
            scrollChars = null;
            scrollChars = new short[str.length()];

            int a = scrollChars.length;
            while(a-- != 0) {
                // Stores glyph indices rather than characters so drawBoard can index charWidths
                // and charOffsetX directly each frame.
                scrollChars[a] = (short) findIndex(charCodes[1], (short) str.charAt(a));
            }
        }

        GameCanvas.frameDelay = 20;

        // Slot 0 tests bit 2 (VIEW_LEFT_ARROW) and slot 1 tests bit 4 (VIEW_DIAMOND_ARROW),
        // because imageId starts at 2 and doubles; that bit also picks the loadImage argument 5 or
        // 7.
        int[] parts = { flipLeft, flipRight };
        int imageId = 2;
        for(int a = 0 ; a < 2 ; a++ ) {
            if(parts[a] >= 0) {
                byte key = (byte)parts[a];

                // High bit records which variant of the image was loaded
                if((viewFlags & imageId) != 0)
                    key |= (byte)0x80;

                // For example id 1 with the bit set gives key 0x81; the image is reloaded only if
                // the cached key differs or the slot is empty.
                if( (dialogImages[a] == null) || (key != dialogKeys[a])) {
                    dialogImages[a] = null;
                    dialogImages[a] = canvas.loadImage(parts[a], (viewFlags & imageId) != 0 ? 5 : 7, 0);
                    dialogKeys[a] = key;
                }
            }

            imageId <<= 1;
        }

        viewFlags |= VIEW_DIALOGS;
    }

    /**
     * Forces the next loadBackground to read its map again; the tile image and fonts stay cached.
     */
    public static void unloadBackground() {
        tileMap = null;
        loadedLevel = -1;
        scrollChars = null;
    }

    /**
     * x and y are the first tile column and row, but w and h are the end column and row
     * (exclusive), because the loops compare against w*8 and h*8. The do-while loops stop only on
     * equality, so w must exceed x and h must exceed y. A negative x skips the tiles.
     */
    public final void drawBoard(Graphics g, int x, int y, int w, int h) {
        if((viewFlags & VIEW_DIALOGS) != 0) {
            g.setColor(0x738284);
            g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            x = y = 0;
            w = h = BOARD_WIDTH;
        } else if((viewFlags & VIEW_SCROLLTEXT) != 0) {

            int min = boardX / 8;
            if(x < 0 || x > min)
                x = boardX / 8;

            min = (boardX + panelWidth) / 8 + 1;
            if((boardX + panelWidth) % 8 != 0)
                min++;

            if(w < min)
                w = min;

            min = boardY / 8;
            if(y < 0 || y > min)
                y = boardY / 8;

            min = (boardY + charSpacing[1][0]) / 8;
            if((boardY + charSpacing[1][0]) % 8 != 0)
                min++;

            if(h < min)
                h = min;

        }

        if(x >= 0) {

            // Tile t sits at column t % tilesPerRow and row t / tilesPerRow of the image; for a
            // 128 px image, tile 94 is column 14, row 5.
            int tilesPerRow = (tileImage.getWidth() / 8);

            int index = x + y * BOARD_WIDTH;
            int rowStart = index;
            int stX = x * 8;
            int stY = y * 8;

            int endX = w * 8;
            int endY = h * 8;

            int tiles = 0;

            do {
                int cX = stX;
                do {
                    tiles = tileMap[index++];

                    int tileX = tiles % tilesPerRow;
                    int tileY = tiles / tilesPerRow;

                    drawImageClipped(tileImage, g, tileX * 8, tileY * 8, 8, 8, cX + 0, stY + 0);
                    cX += 8;

                } while(cX != endX);

                stY += 8;
                rowStart += BOARD_WIDTH;
                index = rowStart;

            } while(stY != endY);

            // drawImageClipped leaves the clip on the last tile, so it is reset to the full
            // screen.
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

        }

        if(textIndex != -1) {
            String str = strings[textIndex];
            int strLen = str.length();
            if((viewFlags & VIEW_SCROLLTEXT) == 0) {
                // Draws only when something changed: one more character every third frame, a
                // VIEW_BLANKED request to show everything, or a full repaint. The prefix is drawn
                // over the last frame's glyphs without clearing, which works because the earlier
                // characters do not change.
                if( (strLen != textShown && frameCount % 3 == 0) || (viewFlags & VIEW_BLANKED) != 0 || (viewFlags & VIEW_DIALOGS) != 0 ) {

                    if((viewFlags & VIEW_BLANKED) != 0) {
                        viewFlags &= ~VIEW_BLANKED;
                        textShown = (byte)strLen;
                    } else
                        if(textShown != strLen) textShown++;

                    if((textX) < 0)
                        textX = (short)((SCREEN_WIDTH - stringWidth(0, str)) >> 1);

                    drawGlyphs(g, 1, textX + 0, textY + 0, str, null, 0, textShown);
                }
            } else {

                // Draws from scrollIndex. The first glyph is cut on the left by scrollPos -
                // scrollOffset pixels; later glyphs are cut at the panel's right edge. For
                // scrollPos 10, scrollOffset 7 and a 6 px glyph, 3 px are shown, starting 3 px
                // into the glyph.
                int scIndex = scrollIndex;

                byte space = charSpacing[1][1];

                int lineY = charSpacing[1][0];

                int overflow = 0;
                for(int cX = boardX ; cX < boardX + panelWidth ; scIndex++) {
                    int charW = charWidths[1][scrollChars[scIndex]];
                    int charOffset = charOffsetX[1][scrollChars[scIndex]];

                    if(scIndex == scrollIndex) {
                        charW -= overflow = scrollPos - scrollOffset;
                        charOffset += overflow;
                    } else if(charW > boardX + panelWidth - cX)
                        charW = boardX + panelWidth - cX;

                    if(charW != 0 && (charCodes[1][scrollChars[scIndex]] != 32)) {
                        g.setClip(cX, boardY, charW, lineY);
                        g.drawImage(fontImages[1], cX - charOffset, boardY, 20);
                    }

                    cX += charW + space;
                }

                // Moves one pixel per frame between 0 and textLength - panelWidth, pausing 25
                // frames at each end; a 200 px title gives a range of 32 px.
                if(scrollPause != 0)
                    scrollPause--;
                else  {

                    if(scrollDir > 0) {
                        int maxX = textLength - panelWidth;
                        if(scrollPos == maxX) {
                            scrollDir = -1;
                            scrollPause = 25;
                        } else {
                            scrollPos += scrollDir;

                            if(scrollPos > maxX)
                                scrollPos = (short)maxX;

                            int shift = charWidths[1][scrollChars[scrollIndex]] + space;
                            // Once the first visible glyph and its gap have fully scrolled past,
                            // the start moves to the next glyph.
                            if(scrollPos - scrollOffset >= shift) {
                                scrollOffset += shift;
                                scrollIndex++;
                            }
                        }
                    } else {
                        if(scrollPos == 0) {
                            scrollDir = 1;
                            scrollPause = 25;
                        } else {

                            scrollPos += scrollDir;
                            if(scrollPos < 0)
                                scrollPos = 0;

                            // When scrolling back past the current glyph's start, it steps back
                            // one glyph and subtracts that glyph's width plus gap.
                            if(scrollPos < scrollOffset) {
                                int shift = charWidths[1][scrollChars[--scrollIndex]] + space;
                                scrollOffset -= shift;
                            }
                        }
                    }
                }
            }
        }

        // The dialog images are drawn only on the full-repaint frame, centred at x 36 and 167 and
        // at y panelY; clearing the flag here makes that happen once.
        if((viewFlags & VIEW_DIALOGS) != 0) {
            viewFlags &= ~VIEW_DIALOGS;

            Image image;
            if( (image = dialogImages[0]) != null ) drawImageAt(image, g, 36 - (image.getWidth() >> 1), panelY - (image.getHeight() >> 1));
            if( (image = dialogImages[1]) != null ) drawImageAt(image, g, 167 - (image.getWidth() >> 1), panelY - (image.getHeight() >> 1));
        }
    }

    /**
     * Soft-key masks are honoured only while the matching arrow flag is set, so a key does nothing
     * when its option is not offered. Ok wins if both are held.
     */
    public static int getMenuAction() {
        if((GameCanvas.isKeyHeld(32768) && (viewFlags & VIEW_LEFT_ARROW) != 0))  return 1; // Ok
        if((GameCanvas.isKeyHeld(16384) && (viewFlags & VIEW_DIAMOND_ARROW) != 0)) return 2; // Cancel

        return 0;
    }

    /**
     * menuType 0 or 1 puts the list at tile row 7; 2 or 3 selects mode 0 or 1 centred vertically.
     * Main menu example, setupList(3, 4, 5, 0): mode 1, spacing 3, visible (14-0)/3 = 4, height
     * 12, listY = 6 + (14-12)/2 = 7.
     */
    public final void setupList(int menuType, int itemCount, int indexFrom, int selected) {
        if(menuType < 2) {
            listY = 7;
        } else {
            menuType -= 2;
            listY = -1;
        }

        listMode = (byte)menuType;

        if(listMode == 1)
            listValues = new byte[itemCount];

        listBase = (byte)indexFrom;

        // With a negative base the caller must fill listIndices with strings indices before
        // drawList runs.
        if(listBase < 0)
            listIndices = new byte[itemCount];

        BaseScreen.itemCount = (byte)itemCount;

        int spacing = listLayout[menuType][1];

        visibleItems = (byte)((14 - (listLayout[menuType][0] - spacing)) / spacing);
        if(visibleItems > BaseScreen.itemCount)
            visibleItems = BaseScreen.itemCount;

        listHeight = (byte)(visibleItems * spacing + (listLayout[menuType][0] - spacing));

        if(listY < 0) {
            listY = (short)( (byte)(6 + (14 - listHeight) / 2) );
        }

        // -1 keeps updateListSelection from erasing a highlight left by an earlier list.
        selectedItem = -1;
        updateListSelection(selected);
    }

    public static void clearList() {
        listValues = null;
        listIndices = null;
    }

    /**
     * Edits only tileMap: tile 94 overwrites the previous slot's rows in columns 2..19, then the
     * tileIndexTable pattern is stamped on the new slot, and VIEW_MENULIST asks drawList to
     * repaint. A negative newIndex only erases.
     */
    public static void updateListSelection(int newIndex) {
        if( (visibleSelected = selectedItem) >= 0) {
            if(visibleSelected >= visibleItems) {
                // The slot is clamped to the last visible row, because drawList scrolls so that a
                // selection beyond the window always sits on that row.
                visibleSelected = (byte)(visibleItems - 1);
            }

            int cY = listY + visibleSelected * listLayout[listMode][1];
            int endY = cY + listLayout[listMode][0];

            // stY indexes tileMap from column 2 of row cY, and endX 20 is exclusive, so each row
            // covers 18 cells, matching the 18-entry rows of the pattern.
            for(int stX = 2, stY = 2 + cY * BOARD_WIDTH, startPos = stY, endX = 20 ; cY != endY ; cY++, stX = 2, stY = startPos += BOARD_WIDTH) {

                while(stX != endX) {
                    tileMap[stY++] = 94;
                    stX++;
                }

            }
        }

        if(newIndex >= 0) {

            if( (selectedItem = (byte)newIndex) >= visibleItems)
                newIndex = visibleItems - 1;

            short[] index = tileIndexTable[listMode];
            int indexPos = 0,
                tileValue = 0;

            // Mode 0 example: listY 7, slot 3 gives rows 13 and 14.
            int cY = listY + newIndex * listLayout[listMode][1];
            int endY = cY + listLayout[listMode][0];

            for(int stX = 2, stY = 2 + cY * BOARD_WIDTH, startPos = stY, endX = 20 ; cY != endY ; cY++, stX = 2, stY = startPos += BOARD_WIDTH) {

                while(stX != endX) {
                    // Negative pattern entries leave the existing tile in place.
                    if( (tileValue = (int)index[indexPos++]) >= 0)
                        tileMap[stY] = (short)(tileValue);
                    stX++;
                    stY++;
                }

            }

            viewFlags |= VIEW_MENULIST;
        }
    }

    /**
     * Returns 1 for Ok (key 16 also counts as Ok), 2 for Cancel, 3 or 4 to decrease or increase a
     * value in mode 1, and 0 otherwise. Moving up or down wraps around: with 4 items, previous
     * from 0 gives 3.
     */
    public final int handleListInput() {
        int menuAction;
        if( (menuAction = getMenuAction()) != 0 || GameCanvas.isKeyHeld(16) ) {
            if(listMode == 0) {
                // A plain list loses its highlight when left; mode 1 keeps it.
                updateListSelection(-1);
            }

            return (menuAction == 2) ? 2 : 1;
        }

        int newIndex = selectedItem;

        if(GameCanvas.isKeyHeld(1)) { // next item
            newIndex++;
            if(newIndex == itemCount)
                newIndex = 0;
        } else
            if(GameCanvas.isKeyHeld(2)) { // previous item
                if(newIndex-- == 0)
                    newIndex = itemCount - 1;
            } else
                if(listMode != 0) {
                    if(GameCanvas.isKeyHeld(4)) // decrease value
                        return 3;
                    if(GameCanvas.isKeyHeld(8)) // increase value
                        return 4;
                }

        if(newIndex != selectedItem) {
            updateListSelection(newIndex);
        }

        return 0;
    }

    /**
     * Repaints only when VIEW_MENULIST is set. The window starts so that the selection is the last
     * visible row: 10 items, 7 visible and selected 8 give items 2..8.
     */
    public final void drawList(Graphics g) {
        if((viewFlags & VIEW_MENULIST) == 0) {
            return;
        }

        viewFlags &= ~VIEW_MENULIST;

        int startI = (selectedItem < visibleItems) ? 0 : (selectedItem - visibleItems + 1);
        int endI = startI + visibleItems;

        int spacing = listLayout[listMode][1] * 8;
        int cY = listLayout[listMode][2] + listY * 8 + 0;

        int scrollType = (visibleItems == itemCount) ? 0 : 1;
        // The bounds are end rows, not sizes; when the list scrolls, one extra row above and below
        // is redrawn for the arrows.
        drawBoard(g, 2, listY - scrollType, 20, listY + listHeight + 1 + scrollType);

        // Draw visible list items
        for(; startI < endI ; startI++, cY += spacing) {
            drawText(g, 0, 24, cY, strings[(listBase >= 0) ? (listBase + startI) : ((int)listIndices[startI])]);

            if(listMode != 0) {
                // The value is centred in the 144 px area starting at x 16, with two '<' widths
                // standing in for both arrows; + binds tighter than >>, so the whole difference is
                // halved. It is drawn one font-0 line below the label.
                int gapW = charWidth(1, '<') << 1;

                int strW = stringWidth(1, strings[(int)listValues[startI]]);

                int cX = 16 + (144 - (gapW + strW) >> 1);

                int y = cY + charSpacing[0][0];

                cX = drawText(g, 1, cX, y, "<");
                cX = drawText(g, 1, cX, y, strings[(int)listValues[startI]]);
                cX = drawText(g, 1, cX, y, ">");
            }
        }

        // Indicate more item(s)
        if(visibleItems < itemCount) {
            // Precedence makes this (SCREEN_WIDTH - width) >> 1, which centres the arrow.
            int x = SCREEN_WIDTH - arrowImages[ARROW_DOWN].getWidth() >> 1;

            if(selectedItem < itemCount - 1)
                drawImageAt(arrowImages[ARROW_DOWN], g, x, (listY + listHeight) * 8 + 2);
            if(selectedItem >= visibleItems)
                drawImageAt(arrowImages[ARROW_UP], g, x, listY * 8 - 2 - arrowImages[ARROW_UP].getHeight());
        }
    }

    /**
     * Picks the title from the state (main 31, info 34, info text 24 + the selectedItem just
     * confirmed, text only 35, language menus 33). It resets viewFlags to the soft keys for that
     * view, builds a list or a paged text, and ORs the state bits in last, so they survive the
     * reset and the flags set by the helpers.
     */
    public final void openMenu(int state) throws IOException {
        int menuIndex = (state & VIEW_MAINMENU) != 0 		? 31 :
                        (state & VIEW_INFO) != 0 			? 34 :
                        (state & VIEW_INFOTEXT) != 0 		? 24 + selectedItem :
                        (state & VIEW_TEXTONLY) != 0		? 35 : 33;

        viewFlags = (state & VIEW_LANGMENU) == 0 ? VIEW_DIAMOND_ARROW : 0;

        // list views can be confirmed
        if((state & (VIEW_MAINMENU | VIEW_SETTINGS_LANGMENU | VIEW_LANGMENU | VIEW_INFO)) != 0)
            viewFlags |= VIEW_LEFT_ARROW;

        loadBackground(0, menuIndex, 1, 0);

        if((state & VIEW_MAINMENU) != 0) {

            setupList(3, 4, 5, 0);
            // Value strings: the language name at 67 + language, and 44 or 45 for a toggle of 0 or
            // 1.
            listValues[0] = (byte)(67 + settings[0]);
            listValues[1] = (byte)(44 + settings[1]);
            listValues[2] = (byte)(44 + settings[2]);
            listValues[3] = (byte)(44 + settings[3]);

        } else {

            if((state & (VIEW_SETTINGS_LANGMENU | VIEW_LANGMENU)) != 0) {

                byte lang = settings[0];
                // Preselects the current language, or the first one while none has been chosen.
                setupList(0, 6, 67, lang >= 0 ? (int)lang : 0);

            } else {
                if((state & VIEW_INFO) != 0) {
                    setupList(0, 3, 24, selectedItem);
                } else {
                    setText(strings[(state & VIEW_INFOTEXT) != 0 ? (59 + selectedItem) : 62]);
                }
            }
        }

        viewFlags |= state;
    }

    /**
     * Returns 2 when the view is left, 1 when sound was switched on or a language was confirmed on
     * the startup language menu, and 0 otherwise.
     */
    public final int handleMenuInput() throws IOException {
        if((viewFlags & (VIEW_MAINMENU | VIEW_SETTINGS_LANGMENU | VIEW_LANGMENU | VIEW_INFO)) != 0) {
            int menuAction;
            if( (menuAction = handleListInput()) != 0 ) {
                if((viewFlags & VIEW_MAINMENU) != 0) {
                    if(menuAction == 2) {
                        viewFlags &= ~VIEW_MAINMENU;
                        updateListSelection(-1);
                        return 2;
                    }

                    //<editor-fold defaultstate="collapsed" desc="// selection handling">
                    if(selectedItem == 0) {
                        updateListSelection(-1);
                        openMenu(VIEW_SETTINGS_LANGMENU);
                        return 0;
                    }

                    // Ok on a toggle acts like increase. The setting index equals selectedItem, so
                    // items 1..3 change settings 1..3.
                    if(menuAction == 1)
                        menuAction = 4;

                    if(selectedItem != 0) {
                        int setting = 1 + selectedItem - 1;

                        settings[setting] += (byte)( (menuAction == 3) ? -1 : 1);

                        // Keeps toggles in 0..1 by wrapping: 0 minus 1 gives 1, and 1 plus 1 gives
                        // 0.
                        if(settings[setting] < 0)
                            settings[setting] = 1;
                        else
                            if(settings[setting] == 2)
                                settings[setting] = 0;

                        listValues[selectedItem] = (byte)(44 + settings[setting]);

                        viewFlags |= VIEW_MENULIST;

                        if(setting == 2 && settings[2] != 0)
                            GameCanvas.midlet.iDisplay.vibrate(1000);
                        else
                            if(setting == 1) {
                                // Switching sound off stops playback here; switching it on returns
                                // 1 instead.
                                if(settings[1] != 0)
                                    return 1;
                                
                                stopMusic();
                            }
                    }

                    //</editor-fold>

                } else {

                    if((viewFlags & (VIEW_SETTINGS_LANGMENU | VIEW_LANGMENU)) != 0) {
                        // Only Ok changes the language. The settings variant then rebuilds the
                        // main menu with the new strings.
                        if(menuAction == 1)
                            loadLanguage(selectedItem);

                        if((viewFlags & VIEW_SETTINGS_LANGMENU) != 0) {
                            openMenu(VIEW_MAINMENU);
                            return 0;
                        }

                        return 1;
                    }

                    if(menuAction == 2) {
                        viewFlags &= ~VIEW_INFO;
                        updateListSelection(-1);
                        return 2;
                    }

                    openMenu(VIEW_INFOTEXT);
                }
            }

        } else
            if(getMenuAction() != 0) {
                if((viewFlags & VIEW_INFOTEXT) == 0) {
                    viewFlags &= ~VIEW_TEXTONLY;
                    return 2;
                }
                viewFlags &= ~VIEW_INFOTEXT;
                openMenu(VIEW_INFO);

            } else {

                handleTextScroll();
            }

        return 0;
    }

    public final void drawScreen(Graphics g) {
        if((viewFlags & (VIEW_MAINMENU | VIEW_SETTINGS_LANGMENU | VIEW_LANGMENU | VIEW_INFO)) != 0) {
            drawList(g);
        } else {

            drawTextPage(g);
        }
    }

    /**
     * Splits text into display lines no wider than 168 px, breaking after '|' or before the word
     * that overflows. lastSpace is -2 when no space has been seen on the line, and -1 just after a
     * space; the next non-space position becomes the wrap point. pageOffsets ends up holding line
     * starts.
     */
    public final void setText(String text) {
        int offset                 = 0,
            pos                    = 0,
            lastSpace              = -2;

        byte indent                = charSpacing[1][1];
        int lineW                  = 0,
            lineBreak              = 0;

        currentText = null;
        currentText = text;

        pageOffsets = null;
        pageOffsets = new short[20];
        pageCount = 0;

        char charAt;

        int pageIndex = 0;
        while( pos != text.length() ) {
            // The '|' stays inside the line it ends, and drawGlyphs skips it; the next line starts
            // just after it.
            if( (charAt = text.charAt(pos)) == '|' ) {
                lastSpace = -1;
                lineBreak = 1;
                pos++;
            } else {
                if(charAt == ' ') {
                    lastSpace = -1;
                    // Skips a space that starts a line by moving the line start past it.
                    if(lineW == 0)
                        offset++;
                }

                lineW += charWidth(1, charAt) + indent;
                // The overflowing character is not consumed. The line restarts at the start of the
                // last word, or at this character when the line has no word start, so a 7
                // px-per-glyph text breaks after 24 glyphs (168 px).
                if(lineW > 168) {
                    lineBreak = 1;
                } else
                    if(lastSpace == -1) {
                        if( charAt != ' ')
                            lastSpace = pos;
                    }
            }

            if(lineBreak != 0) {
                lineBreak = 0;

                // Grows the array while one slot is still free, so the final line below always has
                // room.
                if(pageIndex == pageOffsets.length - 1) {
                    short[] newOffsets = new short[pageIndex + 20];
                    System.arraycopy(pageOffsets, 0, newOffsets, 0, pageIndex);

                    pageOffsets = null;
                    pageOffsets = newOffsets;
                }

                pageOffsets[pageIndex++] = (short)offset;
                pageCount++;

                offset = pos = (lastSpace >= 0 ? lastSpace : pos);
                lastSpace = -2;
                lineW = 0;

            } else pos++;

        }

        // Adds the trailing partial line; text ending right after a break adds nothing more.
        if(lineW != 0) {
            pageOffsets[pageIndex] = (short)offset;
            pageCount++;
        }

        textPage = 0;
        // Lines fill y 54..144, which holds 7 lines at the 12 px pitch of font 1.
        textTop = 54;
        textBottom = 144;

        viewFlags |= (VIEW_PAGEREPAINT);
        viewFlags &= ~VIEW_PAGETEXTONLY;
    }

    /**
     * Moves textTop down so that a short text sits centred in the band; 3 lines (36 px) in 90 px
     * add 27. It must run after setText, which resets textTop.
     */
    public static void centerText() {
        int textH = pageCount * (charSpacing[1][0] + 1);
        if(textH < textBottom - textTop) {
            int lineIndent = (textBottom - textTop);
            textTop += ((lineIndent - textH) >> 1);
        }
    }

    public static void handleTextScroll() {
        // Reads keyState directly, so a held key keeps scrolling one line per call; down stops
        // once the last line is visible (VIEW_PAGETEXTONLY).
        if((GameCanvas.keyState & 1) != 0 && (viewFlags & VIEW_PAGETEXTONLY) == 0) {
            textPage++;
            viewFlags |= VIEW_PAGEREPAINT;
        } else
            if( ((GameCanvas.keyState & 2) != 0) && textPage != 0 ) {
                textPage--;

                viewFlags |= VIEW_PAGEREPAINT;
                viewFlags &= ~VIEW_PAGETEXTONLY;
            }
    }

    public final void drawTextPage(Graphics g) {
        if((viewFlags & VIEW_PAGEREPAINT) == 0) {
            return;
        }

        viewFlags &= ~VIEW_PAGEREPAINT;

        // Draw boundary indicators
        int arrowW = arrowImages[ARROW_DOWN].getWidth();
        int arrowH = arrowImages[ARROW_DOWN].getHeight();

        int upY = (int)textTop - 2 - arrowH;
        int downY = (int)textBottom + 2;

        int maxY = downY + arrowH;
        // Redraws tile rows from the up arrow's row to one past the down arrow's bottom, rounded
        // up to whole tiles.
        drawBoard(g, 2, upY / 8, 24, (maxY / 8 + ((maxY % 8 != 0) ? 1 : 0)) + 1);

        // Display text
        int lines = (int)((textBottom - textTop) / (charSpacing[1][0] + 1));
        lines += (int)textPage;
        if(lines >= (int)pageCount) {
            lines = (int)pageCount;
            viewFlags |= VIEW_PAGETEXTONLY;
        }

        for (int index = (int)textPage, y = textTop; index < lines ; y += (int)((int)charSpacing[1][0] + 1)) {
            int offset = (int)pageOffsets[index];
            // A line runs to the next line's start, and the last one to the end of the text.
            int len = ((int)index != (int)pageCount - 1) ? ((int)pageOffsets[ (int)index + 1] - offset) : (int)(currentText.length() - offset);
            drawGlyphs(g, 1, 16, y, currentText, null, offset, len);
            index++;
        }

        // Draw arrows
        int cX = (16 + (168 - arrowW >> 1));
        if(textPage != 0)
            drawImageAt(arrowImages[ARROW_UP], g, (int)cX, (int)upY);
        if((viewFlags & VIEW_PAGETEXTONLY) == 0)
            drawImageAt(arrowImages[ARROW_DOWN], g, (int)cX, (int)downY);
    }

    /**
     * Rotates (x, y) by rot quarter turns about originPos into transformedPos; any rot other than
     * 0..2 acts as 3. Rot 1 maps (3, 1) with origin (10, 10) to (9, 13).
     */
    public static void rotatePoint(int x, int y, int rot) {
        int cornerX = originPos[0];
        int cornerY = originPos[1];

        int destX = 0, destY = 0;
        switch(rot) {
            case 0:
                destX = cornerX + x;
                destY = cornerY + y;
                break;
            case 1:
                destX = cornerX - y;
                destY = cornerY + x;
                break;
            case 2: {
                destX = cornerX - x;
                destY = cornerY - y;
                break;
            }
            default: {
                destX = cornerX + y;
                destY = cornerY - x;
                break;
            }
        }

        transformedPos[0] = destX;
        transformedPos[1] = destY;
    }

    /**
     * Rotates a rectangle the same way and stores its new top-left corner and size in clipRect;
     * quarter turns swap width and height. The -1 terms treat edges as inclusive pixels: rot 2
     * with (0, 0, 4, 2) about (10, 10) gives x 7..10 and y 9..10.
     */
    public static void setRotatedRect(int x, int y, int width, int height, int rot) {
        int cornerX = originPos[0];
        int cornerY = originPos[1];

        int destX = 0, destY = 0, temp = 0;
        switch(rot) {
            case 0:
                destX = cornerX + x;
                destY = cornerY + y;
                break;
            case 1:
                destX = cornerX - y - (height - 1);
                destY = cornerY + x;

                temp = width;
                width = height;
                height = temp;
                break;
            case 2: {
                destX = cornerX - x - (width - 1);
                destY = cornerY - y - (height - 1);
                break;
            }
            default: {
                destX = cornerX + y;
                destY = cornerY - x - (width - 1);

                temp = width;
                width = height;
                height = temp;

                break;
            }
        }

        clipRect[0] = destX;
        clipRect[1] = destY;
        clipRect[2] = width;
        clipRect[3] = height;
    }

    /**
     * Overlap test on half-open ranges, so rectangles that only share an edge do not intersect.
     */
    public static boolean intersectsRect(int boundX, int boundY, int boundW, int boundH) {
        if( (clipRect[0] < boundX + boundW) && (clipRect[0] + clipRect[2] > boundX) &&
            (clipRect[1] < boundY + boundH) && (clipRect[1] + clipRect[3] > boundY) ) {
            return true;
        }

        return false;
    }

    /**
     * Half-open bounds: the right and bottom edges are outside.
     */
    public static boolean containsPoint(int pX, int pY) {
        if( (pX >= clipRect[0]) && (pX < clipRect[0] + clipRect[2]) && (pY >= clipRect[1]) && (pY < clipRect[1] + clipRect[3])) {
            return true;
        }

        return false;
    }

    /**
     * Region code against clipRect: 1 left, 2 right, 8 above, 4 below; an inside point gives 0.
     */
    public static int outcode(int x, int y) {
        int code = 0;
        if(x < clipRect[0])
            code = 0x0001;
        else
            if(x >= clipRect[0] + clipRect[2]) {
            code |= 0x0002;
        }

        if(y < clipRect[1])
            code |= 0x0008;
        else
            if(y >= clipRect[1] + clipRect[3]) {
            code |= 0x0004;
        }

        return code;
    }

    /**
     * Moves only endpoint 1 along the line onto the clipRect edges and stores the first inside
     * point in originPos, returning true; endpoint 2 never moves. An endpoint already inside is
     * returned unchanged. It returns false once both endpoints lie outside the same side.
     */
    public static boolean clipLine(int x1, int y1, int x2, int y2) {
        int outcode1 = outcode(x1, y1);
        int outcode2 = outcode(x2, y2);

        if((outcode1 & outcode2) != 0)
            return false;

        // Slopes carry 10 fraction bits, and << binds looser than -, so this is
        // (y2-y1)*1024/(x2-x1). For (-10,0) to (10,20) the slope is 1024, and clipping at x 0
        // gives y1 = 10.
        int slope10 = (x1 != x2) ? (y2 - y1 << 10) / (x2 - x1) : 0;
        int slope01 = (y1 != y2) ? (x2 - x1 << 10) / (y2 - y1) : 0;

        do {
            if((outcode1 & 0x0001) != 0) {
                y1 += slope10 * ((clipRect[0]) - x1) >> 10;
                x1 = clipRect[0];
            } else
                if((outcode1 & 0x0002) != 0) {
                    y1 += slope10 * ((clipRect[0] + clipRect[2] - 1) - x1) >> 10;
                    x1 = clipRect[0] + clipRect[2] - 1;
                } else
                    if((outcode1 & 0x0004) != 0) {
                    x1 += slope01 * ((clipRect[1] + clipRect[3] - 1) - y1) >> 10;
                    y1 = clipRect[1] + clipRect[3] - 1;
                } else
                    if((outcode1 & 0x0008) != 0) {
                    x1 += slope01 * (clipRect[1] - y1) >> 10;
                    y1 = clipRect[1];
                }

            if( (outcode1 = outcode(x1, y1)) == 0 ) {
                originPos[0] = x1;
                originPos[1] = y1;

                return true;
            }

        } while( (outcode1 & outcode2) == 0);

        return false;
    }

    /**
     * Steps speed pixels along the major axis and a fixed-point fraction along the other. (0,0) to
     * (10,5) at speed 2 gives slope 512, lineDX 2048 and lineDY 1024, so each step moves 2 px in x
     * and 1 px in y. A vertical line forces slope 1025 and so mode 1.
     */
    public static void setLine(int x, int y, int dx, int dy, int speed) {
        int slope = (x != dx ? ((dy - y << 10) / (dx - x)) : ((1 << 10) + 1));
        if(slope < 0) slope *= -1;

        if(slope <= (1 << 10)) {
            lineDX = ((x < dx ? speed : -speed) << 10);
            lineDY = (y < dy ? slope : -slope) * speed;

            lineMode = 0;

        } else {
            slope = (y != dy ? ((dx - x << 10) / (dy - y)) : ((1 << 10) + 1));
            if(slope < 0) slope *= -1;

            lineDX = (x < dx ? slope : -slope) * speed;
            lineDY = ((y < dy ? speed : -speed) << 10);

            lineMode = 1;
        }

        lineCounter = 0;
        lineStep = 0;
    }

    /**
     * Writes into originPos a point offset sideways from (x, y) using the setLine direction. After
     * setLine at speed 1 from (0,0) to (10,5), stepLine(0, 0, 2) gives (-1, 2), which is
     * perpendicular to the step (2, 1).
     */
    public static void stepLine(int x, int y, int speed) {
        if(lineMode == 0) {
            originPos[0] = x + (((lineDY * -1 * speed) >> 10));
            originPos[1] = y + ( (lineDX > 0 ? speed : -speed) );
        } else {
            originPos[0] = x + ( (lineDY > 0 ? -speed : speed) );
            originPos[1] = y + (lineDX * speed >> 10);
        }
    }

    /**
     * Shows the clipW x clipH region at (clipX, clipY) of src at screen (x, y) by clipping and
     * shifting the whole image; the clip stays set afterwards.
     */
    public static void drawImageClipped(Image src, Graphics g, int clipX, int clipY, int clipW, int clipH, int x, int y) {
        g.setClip(x, y, clipW, clipH);
        g.drawImage(src, x - clipX, y - clipY, 20);
    }

    public static void drawImageAt(Image src, Graphics g, int x, int y) {
        g.setClip(x, y, src.getWidth(), src.getHeight());
        g.drawImage(src, x, y, 20);
    }

    /**
     * Like drawImageClipped, but trimmed to clipRect first; a w or h of 0 means the full image
     * size. For clipRect x 10, dX 4, w 20 and sX 0, the region is trimmed to w 14, sX 6, dX 10.
     */
    public static void drawImageRegion(Image image, Graphics g, int sX, int sY, int w, int h, int dX, int dY) {
        if(w == 0)
            w = image.getWidth();

        if(h == 0)
            h = image.getHeight();

        int clipX = clipRect[0];
        int clipBoundX = clipX + clipRect[2];

        int clipY = clipRect[1];
        int clipBoundY = clipY + clipRect[3];

        if( dX + w >= clipX && dX < clipBoundX && dY + h >= clipY && dY < clipBoundY) {
            if(dX < clipX) {
                w -= clipX - dX;
                if(w <= 0)
                    return;

                sX += clipX - dX;
                dX = clipX;
            }

            if(dX + w > clipBoundX)
                w -= dX + w - clipBoundX;

            if(dY < clipY) {
                h -= clipY - dY;
                if(h <= 0)
                    return;

                sY += clipY - dY;
                dY = clipY;
            }

            if(dY + h > clipBoundY)
                h -= dY + h - clipBoundY;

            g.setClip(dX, dY, w, h);
            g.drawImage(image, dX - sX, dY - sY, 20);
        }
    }

    /**
     * Writes value in decimal at dstPos and returns the digit count; value must be non-negative
     * and dst needs room. 305 is written as '5','0','3', then the outer pair is swapped to give
     * "305"; 0 writes "0".
     */
    public static int writeInt(int value, char[] dst, int dstPos) {
        int digit;
        int digits = 0;
        int pos = dstPos;

        // digits are written in reverse order, then swapped into place
        do {
            digit = value % 10;
            value /= 10;

            dst[pos++] = (char)(48 + digit);
            digits++;

        } while(value != 0);

        int lastPos = dstPos + digits;

        int temp = digits >> 1;
        char tempChar;

        while(temp-- != 0) {
            tempChar = dst[dstPos];
            lastPos--;
            dst[dstPos++] = dst[lastPos];
            dst[lastPos] = tempChar;
        }

        return digits;
    }

    /**
     * Sorts Chars ascending and applies every swap to the other two arrays, so each row stays
     * matched.
     */
    public static void sortPairs(short[] Chars, short[] xOffset, short[] Widths) {
        quickSort(Chars, xOffset, Widths, 0, Chars.length);
    }

    /**
     * Quicksort with three-way partitioning over Chars[off, off+len). Runs under 7 entries use
     * insertion sort. The pivot is a median of three, or of three medians when len exceeds 40. The
     * call recurses into the smaller side and loops on the larger, which bounds stack depth.
     */
    public static void quickSort(short[] Chars, short[] xOffset, short[] Widths, int off, int len) {
        while(true) {
            int end = off + len;

            if(len < 7) {
                for(int i = off ; i <= off + len - 1 ; i++) {
                    int j = i;
                    while((j > off) && (Chars[j - 1] > Chars[j])) {
                        swapEntries(Chars, xOffset, Widths, j, j - 1);
                        j--;
                    }
                }

                return;
            }

            int m = off + (len >> 1);
            int l = off;
            int n = end - 1;

            if(len > 40) {
                int s = len >> 3;
                l = median3(Chars, l, l + s, l + 2 * s);
                m = median3(Chars, m - s, m, m + s);
                n = median3(Chars, n - 2 * s, n - s, n);
            }

            m = median3(Chars, l, m, n);

            short v = Chars[m];

            int pivotIndex = off,
                b = off,

                c = end - 1,
                pivotLimit = c;

            while(true) {
                // b moves up over entries at or below the pivot and gathers those equal to it at
                // the front; c does the mirror from the end; the scans stop when they cross.
                while(b <= c && Chars[b] <= v) {
                    if(Chars[b] == v)
                        swapEntries(Chars, xOffset, Widths, pivotIndex++, b);

                    b++;
                }

                while(c >= b && Chars[c] >= v) {

                    if(Chars[c] == v)
                        swapEntries(Chars, xOffset, Widths, c, pivotLimit--);

                    c--;
                }

                if(b > c) break;

                swapEntries(Chars, xOffset, Widths, b++, c--);
            }

            // Move the runs equal to the pivot from both ends into the middle
            int left = b - pivotIndex;
            int right = pivotLimit - c;

            int lowSwaps = Math.min(pivotIndex - off, left);
            int highSwaps = Math.min(right, end - pivotLimit - 1);

            if(lowSwaps + highSwaps > 0) {
                int lim = off;
                for(int v2 = b - lowSwaps ; v2 < b ; v2++)
                    swapEntries(Chars, xOffset, Widths, lim++, v2);

                lim = b;
                for(int v2 = end - highSwaps ; v2 < end ; v2++)
                    swapEntries(Chars, xOffset, Widths, lim++, v2);
            }

            // Recurse into the smaller part, continue the loop with the other one
            if(left < right) {
                if(left > 1)
                    quickSort(Chars, xOffset, Widths, off, left);

                off = end - right;
                len = right;
            } else {
                if(right > 1)
                    quickSort(Chars, xOffset, Widths, end - right, right);

                len = left;
            }
        }
    }

    /**
     * Swaps rows index and offset in all three arrays; second may be null.
     */
    public static void swapEntries(short[] chars, short[] first, short[] second, int index, int offset) {
        short value = chars[index];

        chars[index] = chars[offset];
        chars[offset] = value;

        value = first[index];

        first[index] = first[offset];
        first[offset] = value;

        if(second != null) {
            value = second[index];
            second[index] = second[offset];
            second[offset] = value;
        }
    }

    /**
     * Returns the index of the middle of the three values.
     */
    public static int median3(short[] elements, int low, int feet, int height) {
        if(elements[low] < elements[feet]) {
            if(elements[feet] < elements[height])
                return feet;
            else if(elements[low] < elements[height])
                return height;
            else
                return low;
        } else if(elements[feet] > elements[height])
            return feet;
        else if(elements[low] > elements[height])
            return height;
        else
            return low;
    }

    /**
     * Returns the index of key or a negative value; list must be ascending.
     */
    public static int findIndex(short[] list, short key) {
        return binarySearch(list, 0, list.length, key);
    }

    /**
     * Searches [off, off+len) and returns the match, or -(insertion point + 1) when key is absent,
     * so every miss is negative: searching 47 in the digit codes 48..57 gives -1.
     */
    public static int binarySearch(short[] list, int off, int len, short key) {
        int high = off + len - 1;

        while(off <= high) {
            // + binds tighter than >>>, and the unsigned shift keeps the midpoint non-negative
            // even if the sum overflows.
            int mid = off + high >>> 1;

            short value = list[mid];
            if(value < key) {
                off = mid + 1;
            } else if(value <= key) {
                return mid;
            } else {
                high = mid - 1;
            }
        }

        return -(off + 1);
    }
}
