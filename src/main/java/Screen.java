/*
 * Provides the shared base for game screens: global state, settings persistence, a worker thread
 * for queued events, a bitmap font, music, a tile-map scene with a bottom text line, tile-built
 * menus, scrolling text pages, and 2D clipping and sorting helpers. Everything lives in static
 * fields, so every Screen instance shares one canvas, one tile map and one stateFlags word. The
 * first constructed instance loads settings and fonts and starts the worker thread. After that,
 * each frame calls handleInput or handleMenuInput and then drawCurrent. loadScene must run before
 * drawScene, and initMenu or setText before the matching draw.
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
 * Subclasses supply the per-screen logic through the abstract methods. The static helpers here
 * hold the state that outlives any single screen.
 */
public abstract class Screen implements Runnable {
   public static GameView canvas;
   /**
    * Counts painted frames. drawAnimation advances on odd values and the typewriter text advances
    * when it is divisible by 3.
    */
   public static int frameCounter;
   public static int globalCounter;
   public static int globalState;
   /**
    * Indices used: 0 is the language (-1 for none chosen), 1 is sound on/off, 2 and 3 are on/off
    * options cycled in the options menu, 8 marks saved progress and 9 is the MoreGames mode. Only
    * 0, 1, 3 and 8 are written by saveSettings.
    */
   public static byte[] settings = new byte[10];
   public static Random random = new Random(System.currentTimeMillis());
   public static Thread thread;
   /**
    * Set to 1 while the worker thread is busy with an event or has not yet reached its wait. It is
    * cleared by run() before each wait.
    */
   public static int running;
   public static Screen activeScreen;
   public static int eventCode;
   /**
    * The frame count of each animation strip, indexed by eventType. The strip in animFrames[i] is
    * split into frameCounts[i] equal-width frames laid out horizontally.
    */
   public static final int[] frameCounts = new int[]{2};
   public static Image[] animFrames = new Image[1];
   public static byte animFrame;
   public static byte eventType;
   public static short eventX;
   public static short eventY;
   /**
    * Indexed by settings[0]. loadLanguage appends ".txs" to pick the text resource.
    */
   public static final String[] languageCodes = new String[]{"en", "cs", "de", "fr", "es", "it"};
   /**
    * Entries 0..66 come from the language file. Entries 67..72 hold the fixed language names, so
    * text id 67 + settings[0] names the current language.
    */
   public static String[] texts = new String[73];
   /**
    * Per font, the character codes it can draw. The constructor sorts them with sortPairs so
    * indexOfChar can binary-search them. glyphOffsets and glyphWidths are parallel and keep the
    * same index after sorting.
    */
   public static final short[][] charCodes = new short[][]{
      {
         58,
         46,
         44,
         33,
         39,
         63,
         32,
         60,
         62,
         40,
         41,
         45,
         47,
         64,
         34,
         59,
         48,
         49,
         50,
         51,
         52,
         53,
         54,
         55,
         56,
         57,
         65,
         66,
         67,
         68,
         69,
         70,
         71,
         72,
         73,
         74,
         75,
         76,
         77,
         78,
         79,
         80,
         81,
         82,
         83,
         84,
         85,
         86,
         87,
         88,
         89,
         90,
         193,
         201,
         205,
         211,
         218,
         221,
         268,
         270,
         282,
         327,
         344,
         352,
         356,
         366,
         381,
         196,
         214,
         220,
         223,
         191,
         180,
         212,
         194,
         192,
         217,
         206,
         199
      },
      {
         48,
         49,
         50,
         51,
         52,
         53,
         54,
         55,
         56,
         57
      }
   };
   /**
    * The x position of each glyph inside the font's image strip. drawTextChars shifts the image
    * left by this amount so the glyph lands at the pen.
    */
   public static final short[][] glyphOffsets = new short[][]{
      {
         94,
         29,
         21,
         0,
         10,
         115,
         0,
         100,
         110,
         13,
         17,
         24,
         32,
         121,
         4,
         97,
         37,
         43,
         46,
         52,
         58,
         64,
         70,
         76,
         82,
         88,
         129,
         135,
         141,
         147,
         153,
         159,
         165,
         172,
         178,
         182,
         188,
         194,
         200,
         207,
         213,
         219,
         225,
         231,
         237,
         243,
         249,
         255,
         262,
         269,
         275,
         281,
         293,
         323,
         339,
         359,
         383,
         401,
         420,
         426,
         432,
         438,
         444,
         450,
         456,
         462,
         474,
         305,
         371,
         395,
         407,
         484,
         10,
         365,
         299,
         287,
         377,
         343,
         311
      },
      {
         0,
         5,
         8,
         13,
         18,
         23,
         28,
         33,
         38,
         43
      }
   };
   /**
    * The pixel width of each glyph, parallel to charCodes. Both the pen advance and the clip width
    * use it.
    */
   public static final short[][] glyphWidths = new short[][]{
      {
         3,
         3,
         3,
         4,
         3,
         6,
         5,
         5,
         5,
         4,
         4,
         5,
         5,
         8,
         6,
         3,
         6,
         3,
         6,
         6,
         6,
         6,
         6,
         6,
         6,
         6,
         6,
         6,
         6,
         6,
         6,
         6,
         7,
         6,
         4,
         6,
         6,
         6,
         7,
         6,
         6,
         6,
         6,
         6,
         6,
         6,
         6,
         7,
         7,
         6,
         6,
         6,
         6,
         6,
         4,
         6,
         6,
         6,
         6,
         6,
         6,
         6,
         6,
         6,
         6,
         6,
         6,
         6,
         6,
         6,
         7,
         6,
         3,
         6,
         6,
         6,
         6,
         4,
         6
      },
      {
         5,
         3,
         5,
         5,
         5,
         5,
         5,
         5,
         5,
         5
      }
   };
   /**
    * Per font, {glyph height, extra spacing between glyphs}. The height is the clip height and,
    * plus 1, the line pitch of text pages.
    */
   public static final byte[][] glyphSpacing = new byte[][]{
      {
         11,
         0
      },
      {
         6,
         0
      }
   };
   public static Image[] fontImages = new Image[2];
   /**
    * Per music set, the resource numbers that playMusic turns into "/res/<n>.mid" or ".mp3". The
    * parallel soundTypes entry picks the extension, with 1 meaning ".mid".
    */
   public static final byte[][] soundIds = new byte[][]{{0}, {10, 11, 12, 13, 20, 3}, {1}, {2}};
   public static final byte[][] soundTypes = new byte[][]{{1}, {1, 1, 1, 1, 1, 1}, {1}, {1}};
   /**
    * The index into soundIds of the set SoundManager currently holds, or -1 when none is loaded.
    * playSound does nothing while it is negative.
    */
   public static byte currentMusic = -1;
   /**
    * The last sound started by playSound and its argument. stopSound resets them to -1 and -2, and
    * restartMusicLater replays the sound only when neither sentinel is present.
    */
   public static byte lastSound = -1;
   public static byte lastSoundArg;
   public static Image tileSheet;
   /**
    * 16 columns by 20 rows of tile ids, one 8-pixel tile per cell of the 128×160 screen. loadScene
    * reads it and setMenuCursor patches it in place.
    */
   public static short[] tileMap;
   public static byte loadedGround = -1;
   public static byte textIndex;
   /**
    * The number of characters of texts[textIndex] already revealed by the typewriter effect in
    * drawScene.
    */
   public static byte textPos;
   public static short textX;
   public static short textY;
   /**
    * A bit set shared by scene, menu and text code: 1 full redraw, 2 and 4 enable the two action
    * keys in pollActionKey, 8 reveal the whole text line, 16 scrolling text line, 256 menu needs
    * redraw, 512/1024/2048/4096 menu states, 8192/16384 text pages, 1048576 text page needs
    * redraw, 2097152 last line visible.
    */
   public static int stateFlags;
   public static Image[] dialogImages = new Image[2];
   /**
    * The cached id of each dialog image, with bit 7 set when it was built in the highlighted
    * variant. A change of either part forces a rebuild.
    */
   public static byte[] dialogImageKeys = new byte[2];
   public static short textPixelWidth;
   /**
    * scrollPos is the current pixel scroll of a long text line. scrollIndex is the first glyph
    * that is partly visible, and scrollOffset is that glyph's pixel start, so scrollPos -
    * scrollOffset is how much of it is cut off.
    */
   public static short scrollPos;
   public static short scrollIndex;
   public static short scrollOffset;
   /**
    * The glyph index of each character of the scrolling line, computed once in loadScene so
    * drawScene avoids a binary search per frame.
    */
   public static short[] scrollGlyphs;
   public static short scrollDir;
   /**
    * Frames left to wait before moving. It is set to 25 at each end of the scroll.
    */
   public static short scrollPause;
   public static byte optionCount;
   public static byte visibleOptions;
   public static byte selectedOption;
   /**
    * setMenuCursor's copy of the previous selection, capped to the last visible row because
    * selections beyond it are shown there.
    */
   public static byte clampedSelection;
   public static byte optionIndexBase;
   public static short menuTop;
   public static byte menuHeight;
   public static byte[] optionTextIds;
   public static byte[] optionValues;
   public static byte menuType;
   /**
    * Highlight tiles for menu types 0 and 1, 14 per row, covering columns 1..14. Type 0 has 2 rows
    * and type 1 has 3, matching menuLayout[type][0]. Negative ids would leave the existing tile in
    * place.
    */
   public static final short[][] menuTiles = new short[][]{
      {
         12,
         13,
         13,
         13,
         13,
         13,
         13,
         13,
         13,
         13,
         13,
         13,
         13,
         14,
         46,
         47,
         47,
         47,
         47,
         47,
         47,
         47,
         47,
         47,
         47,
         47,
         47,
         48
      },
      {
         12,
         13,
         13,
         13,
         13,
         13,
         13,
         13,
         13,
         13,
         13,
         13,
         13,
         14,
         28,
         29,
         29,
         29,
         29,
         29,
         29,
         29,
         29,
         29,
         29,
         29,
         29,
         30,
         46,
         47,
         47,
         47,
         47,
         47,
         47,
         47,
         47,
         47,
         47,
         47,
         47,
         48
      }
   };
   /**
    * Per menu type, {highlight height in rows, row step between options, pixel y offset of the
    * label}.
    */
   public static final byte[][] menuLayout = new byte[][]{
      {
         2,
         2,
         3
      },
      {
         3,
         3,
         0
      }
   };
   public static String textContent;
   public static short textScrollLine;
   /**
    * The index in textContent where each wrapped line begins. Characters between two starts form
    * one line, including any '|' markers, which drawTextChars skips.
    */
   public static short[] lineStarts;
   public static short lineCount;
   /**
    * The pixel top and bottom of the text page viewport. centerText can move the top down.
    */
   public static short textScrollY;
   public static short textViewBottom;
   public static int topArrowIndex = 0;
   public static int bottomArrowIndex = 1;
   public static Image[] arrowImages = new Image[2];
   public static Image[] panelImages = new Image[2];
   /**
    * A shared in/out point. It is the origin for setTransform and setClipTransformed and receives
    * the results of clipLine and stepDrag.
    */
   public static int[] pointXY = new int[2];
   public static int[] transformedPoint = new int[2];
   /**
    * {x, y, width, height} of the current logical clip, used by the outcode, intersection and
    * drawImageInClip helpers. It is independent of the Graphics clip.
    */
   public static int[] clipRect = new int[4];
   /**
    * Per-step movement set by startDrag in 10-bit fixed point (1024 means 1 pixel). dragAxis is 0
    * when x changes fastest and 1 when y does.
    */
   public static int dragSpeedX;
   public static int dragSpeedY;
   public static byte dragAxis;
   public static int dragPosX;
   public static int dragPosY;

