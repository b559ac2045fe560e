import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu, options, difficulty, level and logo sequence screens; state holds the current page and
 * nextState the one initScreen is building.
 */
public final class MenuScreen extends Screen
{
     /**
      * Time of the last input, shared with the timer thread that switches screens after 90 seconds
      * without input.
      */
     private static long lastInput;
     private Image overlayImage;
     private byte frameCount;
     private byte[] menuIndices = new byte[6];
     private Image gmgImage;
     private String[] labels;
     public Timer timer;

     static 
     {
          lastInput = System.currentTimeMillis();
     }

     /**
      * menuIndices maps each main menu slot to the state it opens; slot 3 is 3 only when
      * settings[9] is non-zero, and later slots move down one when it is not.
      */
     public MenuScreen(GameView gameview)
     {
          super(gameview);
          byte byte0 = 3;
          this.menuIndices[1] = 4;
          this.menuIndices[2] = 5;
          if (settings[9] != 0)
          {
               menuIndices[byte0++] = 3;
          }
          menuIndices[byte0++] = 6;
          menuIndices[byte0] = 2;
     }

     public final void gotoState(int newstate)
          throws IOException
     {
          showMenu(newstate, -1, 0, 0);
     }

     public final void reload()
     {
          unloadLevel();
          unloadMenu();
     }