   public abstract void gotoState(int state) throws IOException;

   public abstract void reload();

   public abstract boolean update() throws IOException;

   public abstract void render(Graphics g);

   /**
    * Runs on the worker thread after queueEvent wakes it, so it executes while the constructor or
    * caller may be waiting on running.
    */
   public abstract void processEvent() throws IOException;

   public static int randomInt(int max) {
      // The result is always in 0..max-1 because the remainder's magnitude is below max. max of 0
      // throws ArithmeticException.
      return Math.abs(random.nextInt() % max);
   }

   // Stops the music and starts it again two seconds later from a separate thread.
   public void restartMusicLater() {
      // Captured before currentMusic is cleared, so the thread can reload the same set and replay
      // the last remembered sound.
      final byte music = currentMusic;
      final byte sound = lastSound;
      final byte soundArg = lastSoundArg;
      // Clearing currentMusic makes playMusic in the thread see a change and reload the set,
      // instead of returning early because the index is unchanged.
      currentMusic = -1;
      if (music >= 0) {
         new Thread() {
            private final int replayMusic;
            private final int replaySound;
            private final int replaySoundArg;
            private final Screen screen;

            {
               this.screen = Screen.this;
               this.replayMusic = music;
               this.replaySound = sound;
               this.replaySoundArg = soundArg;
            }

            public final void run() {
               try {
                  Thread.sleep(2000L);
               } catch (Exception e) {
               }

               this.screen.playMusic(this.replayMusic);
               // A lastSoundArg of -2 means stopSound ran after the last remembered sound, so
               // nothing is replayed.
               if (this.replaySound >= 0 && this.replaySoundArg != -2) {
                  Screen.playSound(this.replaySound, this.replaySoundArg, true);
               }
            }
         }.start();
      }
   }

   /**
    * Only the first instance initialises the shared state. Later instances return at once because
    * canvas is already set.
    */
   public Screen(GameView view) {
      try {
         if (canvas != null) {
            return;
         }

         canvas = view;
         resetSettings();
         // An absent property keeps mode 0, and any unrecognised value gives mode 3.
         // compareTo(...) == 0 is an exact, case-sensitive match.
         String moreGames = ((MIDlet)GameView.app).getAppProperty("MoreGames");
         byte moreGamesMode = 0;
         if (moreGames != null) {
            if (moreGames.compareTo("off") == 0) {
               moreGamesMode = 0;
            } else if (moreGames.compareTo("static") == 0) {
               moreGamesMode = 1;
            } else if (moreGames.compareTo("wap") == 0) {
               moreGamesMode = 2;
            } else {
               moreGamesMode = 3;
            }
         }

         settings[9] = moreGamesMode;

         // The record layout must match saveSettings: bytes for settings 0, 1, 3 and 8, then, if 8
         // is non-zero, SplashScreen.saveData followed by saveData[7] shorts of savedPath. Any
         // read failure restores the defaults but keeps the MoreGames mode.
         try {
            SaveManager.open("settings");
            byte[] data = SaveManager.load();
            if (data != null) {
               ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
               DataInputStream input = new DataInputStream(byteStream);
               settings[0] = input.readByte();
               settings[1] = input.readByte();
               settings[3] = input.readByte();
               settings[8] = input.readByte();
               if (settings[8] != 0) {
                  input.readFully(SplashScreen.saveData);
                  if (SplashScreen.saveData[7] != 0) {
                     SplashScreen.savedPath = new short[SplashScreen.saveData[7]];

                     for(int index = 0; index < SplashScreen.savedPath.length; ++index) {
                        SplashScreen.savedPath[index] = input.readShort();
                     }
                  }
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
            resetSettings();
            settings[9] = moreGamesMode;
         }

         GameView.resourceSet = 20;

         for(int index = 0; index < 2; ++index) {
            arrowImages[index] = canvas.buildImage(8 + index, 10, 0);
         }

         // Sorting by character code keeps offsets and widths aligned and is required before any
         // indexOfChar lookup.
         for(int font = 0; font < charCodes.length; ++font) {
            sortPairs(charCodes[font], glyphOffsets[font], glyphWidths[font]);
         }

         // Set to 1 before starting so the wait loop below blocks until run() clears it and
         // reaches its wait. This keeps a queueEvent from notifying before the worker is
         // listening.
         running = 1;
         thread = new Thread(this);
         thread.start();
         GameView.resourceSet = 20;
         animFrames[0] = canvas.buildImage(11, 12, 0);

         while(running != 0) {
            Thread.sleep(100L);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Writes the same layout the constructor reads. Only bit 0 of settings[8] is stored, and the
    * extra data follows only when that bit is set.
    */
   public static void saveSettings() {
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream output = new DataOutputStream(byteStream);

      try {
         output.write(settings[0]);
         output.write(settings[1]);
         output.write(settings[3]);
         output.write(settings[8] & 1);
         if ((settings[8] & 1) != 0) {
            output.write(SplashScreen.saveData);
            if (SplashScreen.saveData[7] != 0) {
               // Writes exactly saveData[7] entries, so savedPath must hold at least that many
               // values whenever saveData[7] is non-zero.
               for(int index = 0; index < SplashScreen.saveData[7]; ++index) {
                  output.writeShort(SplashScreen.savedPath[index]);
               }
            }
         }

         SaveManager.save(byteStream.toByteArray());
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * A language of -1 means no language chosen yet. enterState then preselects the first language
    * in the language menu.
    */
   public static void resetSettings() {
      settings[3] = 1;
      settings[2] = 1;
      settings[1] = 1;
      settings[0] = -1;
      settings[4] = 0;
      settings[5] = 1;
      settings[8] = 0;
      settings[9] = 0;
   }

   /**
    * The worker loop: mark idle, sleep until queueEvent notifies, then run the recorded screen's
    * processEvent. An exception ends the loop and the thread.
    */
   public void run() {
      try {
         while(true) {
            synchronized(thread) {
               running = 0;
               thread.wait();
            }

            activeScreen.processEvent();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Records the event in static fields before notifying, so processEvent reads them on the worker
    * thread. running stays 1 until the worker comes back round to its wait.
    */
   public final void queueEvent(int code, int type, int x, int y) {
      running = 1;
      activeScreen = this;
      eventCode = code;
      animFrame = 0;
      eventType = (byte)type;
      eventX = (short)x;
      eventY = (short)y;
      synchronized(thread) {
         thread.notify();
      }
   }

   /**
    * A negative eventType disables the animation. Otherwise the strip's frameWidth = image width /
    * frame count, so a 40-pixel strip of 2 frames draws frame 1 from source x 20 at (eventX,
    * eventY).
    */
   public static void drawAnimation(Graphics g) {
      if (eventType >= 0) {
         if ((frameCounter & 1) != 0) {
            ++animFrame;
            if (animFrame == frameCounts[eventType]) {
               animFrame = 0;
            }
         }

         int frameWidth = animFrames[eventType].getWidth() / frameCounts[eventType];
         drawImageClipped(animFrames[eventType], g, frameWidth * animFrame, 0, frameWidth, animFrames[eventType].getHeight(), eventX, eventY);
      }
   }

   /**
    * Reads the UTF-8 resource "/res/<name>" into lines, one entry per line-feed-terminated line,
    * stopping after 67 entries. Characters after the last line feed are never stored. Returns
    * false only on an IOException.
    */
   public final boolean loadTextFile(String name, String[] lines) {
      try {
         InputStreamReader reader = new InputStreamReader(this.getClass().getResourceAsStream(new StringBuffer().append("/res/").append(name).toString()), "UTF-8");
         StringBuffer line = new StringBuffer(100);
         int count = 0;

         int ch;
         while((ch = reader.read()) != -1) {
            // carriage returns and byte-order marks are ignored
            if (ch == 13 || ch == '\ufeff') {
               continue;
            }

            if (ch != 10) {
               line.append((char)ch);
               continue;
            }

            lines[count++] = line.toString();
            line.setLength(0);
            // 67 matches the texts entries reserved for file content. 67..72 hold the language
            // names.
            if (count == 67) {
               break;
            }
         }

         reader.close();
         return true;
      } catch (IOException e) {
         return false;
      }
   }

   public final void loadLanguage(int language) {
      // Reloads only when the language changes or nothing is loaded yet. The first load also fills
      // the fixed language names, and later loads clear only the file-loaded entries 0..66.
      if (settings[0] != language || texts[0] == null) {
         if (texts[0] != null) {
            for(int index = 67; index-- != 0; texts[index] = null) {
            }
         } else {
            texts[67] = "ENGLISH";
            texts[68] = "\u010cE\u0160TINA";
            texts[69] = "GERMAN";
            texts[70] = "FRENCH";
            texts[71] = "SPANISH";
            texts[72] = "ITALIAN";
         }

         // Stores the new language in settings[0] while building the file name, so the setting
         // changes even if loading then fails.
         if (this.loadTextFile(new StringBuffer().append(languageCodes[settings[0] = (byte)language]).append(".txs").toString(), texts)) {
            String text;
            int marker;
            // Replaces the "%VER%" marker in texts[62] with the MIDlet-Version property. The 5
            // skips the marker's length. When the property is absent, the text keeps the marker.
            if ((marker = (text = texts[62]).indexOf("%VER%")) != -1) {
               StringBuffer buffer = new StringBuffer(text.substring(0, marker));
               String version;
               if ((version = ((MIDlet)GameView.app).getAppProperty("MIDlet-Version")) != null) {
                  buffer.append(version);
                  buffer.append(text.substring(marker + 5));
                  texts[62] = null;
                  texts[62] = buffer.toString();
               }
            }
         }

      }
   }

   public static int charWidth(int font, char ch) {
      int index;
      // Characters missing from the font measure 0 and are not drawn.
      return (index = indexOfChar(charCodes[font], (short)ch)) >= 0 ? glyphWidths[font][index] : 0;
   }

   public final int stringWidth(int font, String text) {
      return measureText(font, text, (char[])null, 0, text.length());
   }

   /**
    * Sums width plus spacing for each known character and removes the trailing spacing. With
    * widths 3 and 6 and spacing 1 the result is 3+1+6+1-1 = 10. Empty input gives -spacing. Reads
    * from text when it is non-null, otherwise from chars.
    */
   public static int measureText(int font, String text, char[] chars, int offset, int length) {
      int width = 0;
      short[] codes = charCodes[font];
      short[] widths = glyphWidths[font];
      byte spacing = glyphSpacing[font][1];

      while(length-- != 0) {
         int index;
         if ((index = indexOfChar(codes, (short)(text != null ? text.charAt(offset++) : chars[offset++]))) >= 0) {
            width += widths[index] + spacing;
         }
      }

      return width - spacing;
   }

   public final int drawString(Graphics g, int font, int x, int y, String text) {
      return drawTextChars(g, font, x, y, text, (char[])null, 0, text.length());
   }

   /**
    * Draws each glyph by clipping to its width×height cell at the pen and drawing the whole font
    * strip shifted left by the glyph's offset. Anchor 20 is TOP|LEFT. Returns the pen x after the
    * last glyph, so calls can be chained, and restores the caller's clip at the end.
    */
   public static int drawTextChars(Graphics g, int font, int x, int y, String text, char[] chars, int offset, int length) {
      int clipY = g.getClipY();
      int clipHeight = g.getClipHeight();
      int clipX = g.getClipX();
      int clipWidth = g.getClipWidth();
      int penX = x;
      byte height = glyphSpacing[font][0];
      byte spacing = glyphSpacing[font][1];
      short[] codes = charCodes[font];
      short[] offsets = glyphOffsets[font];
      short[] widths = glyphWidths[font];
      Image fontImage = fontImages[font];

      while(length-- != 0) {
         char ch = text != null ? text.charAt(offset++) : chars[offset++];
         int index;
         // '|' is setText's forced line break and takes no space. A space advances the pen without
         // drawing.
         if (ch != '|' && (index = indexOfChar(codes, (short)ch)) >= 0) {
            short width = widths[index];
            if (ch != ' ') {
               g.setClip(penX, y, width, height);
               g.drawImage(fontImage, penX - offsets[index], y, 20);
            }

            penX += width + spacing;
         }
      }

      g.setClip(clipX, clipY, clipWidth, clipHeight);
      return penX;
   }

   /**
    * Always stops the current sound first, even when the set is unchanged. The previous set is
    * released before loading, so a failed load leaves currentMusic at -1.
    */
   public final void playMusic(int music) {
      stopSound();
      if (currentMusic != music) {
         if (currentMusic >= 0) {
            currentMusic = -1;
            SoundManager.release();
         }

         if (music >= 0) {
            int count;
            String[] files = new String[count = soundIds[music].length];

            while(count-- != 0) {
               files[count] = new StringBuffer().append("/res/").append(soundIds[music][count]).append(soundTypes[music][count] == 1 ? ".mid" : ".mp3").toString();
            }

            if (SoundManager.load(files, soundTypes[music])) {
               currentMusic = (byte)music;
            }

         }
      }
   }

   /**
    * Plays only when sound is enabled (settings[1]) and a set is loaded. The sound index is always
    * remembered in lastSound, but the argument only when remember is true.
    */
   public static void playSound(int sound, int arg, boolean remember) {
      if (settings[1] != 0 && currentMusic >= 0 && sound >= 0) {
         SoundManager.play(lastSound = (byte)sound, arg);
         if (remember) {
            lastSoundArg = (byte)arg;
         }
      }

   }

   public static void stopSound() {
      lastSoundArg = -2;
      lastSound = -1;
      SoundManager.stop();
   }

   /**
    * Reloads the tile map only when the ground index changes. The tile sheet and font image load
    * once and stay until unloadScene. Ends by requesting a full redraw through flag 1.
    */
   public final void loadScene(int ground, int textId, int leftImage, int rightImage) throws IOException {
      if (loadedGround != ground) {
         loadedGround = (byte)ground;
         DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream("/res/grnd"));
         // Each ground record is 320 bytes, one unsigned byte per tile, so ground 2 starts at byte
         // 640.
         input.skip(320 * ground);
         tileMap = null;
         tileMap = new short[320];

         for(int index = 0; index < 320; ++index) {
            tileMap[index] = (short)input.read();
         }

         input.close();
      }

      if (tileSheet == null) {
         tileSheet = Image.createImage("/res/ts.png");
      }

      if (fontImages[0] == null) {
         for(int font = 0; font <= 0; ++font) {
            fontImages[0] = Image.createImage(new StringBuffer().append("/res/fnt").append(0).append(".png").toString());
         }
      }

      textIndex = (byte)textId;
      textPos = 0;
      textX = 10;
      textY = 128;
      // text wider than the line scrolls back and forth
      if ((textPixelWidth = (short)stringWidth(0, texts[textIndex])) > 100) {
         stateFlags |= 16;
         scrollOffset = 0;
         scrollIndex = 0;
         scrollPos = 0;
         scrollDir = 1;
         scrollPause = 25;
         String text = texts[textIndex];
         scrollGlyphs = null;

         int length;
         for(scrollGlyphs = new short[length = text.length()]; length-- != 0; scrollGlyphs[length] = (short)indexOfChar(charCodes[0], (short)text.charAt(length))) {
         }
      }

      GameView.resourceSet = 20;
      int imageId = leftImage;
      int flag = 2;

      // Slot 0 uses leftImage and action flag 2, and slot 1 uses rightImage and flag 4. A set flag
      // selects variant 5 instead of 7 in buildImage. A negative id leaves the slot's previous
      // image untouched.
      for(int slot = 0; slot < 2; ++slot) {
         if (imageId >= 0) {
            byte key = (byte)imageId;
            if ((stateFlags & flag) != 0) {
               key |= 128;
            }

            if (dialogImages[slot] == null || key != dialogImageKeys[slot]) {
               dialogImages[slot] = null;
               dialogImages[slot] = canvas.buildImage(imageId, (stateFlags & flag) != 0 ? 5 : 7, 0);
               dialogImageKeys[slot] = key;
            }
         }

         imageId = rightImage;
         flag = 4;
      }

      stateFlags |= 1;
   }

   public static void unloadScene() {
      tileMap = null;
      loadedGround = -1;
      tileSheet = null;

      for(int font = 0; font <= 0; ++font) {
         fontImages[0] = null;
      }

      scrollGlyphs = null;
   }

   /**
    * Redraws tiles in columns col..colEnd-1 and rows row..rowEnd-1, then the bottom text line and
    * the dialog images. The do-while loops need colEnd > col and rowEnd > row, and a negative col
    * skips the tile pass.
    */
   public final void drawScene(Graphics g, int col, int row, int colEnd, int rowEnd) {
      if ((stateFlags & 1) != 0) {
         row = 0;
         col = 0;
         colEnd = 16;
         rowEnd = 20;
      } else if ((stateFlags & 16) != 0) {
         if (col < 0 || col > 1) {
            col = 1;
         }

         if (colEnd < 15) {
            colEnd = 15;
         }

         if (row < 0 || row > 16) {
            row = 16;
         }

         int textBottom = 128 + glyphSpacing[0][0];
         int minRowEnd = textBottom / 8;
         if (textBottom % 8 != 0) {
            ++minRowEnd;
         }

         if (rowEnd < minRowEnd) {
            rowEnd = minRowEnd;
         }
      }

      if (col >= 0) {
         // Converts a tile id to its cell in the sheet: with 16 tiles per sheet row, tile 37 is
         // taken from (40, 16).
         int tilesPerRow = tileSheet.getWidth() / 8;
         int rowStart;
         int tile = rowStart = col + row * 16;
         int startX = col * 8;
         int y = row * 8;
         int endX = colEnd * 8;
         int endY = rowEnd * 8;

         do {
            int x = startX;

            do {
               short tileId = tileMap[tile++];
               drawImageClipped(tileSheet, g, tileId % tilesPerRow * 8, tileId / tilesPerRow * 8, 8, 8, x + 0, y + 0);
               x += 8;
            } while(x != endX);

            rowStart += 16;
            tile = rowStart;
            y += 8;
         } while(y != endY);

         g.setClip(0, 0, 128, 160);
      }

      if (textIndex != -1) {
         String text = texts[textIndex];
         int length = text.length();
         if ((stateFlags & 16) == 0) {
            // The typewriter reveals one more character every third frame. Flag 8 shows the whole
            // line at once, and a full redraw repaints what is already revealed.
            if (length != textPos && frameCounter % 3 == 0 || (stateFlags & 8) != 0 || (stateFlags & 1) != 0) {
               if ((stateFlags & 8) != 0) {
                  stateFlags &= -9;
                  textPos = (byte)length;
               } else if (textPos != length) {
                  ++textPos;
               }

               if (textX < 0) {
                  // A negative textX means centred, computed once. The shift applies after the
                  // subtraction.
                  textX = (short)(128 - stringWidth(0, text) >> 1);
               }

               drawTextChars(g, 0, textX + 0, textY + 0, text, (char[])null, 0, textPos);
            }
         } else {
            int glyph = scrollIndex;
            byte spacing = glyphSpacing[0][1];
            byte height = glyphSpacing[0][0];
            int x = 10;

            // Draws glyphs from scrollIndex until the 110-pixel right edge. The first glyph loses
            // its left scrollPos - scrollOffset pixels by narrowing the clip and shifting the
            // source, and later glyphs are cut at the edge.
            while(x < 110) {
               short code = scrollGlyphs[glyph];
               int width = glyphWidths[0][code];
               int offset = glyphOffsets[0][code];
               if (glyph == scrollIndex) {
                  int shift = scrollPos - scrollOffset;
                  width -= shift;
                  offset += shift;
               } else if (width > 110 - x) {
                  width = 110 - x;
               }

               if (width != 0 && charCodes[0][code] != 32) {
                  g.setClip(x, 128, width, height);
                  g.drawImage(fontImages[0], x - offset, 128, 20);
               }

               x += width + spacing;
               ++glyph;
            }

            if (scrollPause != 0) {
               --scrollPause;
            } else if (scrollDir > 0) {
               int maxPos;
               // Moves 1 pixel per frame up to textPixelWidth - 100, the overflow beyond the
               // window, pausing 25 frames at each end.
               if (scrollPos == (maxPos = textPixelWidth - 100)) {
                  scrollDir = -1;
                  scrollPause = 25;
               } else {
                  if ((scrollPos += scrollDir) > maxPos) {
                     scrollPos = (short)maxPos;
                  }

                  // Once the scroll passes a whole glyph plus spacing, that glyph leaves the
                  // window. With a first glyph 6 wide and spacing 0, scrollPos 6 moves
                  // scrollOffset to 6 and scrollIndex to 1.
                  int step = glyphWidths[0][scrollGlyphs[scrollIndex]] + spacing;
                  if (scrollPos - scrollOffset >= step) {
                     scrollOffset += step;
                     ++scrollIndex;
                  }
               }
            } else if (scrollPos == 0) {
               scrollDir = 1;
               scrollPause = 25;
            } else {
               if ((scrollPos += scrollDir) < 0) {
                  scrollPos = 0;
               }

               // Scrolling back, stepping before the first glyph's start brings the previous glyph
               // back into view.
               if (scrollPos < scrollOffset) {
                  int step = glyphWidths[0][scrollGlyphs[--scrollIndex]] + spacing;
                  scrollOffset -= step;
               }
            }
         }
      }

      // Dialog images are drawn only on a full redraw, centred at (24,152) and (104,152), and the
      // redraw flag is consumed here.
      if ((stateFlags & 1) != 0) {
         stateFlags &= -2;
         Image image;
         if ((image = dialogImages[0]) != null) {
            drawImageAt(image, g, 24 - (image.getWidth() >> 1) + 0, 152 - (image.getHeight() >> 1) + 0);
         }

         Image image1;
         if ((image1 = dialogImages[1]) != null) {
            drawImageAt(image1, g, 104 - (image1.getWidth() >> 1), 152 - (image1.getHeight() >> 1) + 0);
         }
      }

   }

   /**
    * Returns 1 for the key with bit 32768 when flag 2 enables it, 2 for bit 16384 when flag 4
    * does, and 0 otherwise. Bit 32768 is checked first.
    */
   public static int pollActionKey() {
      if (GameView.wasPressed(32768) && (stateFlags & 2) != 0) {
         return 1;
      } else {
         return GameView.wasPressed(16384) && (stateFlags & 4) != 0 ? 2 : 0;
      }
   }

   /**
    * Types 0 and 1 start at tile row 2, and types 2 and 3 use the same layouts but are centred
    * vertically. Type 1 shows a value per option in optionValues. A negative textBase takes labels
    * from optionTextIds instead of consecutive texts.
    */
   public final void initMenu(int type, int count, int textBase, int selection) {
      if (type < 2) {
         menuTop = 2;
      } else {
         type -= 2;
         menuTop = -1;
      }

      if ((menuType = (byte)type) == 1) {
         optionValues = new byte[count];
      }

      if ((optionIndexBase = (byte)textBase) < 0) {
         optionTextIds = new byte[count];
      }

      optionCount = (byte)count;
      byte step = menuLayout[type][1];
      byte height = menuLayout[type][0];
      // The rows available are 12. For type 1 (height 3, step 3) that gives (12-0)/3 = 4 visible
      // options, and for type 0 (2, 2) it gives 6, capped at the option count.
      if ((visibleOptions = (byte)((12 - (height - step)) / step)) > optionCount) {
         visibleOptions = optionCount;
      }

      menuHeight = (byte)(visibleOptions * step + (height - step));
      if (menuTop < 0) {
         // Centres the menu in rows 2..13. Four type-1 options fill 12 rows, so menuTop stays 2.
         menuTop = (short)(byte)(2 + (12 - menuHeight) / 2);
      }

      // -1 tells setMenuCursor there is no old highlight to erase.
      selectedOption = -1;
      setMenuCursor(selection);
   }

   public static void clearMenuBuffers() {
      optionValues = null;
      optionTextIds = null;
   }

   // Erases the highlight of the previous selection and draws it for the new one into the tile map.
   public static void setMenuCursor(int selection) {
      // Erasing fills columns 1..14 with tile 33 over the old highlight rows. A selection beyond
      // the visible count is shown on the last visible row, so it is clamped the same way.
      if ((clampedSelection = selectedOption) >= 0) {
         if (clampedSelection >= visibleOptions) {
            clampedSelection = (byte)(visibleOptions - 1);
         }

         int row = menuTop + clampedSelection * menuLayout[menuType][1];
         int endRow = row + menuLayout[menuType][0];
         int rowStart;
         int index = rowStart = 1 + row * 16;

         do {
            int col = 1;

            do {
               tileMap[index++] = 33;
            } while(++col != 15);

            rowStart += 16;
            index = rowStart;
         } while(++row != endRow);
      }

      // A negative selection only erases. Otherwise the highlight tiles are copied row by row and
      // the menu is flagged for redraw.
      if (selection >= 0) {
         if ((selectedOption = (byte)selection) >= visibleOptions) {
            selection = visibleOptions - 1;
         }

         short[] tiles = menuTiles[menuType];
         int tile = 0;
         int row = menuTop + selection * menuLayout[menuType][1];
         int endRow = row + menuLayout[menuType][0];
         int rowStart;
         int index = rowStart = 1 + row * 16;

         do {
            int col = 1;

            do {
               short tileId;
               if ((tileId = tiles[tile++]) >= 0) {
                  tileMap[index] = tileId;
               }

               ++index;
            } while(++col != 15);

            rowStart += 16;
            index = rowStart;
         } while(++row != endRow);

         stateFlags |= 256;
      }

   }

   /**
    * Returns 0 while navigating, 1 to confirm (action key 1 or key bit 16), 2 for action key 2,
    * and 3 or 4 for key bits 4 and 8 on value menus. Moving past either end wraps around.
    */
   public final int handleMenuInput() {
      int action;
      if ((action = pollActionKey()) == 0 && !GameView.wasPressed(16)) {
         int selection = selectedOption;
         if (GameView.wasPressed(1)) {
            ++selection;
            if (selection == optionCount) {
               selection = 0;
            }
         } else if (GameView.wasPressed(2)) {
            if (selection-- == 0) {
               selection = optionCount - 1;
            }
         } else if (menuType != 0) {
            if (GameView.wasPressed(4)) {
               return 3;
            }

            if (GameView.wasPressed(8)) {
               return 4;
            }
         }

         if (selection != selectedOption) {
            setMenuCursor(selection);
         }

         return 0;
      } else {
         // Plain menus drop their highlight on confirm or back. Value menus keep it because they
         // stay open while values change.
         if (menuType == 0) {
            setMenuCursor(-1);
         }

         return action == 2 ? 2 : 1;
      }
   }

   public final void drawMenu(Graphics g) {
      if ((stateFlags & 256) != 0) {
         stateFlags &= -257;
         // Scrolls so the selection stays on the last visible row. With 6 options, 4 visible and
         // selection 5, rows show options 2..5.
         int first = selectedOption < visibleOptions ? 0 : selectedOption - visibleOptions + 1;
         int last = first + visibleOptions;
         int rowStep = menuLayout[menuType][1] * 8;
         int y = menuLayout[menuType][2] + menuTop * 8 + 0;
         // When the list scrolls, one more tile row above and below is redrawn so stale arrows are
         // covered.
         int extraRow = visibleOptions == optionCount ? 0 : 1;
         this.drawScene(g, 1, menuTop - extraRow, 15, menuTop + menuHeight + 1 + extraRow);

         for(; first < last; ++first) {
            drawString(g, 0, 16, y, texts[optionIndexBase >= 0 ? optionIndexBase + first : (int)optionTextIds[first]]);
            if (menuType != 0) {
               // Centres "<value>" within the 112 pixels starting at x 8. The shift applies to the
               // whole difference, and the value line sits one glyph height below the label.
               int valueX = 8 + (112 - ((charWidth(0, '<') << 1) + stringWidth(0, texts[optionValues[first]])) >> 1);
               int valueY = y + glyphSpacing[0][0];
               drawString(g, 0, drawString(g, 0, drawString(g, 0, valueX, valueY, "<"), valueY, texts[optionValues[first]]), valueY, ">");
            }

            y += rowStep;
         }

         if (visibleOptions < optionCount) {
            // The shift applies after the subtraction, centring the arrow on the 128-pixel screen.
            // arrowImages[bottomArrowIndex] goes below the list while later options remain, and
            // arrowImages[topArrowIndex] above it once the list has scrolled.
            int arrowX = 128 - arrowImages[bottomArrowIndex].getWidth() >> 1;
            if (selectedOption < optionCount - 1) {
               drawImageAt(arrowImages[bottomArrowIndex], g, arrowX, (menuTop + menuHeight) * 8 + 2);
            }

            if (selectedOption >= visibleOptions) {
               drawImageAt(arrowImages[topArrowIndex], g, arrowX, menuTop * 8 - 2 - arrowImages[topArrowIndex].getHeight());
            }
         }

      }
   }

   /**
    * Builds one menu or text state from its flag: picks the title text, resets stateFlags with the
    * action keys it allows, loads the scene, then sets up a menu or a text page. The flags are
    * added last so the state stays recorded.
    */
   public final void enterState(int flags) throws IOException {
      int textId;
      if ((flags & 512) != 0) {
         textId = 31;
      } else if ((flags & 4096) != 0) {
         textId = 34;
      } else if ((flags & 8192) != 0) {
         textId = 24 + selectedOption;
      } else if ((flags & 16384) != 0) {
         textId = 35;
      } else {
         textId = 33;
      }

      // Flag 2048 disables both action keys. Every other state enables key 2, and the menu states
      // (mask 7680) also enable key 1.
      stateFlags = (flags & 2048) != 0 ? 0 : 4;
      if ((flags & 7680) != 0) {
         stateFlags |= 2;
      }

      this.loadScene(0, textId, 1, 0);
      if ((flags & 512) != 0) {
         this.initMenu(3, 4, 5, 0);
         // Value text ids: 67 + language gives the language's name, and 44 or 45 show the 0/1
         // state of settings 1..3.
         optionValues[0] = (byte)(67 + settings[0]);
         optionValues[1] = (byte)(44 + settings[1]);
         optionValues[2] = (byte)(44 + settings[2]);
         optionValues[3] = (byte)(44 + settings[3]);
      } else if ((flags & 3072) != 0) {
         byte language;
         this.initMenu(0, 6, 67, (language = settings[0]) >= 0 ? (int)language : 0);
      } else if ((flags & 4096) != 0) {
         this.initMenu(0, 3, 24, selectedOption);
      } else {
         this.setText(texts[(flags & 8192) != 0 ? 59 + selectedOption : 62]);
      }

      stateFlags |= flags;
   }

   public final int handleInput() throws IOException {
      if ((stateFlags & '\u1e00') != 0) {
         int action;
         if ((action = this.handleMenuInput()) != 0) {
            if ((stateFlags & 512) != 0) {
               if (action == 2) {
                  stateFlags &= -513;
                  setMenuCursor(-1);
                  return 2;
               }

               // Option 0 of the options menu opens the language menu. Flag 1024 makes the
               // language menu return here afterwards.
               if (selectedOption == 0) {
                  setMenuCursor(-1);
                  this.enterState(1024);
                  return 0;
               }

               if (action == 1) {
                  action = 4;
               }

               if (selectedOption != 0) {
                  // Options 1..3 map directly to settings 1..3. Each toggles between 0 and 1:
                  // stepping down from 0 gives 1 and stepping up from 1 gives 0, with confirm
                  // treated as a step up.
                  int option = 1 + selectedOption - 1;
                  if ((settings[option] += action == 3 ? -1 : 1) < 0) {
                     settings[option] = 1;
                  } else if (settings[option] == 2) {
                     settings[option] = 0;
                  }

                  optionValues[selectedOption] = (byte)(44 + settings[option]);
                  stateFlags |= 256;
                  // Turning vibration on gives a 1000 ms sample. Turning sound on returns 1 to the
                  // caller, and turning it off stops the playing sound at once.
                  if (option == 2 && settings[2] != 0) {
                     GameView.app.iDisplay.vibrate(1000);
                  } else if (option == 1) {
                     if (settings[1] != 0) {
                        return 1;
                     }

                     stopSound();
                  }
               }
            } else {
               if ((stateFlags & 3072) != 0) {
                  if (action == 1) {
                     // Only a confirm applies the chosen language. Action key 2 leaves it
                     // unchanged but still leaves the menu.
                     this.loadLanguage(selectedOption);
                  }

                  if ((stateFlags & 1024) != 0) {
                     this.enterState(512);
                     return 0;
                  }

                  return 1;
               }

               if (action == 2) {
                  stateFlags &= -4097;
                  setMenuCursor(-1);
                  return 2;
               }

               // Confirm in the 4096 menu opens the text page for the selected item, whose text id
               // is 59 + selectedOption.
               this.enterState(8192);
            }
         }
      } else if (pollActionKey() != 0) {
         // On pages other than 8192, action key 1 or 2 clears the page flag and returns 2. From an
         // 8192 page it goes back to the 4096 menu with the same option selected.
         if ((stateFlags & 8192) == 0) {
            stateFlags &= -16385;
            return 2;
         }

         stateFlags &= -8193;
         this.enterState(4096);
      } else {
         scrollTextInput();
      }

      return 0;
   }

   public final void drawCurrent(Graphics g) {
      if ((stateFlags & '\u1e00') != 0) {
         this.drawMenu(g);
      } else {
         this.drawText(g);
      }

   }

   // Splits the text into lines of at most 108 pixels, breaking at spaces or at '|'.
   public final void setText(String text) {
      // breakAt is -2 when no space has been seen on the line, -1 just after a space, or the index
      // of the first character of the last word. A line overflowing 108 pixels restarts at that
      // word, or at the overflowing character when there is none.
      int breakAt = -2;
      byte spacing = glyphSpacing[0][1];
      int newLine = 0;
      textContent = null;
      textContent = text;
      lineStarts = null;
      lineStarts = new short[20];
      lineCount = 0;
      int pos = 0;
      int width = 0;
      int lineStart = 0;
      int line = 0;

      while(pos != text.length()) {
         char ch;
         if ((ch = text.charAt(pos)) == '|') {
            ++pos;
            breakAt = -1;
            newLine = 1;
         } else {
            if (ch == ' ') {
               breakAt = -1;
               // Only a space at the very start of a line is skipped, by moving lineStart past it.
               // Its width is still counted.
               if (width == 0) {
                  ++lineStart;
               }
            }

            if ((width += charWidth(0, ch) + spacing) > 108) {
               newLine = 1;
            } else if (breakAt == -1 && ch != ' ') {
               breakAt = pos;
            }
         }

         if (newLine != 0) {
            newLine = 0;
            // Growing while one slot remains keeps room for the final partial line written after
            // the loop.
            if (line == lineStarts.length - 1) {
               short[] grown = new short[line + 20];
               System.arraycopy(lineStarts, 0, grown, 0, line);
               lineStarts = null;
               lineStarts = grown;
            }

            lineStarts[line++] = (short)lineStart;
            ++lineCount;
            lineStart = breakAt >= 0 ? breakAt : pos;
            pos = lineStart;
            breakAt = -2;
            width = 0;
            continue;
         }

         ++pos;
      }

      if (width != 0) {
         lineStarts[line] = (short)lineStart;
         ++lineCount;
      }

      // Resets the page to its first line in the 16..104 viewport, requests a redraw and clears
      // the end-reached flag.
      textScrollLine = 0;
      textScrollY = 16;
      textViewBottom = 104;
      stateFlags |= 1048576;
      stateFlags &= -2097153;
   }

   public static void centerText() {
      int textHeight;
      // Pitch is glyph height + 1. Three lines of height 11 need 36 of the 88 pixels, so the top
      // moves from 16 to 16 + 26 = 42.
      if ((textHeight = lineCount * (glyphSpacing[0][0] + 1)) < textViewBottom - textScrollY) {
         textScrollY = (short)(textScrollY + (textViewBottom - textScrollY - textHeight >> 1));
      }

   }

   public static void scrollTextInput() {
      // Moves one line per call while the key is held. Forward movement stops once drawText has
      // flagged the last line as visible, and moving back clears that flag.
      if ((GameView.heldKeys & 1) != 0 && (stateFlags & 2097152) == 0) {
         ++textScrollLine;
         stateFlags |= 1048576;
      } else if ((GameView.heldKeys & 2) != 0 && textScrollLine != 0) {
         --textScrollLine;
         stateFlags |= 1048576;
         stateFlags &= -2097153;
      }

   }

   public final void drawText(Graphics g) {
      if ((stateFlags & 1048576) != 0) {
         stateFlags &= -1048577;
         int arrowWidth = arrowImages[bottomArrowIndex].getWidth();
         int arrowHeight = arrowImages[bottomArrowIndex].getHeight();
         int topArrowY = textScrollY - 2 - arrowHeight;
         int bottomArrowY = textViewBottom + 2;
         int bottom = bottomArrowY + arrowHeight;
         int bottomRow = bottom / 8;
         if (bottom % 8 != 0) {
            ++bottomRow;
         }

         // Repaints the tile background from the top arrow's row to one row past the bottom
         // arrow's row before drawing lines over it.
         this.drawScene(g, 1, topArrowY / 8, 16, bottomRow + 1);
         int lastLine;
         // The number of lines that fit, plus the first shown line. Reaching the end caps it and
         // sets the end flag that stops scrollTextInput.
         if ((lastLine = (textViewBottom - textScrollY) / (glyphSpacing[0][0] + 1) + textScrollLine) >= lineCount) {
            lastLine = lineCount;
            stateFlags |= 2097152;
         }

         int y = textScrollY;

         for(int line = textScrollLine; line < lastLine; ++line) {
            short start = lineStarts[line];
            // Each line ends where the next starts, and the last runs to the end of textContent.
            int length = line != lineCount - 1 ? lineStarts[line + 1] - start : textContent.length() - start;
            drawTextChars(g, 0, 10, y, textContent, (char[])null, start, length);
            y += glyphSpacing[0][0] + 1;
         }

         // Arrows are centred within the 108-pixel text column starting at x 10.
         int arrowX = 10 + (108 - arrowWidth >> 1);
         if (textScrollLine != 0) {
            drawImageAt(arrowImages[topArrowIndex], g, arrowX, topArrowY);
         }

         if ((stateFlags & 2097152) == 0) {
            drawImageAt(arrowImages[bottomArrowIndex], g, arrowX, bottomArrowY);
         }
      }

   }

   /**
    * Rotates (dx, dy) by rotation quarter turns about pointXY and stores the result in
    * transformedPoint. Rotation 1 with (3, 1) gives origin + (-1, 3). Any value other than 0..2 is
    * treated as 3.
    */
   public static void setTransform(int dx, int dy, int rotation) {
      int x;
      int y;
      int originX = pointXY[0];
      int originY = pointXY[1];
      switch(rotation) {
         case 0:
            x = originX + dx;
            y = originY + dy;
            break;
         case 1:
            x = originX - dy;
            y = originY + dx;
            break;
         case 2:
            x = originX - dx;
            y = originY - dy;
            break;
         default:
            x = originX + dy;
            y = originY - dx;
      }

      transformedPoint[0] = x;
      transformedPoint[1] = y;
   }

   /**
    * Applies the same rotation to a rectangle. The size - 1 corrections make the rotated box cover
    * the same cells, so rotation 2 with (0,0) and size 4×2 spans originX-3..originX and
    * originY-1..originY. Rotations 1 and 3 swap width and height.
    */
   public static void setClipTransformed(int dx, int dy, int width, int height, int rotation) {
      int x;
      int y;
      int originX = pointXY[0];
      int originY = pointXY[1];
      switch(rotation) {
         case 0:
            x = originX + dx;
            y = originY + dy;
            break;
         case 1: {
            x = originX - dy - (height - 1);
            y = originY + dx;
            int swap = width;
            width = height;
            height = swap;
            break;
         }
         case 2:
            x = originX - dx - (width - 1);
            y = originY - dy - (height - 1);
            break;
         default: {
            x = originX + dy;
            y = originY - dx - (width - 1);
            int swap = width;
            width = height;
            height = swap;
         }
      }

      clipRect[0] = x;
      clipRect[1] = y;
      clipRect[2] = width;
      clipRect[3] = height;
   }

   /**
    * Strict overlap with clipRect: rectangles that only share an edge do not intersect.
    */
   public static boolean rectIntersects(int x, int y, int width, int height) {
      return clipRect[0] < x + width && clipRect[0] + clipRect[2] > x && clipRect[1] < y + height && clipRect[1] + clipRect[3] > y;
   }

   public static boolean clipContains(int x, int y) {
      // Half-open test: the right and bottom edges of clipRect are outside.
      return x >= clipRect[0] && x < clipRect[0] + clipRect[2] && y >= clipRect[1] && y < clipRect[1] + clipRect[3];
   }

   /**
    * Bits: 1 left, 2 right, 8 above, 4 below clipRect. A point can have one horizontal and one
    * vertical bit.
    */
   public static int clipOutcode(int x, int y) {
      int code = 0;
      if (x < clipRect[0]) {
         code = 1;
      } else if (x >= clipRect[0] + clipRect[2]) {
         code = 2;
      }

      if (y < clipRect[1]) {
         code |= 8;
      } else if (y >= clipRect[1] + clipRect[3]) {
         code |= 4;
      }

      return code;
   }

   // Clips the line against clipRect using outcodes and 10-bit fixed-point slopes; the clipped start point goes to pointXY.
   public static boolean clipLine(int x1, int y1, int x2, int y2) {
      int code1 = clipOutcode(x1, y1);
      int code2 = clipOutcode(x2, y2);
      // Both ends outside on the same side means the segment cannot cross the clip.
      if ((code1 & code2) != 0) {
         return false;
      } else {
         // Slopes are 10-bit fixed point. For (-10,0)-(10,10), slopeY is 512, so moving the start
         // to x 0 adds 512*10>>10 = 5 to y. Only the start point moves, and the end point is never
         // clipped.
         int slopeY = x1 != x2 ? (y2 - y1 << 10) / (x2 - x1) : 0;
         int slopeX = y1 != y2 ? (x2 - x1 << 10) / (y2 - y1) : 0;

         do {
            if ((code1 & 1) != 0) {
               y1 += slopeY * (clipRect[0] - x1) >> 10;
               x1 = clipRect[0];
            } else if ((code1 & 2) != 0) {
               y1 += slopeY * (clipRect[0] + clipRect[2] - 1 - x1) >> 10;
               x1 = clipRect[0] + clipRect[2] - 1;
            } else if ((code1 & 4) != 0) {
               x1 += slopeX * (clipRect[1] + clipRect[3] - 1 - y1) >> 10;
               y1 = clipRect[1] + clipRect[3] - 1;
            } else if ((code1 & 8) != 0) {
               x1 += slopeX * (clipRect[1] - y1) >> 10;
               y1 = clipRect[1];
            }

            // Repeats until the start lands inside or shares a side with the end, which is a
            // rejection.
            if ((code1 = clipOutcode(x1, y1)) == 0) {
               pointXY[0] = x1;
               pointXY[1] = y1;
               return true;
            }
         } while((code1 & code2) == 0);

         return false;
      }
   }

   /**
    * Picks the faster-changing axis from the absolute 10-bit slope. A vertical line gets 1025 so
    * it counts as y-major. From (0,0) to (10,5) at speed 2: slope 512, dragSpeedX 2048, dragSpeedY
    * 1024, axis 0.
    */
   public static void startDrag(int x1, int y1, int x2, int y2, int speed) {
      int slope;
      if ((slope = x1 != x2 ? (y2 - y1 << 10) / (x2 - x1) : 1025) < 0) {
         slope *= -1;
      }

      if (slope <= 1024) {
         dragSpeedX = (x1 < x2 ? speed : -speed) << 10;
         dragSpeedY = (y1 < y2 ? slope : -slope) * speed;
         dragAxis = 0;
      } else {
         int inverseSlope;
         if ((inverseSlope = y1 != y2 ? (x2 - x1 << 10) / (y2 - y1) : 1025) < 0) {
            inverseSlope *= -1;
         }

         dragSpeedX = (x1 < x2 ? inverseSlope : -inverseSlope) * speed;
         dragSpeedY = (y1 < y2 ? speed : -speed) << 10;
         dragAxis = 1;
      }

      dragPosY = 0;
      dragPosX = 0;
   }

   /**
    * Offsets (x, y) across the drag direction by distance. With dragSpeedY 1024 on axis 0 and
    * distance 3, the point moves by (-3, +3). The x-part scales with the stored speed.
    */
   public static void stepDrag(int x, int y, int distance) {
      if (dragAxis == 0) {
         pointXY[0] = x + (dragSpeedY * -1 * distance >> 10);
         pointXY[1] = y + (dragSpeedX > 0 ? distance : -distance);
      } else {
         pointXY[0] = x + (dragSpeedY > 0 ? -distance : distance);
         pointXY[1] = y + (dragSpeedX * distance >> 10);
      }

   }

   /**
    * Draws the width×height region at (srcX, srcY) of a sheet at (x, y) by clipping and offsetting
    * the whole image. It leaves the clip set to that cell.
    */
   public static void drawImageClipped(Image image, Graphics g, int srcX, int srcY, int width, int height, int x, int y) {
      g.setClip(x, y, width, height);
      g.drawImage(image, x - srcX, y - srcY, 20);
   }

   public static void drawImageAt(Image image, Graphics g, int x, int y) {
      g.setClip(x, y, image.getWidth(), image.getHeight());
      g.drawImage(image, x, y, 20);
   }

   /**
    * A zero width or height means the full image size. The source region is trimmed to clipRect,
    * moving the source origin along with a trimmed left or top edge, and nothing is drawn when no
    * area remains.
    */
   public static void drawImageInClip(Image image, Graphics g, int srcX, int srcY, int width, int height, int x, int y) {
      if (width == 0) {
         width = image.getWidth();
      }

      if (height == 0) {
         height = image.getHeight();
      }

      int left;
      int right;
      int top;
      int bottom;
      if (x + width >= (left = clipRect[0]) && x < (right = left + clipRect[2]) && y + height >= (top = clipRect[1]) && y < (bottom = top + clipRect[3])) {
         if (x < left) {
            if ((width -= left - x) <= 0) {
               return;
            }

            srcX += left - x;
            x = left;
         }

         if (x + width > right) {
            width -= x + width - right;
         }

         if (y < top) {
            if ((height -= top - y) <= 0) {
               return;
            }

            srcY += top - y;
            y = top;
         }

         if (y + height > bottom) {
            height -= y + height - bottom;
         }

         g.setClip(x, y, width, height);
         g.drawImage(image, x - srcX, y - srcY, 20);
      }
   }

   // Writes the decimal digits of value into chars at offset and returns the digit count.
   public static int intToChars(int value, char[] chars, int offset) {
      // The digits are produced least significant first, then reversed in place. 407 is written
      // '7','0','4' and swapped to "407", returning 3. Zero writes a single '0'.
      int count = 0;
      int pos = offset;
      int rest = value;

      do {
         int digit = rest % 10;
         rest /= 10;
         chars[pos++] = (char)(48 + digit);
         ++count;
      } while(rest != 0);

      int left = offset;
      int right = offset + count;
      int swaps = count >> 1;

      while(swaps-- != 0) {
         char swap = chars[left];
         --right;
         chars[left++] = chars[right];
         chars[right] = swap;
      }

      return count;
   }

   public static void sortPairs(short[] keys, short[] values, short[] extra) {
      quickSort(keys, values, extra, 0, keys.length);
   }

   // Three-way partitioning quicksort on keys that moves values and extra along with them.
   public static void quickSort(short[] keys, short[] values, short[] extra, int from, int length) {
      // Sorts keys[from..from+length) ascending, swapping values and extra in step. The loop
      // recurses on the smaller partition and iterates on the larger, so stack depth stays
      // logarithmic.
      while(true) {
         int end = from + length;
         // Ranges under 7 use insertion sort.
         if (length < 7) {
            for(int index = from; index < end; ++index) {
               for(int pos = index; pos > from && keys[pos - 1] > keys[pos]; --pos) {
                  swapEntries(keys, values, extra, pos, pos - 1);
               }
            }

            return;
         }

         int mid = from + (length >> 1);
         int low = from;
         int high = end - 1;
         // Ranges over 40 take the median of three medians spread across the range as the pivot,
         // to resist unbalanced splits.
         if (length > 40) {
            int step = length >> 3;
            low = medianOfThree(keys, low, low + step, low + 2 * step);
            mid = medianOfThree(keys, mid - step, mid, mid + step);
            high = medianOfThree(keys, high - 2 * step, high - step, high);
         }

         short pivot = keys[medianOfThree(keys, low, mid, high)];
         int equalLeft = from;
         int left = from;
         int right;
         int equalRight = right = end - 1;

         while(true) {
            if (left <= right && keys[left] <= pivot) {
               // Keys equal to the pivot are parked at the left end here and at the right end
               // below. After the scan they are swapped into the middle and excluded from further
               // sorting.
               if (keys[left] == pivot) {
                  swapEntries(keys, values, extra, equalLeft++, left);
               }

               ++left;
               continue;
            }

            for(; right >= left && keys[right] >= pivot; --right) {
               if (keys[right] == pivot) {
                  swapEntries(keys, values, extra, right, equalRight--);
               }
            }

            if (left > right) {
               // leftSize and rightSize are the counts of keys strictly below and above the pivot.
               // The min() values move only the overlap between the parked equal keys and the
               // partition edges.
               int leftSize = left - equalLeft;
               int rightSize = equalRight - right;
               int leftMove = Math.min(equalLeft - from, leftSize);
               int rightMove = Math.min(rightSize, end - equalRight - 1);
               if (leftMove + rightMove > 0) {
                  int target = from;

                  for(int source = left - leftMove; source < left; ++source) {
                     swapEntries(keys, values, extra, target, source);
                     ++target;
                  }

                  target = left;

                  for(int source = end - rightMove; source < end; ++source) {
                     swapEntries(keys, values, extra, target, source);
                     ++target;
                  }
               }

               if (leftSize < rightSize) {
                  if (leftSize > 1) {
                     quickSort(keys, values, extra, from, leftSize);
                  }

                  from = end - rightSize;
                  length = rightSize;
                  break;
               }

               if (rightSize > 1) {
                  quickSort(keys, values, extra, end - rightSize, rightSize);
               }

               length = leftSize;
               break;
            }

            swapEntries(keys, values, extra, left++, right--);
         }
      }
   }

   /**
    * A null extra array is allowed and simply left alone.
    */
   public static void swapEntries(short[] keys, short[] values, short[] extra, int first, int second) {
      short swap = keys[first];
      keys[first] = keys[second];
      keys[second] = swap;
      short swap1 = values[first];
      values[first] = values[second];
      values[second] = swap1;
      if (extra != null) {
         short swap2 = extra[first];
         extra[first] = extra[second];
         extra[second] = swap2;
      }

   }

   /**
    * Returns the index, not the value, of the middle one of the three keys.
    */
   public static int medianOfThree(short[] keys, int first, int second, int third) {
      if (keys[first] < keys[second]) {
         if (keys[second] < keys[third]) {
            return second;
         } else {
            return keys[first] < keys[third] ? third : first;
         }
      } else if (keys[second] > keys[third]) {
         return second;
      } else {
         return keys[first] > keys[third] ? third : first;
      }
   }

   public static int indexOfChar(short[] codes, short code) {
      return binarySearchRange(codes, 0, codes.length, code);
   }

   /**
    * Requires codes sorted ascending, which the constructor ensures for charCodes. Returns the
    * matching index, or ~insertionPoint (always negative) when the code is absent. The >>> applies
    * to from + high.
    */
   public static int binarySearchRange(short[] codes, int from, int length, short code) {
      int high = from + length - 1;

      while(from <= high) {
         int mid = from + high >>> 1;
         short value;
         if ((value = codes[mid]) < code) {
            from = mid + 1;
         } else {
            if (value <= code) {
               return mid;
            }

            high = mid - 1;
         }
      }

      return ~from;
   }
}