     public final boolean update()
          throws IOException
     {
          // While frozen nothing is updated; render skips as well.
          if (frozen != 0)
          {
               return true;
          }
          MenuScreen menuscreen;
          int newstate;
          switch (state)
          {
               case 0:
               {
                    int input;
                    if ((input = readInput()) != 0)
                    {
                        if(input == 1 && selection == 0)
                            settings[7] = 0;
                        // Input 2 goes to state 2; any other input opens the page of the chosen
                        // slot.
                        newstate = input == 2 ? 2 : menuIndices[selection];
                        gotoState(newstate);
                    }
                    return true;
               }

               case 1:
               {
                    int input;
                    if ((input = readInput()) != 0)
                    {
                        if(input == 2)
                        { 
                            syncSelection();
                            return true;
                        }
                        if(selection == 0)
                        {
                            // Starting from here uses the default values from SplashScreen;
                            // settings[5] is set only when settings[4] is 0.
                            settings[4] = SplashScreen.defaults[0];
                            if(settings[4] == 0)
                                settings[5] = SplashScreen.defaults[1];
                            settings[6] = SplashScreen.defaults[2];
                            settings[8] |= 2;
                            menuscreen = this;
                            newstate = 14;
                        }
                        else
                        {
                            menuscreen = this;
                            newstate = 9;
                        }
                        break;
                    }
                    return true;
               }

               case 2:
               {
                    int input;
                    if ((input = readInput()) != 0)
                    {
                        if(input != 2 && selection == 0)
                        {
                            // Returning false ends the game loop and closes the application.
                            return false;
                        } 
                        syncSelection();
                    }
                    return true;
               }

               case 3:
               {
                    if (subMode == 0)
                    {
                          int action;
                          // The fire key (16) also counts as a confirm.
                          if((action = pollInput()) != 0 || GameView.wasPressed(16))
                          {
                               if(action == 2)
                               {
                                    // Leaving this page drops its images and label strings;
                                    // initScreen reloads the labels when labels is null.
                                    gmgImage = null;
                                    labelImages[1] = null;
                                    labelImages[0] = null;
                                    int i = labels.length;
                                    while(i-- != 0) 
                                    {
                                        labels[i] = null;
                                    }
                                    labels = null;
                                    syncSelection();
                               } 
                               else 
                               {
                                    if (settings[9] !=  1) selectItem(4);
                               }
                          }
                          else
                          {
                               byte byte1 = selection;
                               if(GameView.wasPressed(4))
                               {
                                    if(byte1 != 0)
                                         selectItem(byte1 - 1);
                               } 
                               else 
                               if(GameView.wasPressed(8) && byte1 < 3)
                               {
                                    selectItem(byte1 + 1);
                               } 
                               else 
                               {
                                    playClick();
                               }
                          }
                    }
                    else
                    {
                          int action;
                          if((action = pollInput()) != 0 || GameView.wasPressed(16))
                          {
                               if(action != 2)
                               {
                                    // Unless settings[9] is 3, the selection is stored with bit 64
                                    // set and the loop is ended by returning false; only when it
                                    // is 3 is the link opened directly.
                                    if(settings[9] != 3)
                                    {
                                        settings[9] = (byte)(selection | 64);
                                        return false;
                                    } 
                                    openMoreGames(selection);
                               }
                               selectItem(selection);
                          } 
                          else 
                          {
                               playClick();
                          }
                    }
                    return true;
               }

               case 4:
               case 5:
               case 6:
               case 7:
               {
                    int input;
                    if((input = pollAction()) != 2)
                    {
                         if(input == 1)
                         {
                              if (state == 7) {
                                newstate = 8;
                                menuscreen = this;
                                break;
                              } else {
                                if (state == 4) {
                                    if (settings[1] != 0)
                                        switchTo(0, 1, true); 
                                    // Resets the idle clock so the timer does not switch screens
                                    // again at once.
                                    lastInput = System.currentTimeMillis();
                                }
                              } 
                         }
                    } 
                    else 
                    {
                        syncSelection();
                    }
                    return true;
               }

               case 8:
               {
                    if(readInput() != 0)
                    {
                         // Selection 0 turns settings[1] on; the idle timer only switches screens
                         // while it is non-zero.
                         settings[1] = (byte)(selection == 0 ? 1 : 0);
                         selection = 0;
                         gotoState(0);
                         // startTimer does nothing once a timer exists, so only one is ever
                         // scheduled.
                         startTimer(5000L);
                    }
                    return true;
               }
               case 9:
               {
                    playClick();
                    int action;
                    if((action = pollInput()) != 0 || GameView.wasPressed(16))
                    {
                         if(action == 2)
                         {
                            newstate = 1;
                            menuscreen = this;
                         } else 
                         {
                              settings[8] &= ~3;
                              newstate = 10;
                              menuscreen = this;
                         }
                         break;
                    }
                    return true;
               }
               
               case 10:
               {
                    int input;
                    if ((input = readInput()) != 0)
                    {
                        if(input == 2)
                        {
                             selection = 0;
                             newstate = 0;
                             menuscreen = this;
                             break;
                        } 
                        else 
                        {
                              settings[4] = selection;
                              // If settings[3] is set, both pages are skipped; otherwise selection
                              // 0 goes through 11 first and any other goes straight to 12.
                              gotoState(settings[3] != 0 ? 13 : selection != 0 ? 12 : 11);
                        }
                    }
                    return true;
               }
               
               case 11:
               {
                    int input;
                    if((input = readInput()) != 0)
                    {
                        if(input == 2)
                        {
                             newstate = 10;
                             menuscreen = this;
                        } else 
                        {
                             settings[5] = selection;
                             newstate = 12;
                             menuscreen = this;
                        }
                        break;
                    }
                    return true;
               }
               case 12:
               {
                    int input;
                    if ((input = readInput()) != 0)
                    {
                        if(input == 2)
                        {
                             // Back goes to the page the forward path came through, 10 or 11,
                             // according to settings[4].
                             gotoState(settings[4] != 0 ? 10 : 11);
                             return true;
                        } 
                        settings[6] = selection;
                        newstate = 14;
                        menuscreen = this;
                        break;
                    }
                    return true;
               }
               
               case 13:
               {
                    playClick();
                    int action;
                    if((action = pollInput()) != 0 || GameView.wasPressed(16))
                    {
                        if(action == 2)
                        {
                            gotoState(settings[4] != 0 ? 12 : 11);
                            return true;
                        } 
                        settings[4] = (byte)0;
                        settings[7] = (byte)64;
                        settings[6] = (byte)(settings[5] = 0);
                        newstate = 14;
                        menuscreen = this;
                        break;
                    }
                    return true;
               }
               
               case 14:
               {
                    if ((dirty & 1) == 0)
                    {
                        // Waits until the overlay bit 1 is clear, i.e. the frame has been drawn
                        // once, before changing screen.
                        resources.loadScreen(0, settings[6]);
                    }
                    return true;
               }

               default:
               {
                    // Logo states stay up for frameCount frames (50 at 25 per second, about 2
                    // seconds) and then move on; state 17 is the last.
                    if(--frameCount == 0)
                    {
                        menuscreen = this;
                        if(state != 17)
                        {
                            newstate = state + 1;
                        }
                        else if(settings[0] < 0)
                        {
                             newstate = 7;
                        } 
                        else 
                        {
                            newstate = 8;
                        }
                        break;
                   } 
                   return true;
               }
          }
          menuscreen.gotoState(newstate);
          return true;
     }

     public final void render(Graphics g)
     {
          if(frozen != 0)
          {
               return;
          }
          if (state < 15) drawBackground(g, -1, -1, -1, -1);

          switch(state)
          {
               default:
                   if((dirty & 1) != 0)
                   {
                        // The overlay is drawn once, centred on 128 by 160, then released; dirty
                        // bit 1 is also what state 14 waits on.
                        dirty &= -2;
                        g.setColor(0xffffff);
                        g.fillRect(0, 0, 128, 160);
                        int dx = 128 - overlayImage.getWidth();
                        dx >>= 1;
                        int dy = 160 - overlayImage.getHeight();
                        dy >>= 1;
                        drawImage(overlayImage, g, dx, dy);
                        overlayImage = null;
                   }
                    break;

               case 0:
               case 1:
               case 2:
               case 8:
               case 10:
               case 11:
               case 12:
                    paintMain(g);
                    break;

               case 3:
                         // The page is only repainted when selectItem has set bit 0x400.
                         if((dirty & 0x400) == 0)
                         {
                              return;
                         }
                         paintPanel(g);
                         if(selection < 3 && subMode == 0)
                         {
                              drawImage(gmgImage, g, 128 - gmgImage.getWidth() >> 1, 14);
                          }
                          
                         if(subMode == 0)
                         {
                              if (selection != 0)
                              {
                                   drawImage(labelImages[0], g, 10, 128);
                                }
                              if(selection >= 3)
                                   return;
                              // The right label is placed by the left label's width, so both
                              // images need the same width to mirror each other.
                              drawImage(labelImages[1], g, 118 - labelImages[0].getWidth(), 128);
                         }
                         break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                         paintTitle(g);
                         break;

                    case 9:
                    case 13:
                         paintPanel(g);
                         break;

                    case 14:
                       break;
          }
     }

     public final void initScreen()
          throws IOException
     {
          unloadLevel();
          System.gc();

          // pendingCommand is cleared only while moving to a state below 14.
          if(state < 14 && pendingCommand != 0)
          {
               clearArea(0);
          }
          
          switch(nextState)
          {
               default:
                    // Every state above 14 shows logo "/res/lg" + (nextState - 15) + ".png", so
                    // state 15 uses lg0.png.
                    overlayImage = Image.createImage((new StringBuffer()).append("/res/lg").append(nextState - 15).append(".png").toString());
                    frameCount = 50;
                    dirty = 1;
                    break;
               
               case 14:
                    prepareLevel();
                    clearArea(-1);
                    dirty = 8;
                    drawTile(0, 48, 1, 2);
                    break;
               
               case 3:
                    dirty = 4;
                    if(settings[9] != 1)
                    {
                         dirty |= 2;
                    }
                    drawTile(0, 63, 1, 0);
                    markerIndex = -1;
                    // The two arrow images come from resource set 20; the second is built mirrored
                    // (extent 1) from the same frame.
                    GameView.resourceSet = 20;
                    labelImages[0] = resources.buildImage(13, 14, 0);
                    labelImages[1] = resources.buildImage(13, 14, 1);
                    if(labels == null)
                    {
                        labels = new String[5];
                        loadLabels((new StringBuffer()).append(levelNames[settings[0]]).append(".gmg").toString(), labels);
                    }
                    subMode = 0;
                    selectItem(0);
                    break;
               
               case 0:
                    if(pendingSwitch != 0)
                    {
                        switchTo(0, 1, true);
                        lastInput = System.currentTimeMillis();
                    }
                    // fall through
               case 1:
               case 2:
                    dirty = 6;
                    drawTile(0, 27 + nextState, 1, nextState == 0 ? 2 : 0);

                    if(nextState == 0)
                    {
                        menuIndices[0] = (byte)((settings[8] & 1) != 0 ? 1 : 10);
                        if(settings[9] == 0)
                        {
                            drawButton(0, 5, 0, selection);
                        } 
                        else 
                        {
                            drawButton(0, 6, -1, selection);
                            byte byte2 = 0;
                            for(byte byte3 = 0; byte3 < 6; byte3++)
                            {
                                 // Slot 3 gets 63 and the others count up from 0 over the
                                 // remaining five.
                                 menuOrder[byte3] = (byte)(byte3 != 3 ? byte2++ : 63);
                            }

                        }
                    } 
                    else 
                    {
                        if(nextState == 1)
                        {
                             drawButton(0, 2, 22, 0);
                        }
                        else
                        {
                             drawButton(0, 2, 46, 0);
                        }
                    }
                    break;

               case 8:
                    if (texts[0] == null)
                    {
                         loadLevel(settings[0]);
                    }
                    dirty = 2;
                    drawTile(0, 32, 1, 0);
                    drawButton(0, 2, 46, settings[1] != 1 ? 1 : 0);
                    break;

               case 7:
                    loadLevel(0);
                    setFlag(2048);
                    break;

               case 9:
                    dirty = 6;
                    drawTile(0, 30, 1, 0);
                    setMessage(texts[53]);
                    break;

               case 5:
                    selection = 0;
                    setFlag(4096);

                    break;

               case 6:
                    setFlag(16384);
                    break;

               case 4:
                    setFlag(512);
                    break;

               case 13:
                    dirty = 6;
                    drawTile(0, 43, 1, 2);
                    setMessage(texts[settings[4] != 0 ? 55 : 54]);
                    break;

               case 10:
               case 11:
               case 12:
                    dirty = 6;
                    drawTile(0, nextState != 10 ? nextState != 11 ? 38 : 37 : 36, 1, 0);
                    if(nextState == 10)
                    {
                         drawButton(0, 2, 9, settings[4]);
                    } 
                    else 
                    {
                         if(nextState == 11)
                         {
                              drawButton(0, 3, 11, settings[5]);
                         } 
                         else 
                         {
                              drawButton(0, 4, 14, settings[6]);
                         }
                    }
                    break;
          }
          // state is set only after the page is fully built, so update and render never see a
          // half-built page.
          state = nextState;
     }

     /**
      * Returns to the main menu with the slot that opens the current page selected; if no slot
      * matches, selection becomes 6.
      */
     private void syncSelection()
          throws IOException
     {
          int index;
          
          for(index = 0; index < 6; index++)
          {
               if(state == menuIndices[index])
               {
                    break;
               }
          }

          selection = (byte)index;
          gotoState(0);
     }

     /**
      * Items 0 to 2 are entries with images, 3 is the extra item and 4 opens the confirm sub-mode;
      * item 4 leaves selection unchanged.
      */
     private void selectItem(int item)
          throws IOException
     {
          byte byte0 = settings[9];
          if(item < 3)
          {
               setMessage(byte0 != 1 ? (new StringBuffer()).append(labels[2 + item]).append(texts[66]).toString() : labels[2 + item]);
               labelX = 58;
               labelY = 113;
          } else 
          {
               setMessage(item < 4 ? labels[byte0 == 1 ? 0 : 1] : texts[byte0 != 2 ? 65 : 64]);
               labelX = 14;
               labelY = 113;
               if(item != 4)
                    playTone();
          }
          if(item != 4)
          {
               if(subMode == 0)
               {
                    selection = (byte)item;
                    gmgImage = null;
                    if(item < 3)
                         gmgImage = Image.createImage((new StringBuffer()).append("/res/gmg").append(item + 1).append(".png").toString());
               } 
               else 
               {
                    subMode = 0;
               }  
          } 
          else 
          {
               subMode = 1;
          }
          // 0x400 asks render to repaint the panel; bit 1 is set alongside it.
          dirty |= 0x401;
     }

     public static void openMoreGames(int j)
     {
          String s = "MoreGames_URL";
          // Reads property MoreGames_URL1 to 3 for entries 0 to 2 and MoreGames_URLT otherwise;
          // nothing happens when the property is missing.
          if(j < 3)
          {
               s = (new StringBuffer()).append(s).append(j + 1).toString();
          } 
          else 
          {
               s = (new StringBuffer()).append(s).append("T").toString();
          }
          if((s = GameView.app.getAppProperty(s)) != null)
          {
               try
               {
                    // platformRequest may throw, for example when the request cannot be made; the
                    // error is only printed.
                    GameView.app.platformRequest((new StringBuffer()).append("http://").append(s).toString());
               }
               catch(Exception exception)
               {
                    exception.printStackTrace();
               }
          }
     }

     // Switches back to the first screen after 90 seconds without input
     private void startTimer(long l)
     {
          if(timer == null)
          {
              timer = new Timer();
              // The first run is after 1 ms, then every l ms; the task runs on the timer thread,
              // not the game thread.
              timer.schedule(new TimerTask()
              {
                   public final void run()
                   {
                        if(System.currentTimeMillis() - MenuScreen.getLastInput() > 90000L && settings[1] != 0)
                        {
                             MenuScreen.setLastInput(System.currentTimeMillis());
                             switchTo(0, 1, true);
                        }
                   }

              }, 1L, l);
          }
     }
     
     public static long getLastInput() {
         return lastInput;
     }

     public static long setLastInput(long newLastInput) {
        lastInput = newLastInput;
        return newLastInput;
     }
}
