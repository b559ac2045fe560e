/*
 * Runs the menu side of the game. gotoState only queues an event; processEvent later frees the
 * previous scene, builds the page for eventCode and only then sets globalState. update and render
 * branch on globalState each frame. The run starts at logo states 15 to 17, each shown for 50
 * frames, then goes to page 7 or 8, and page 8 leads to main menu 0. Choices are written into the
 * inherited settings array, and page 14 hands control to screen 0 through canvas.loadScreen.
 * lastInput is shared with a timer thread that replays sound 0 once 90 seconds pass without it
 * being refreshed.
 */
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu, options, difficulty, level and logo sequence screens; globalState holds the current page and
 * eventCode the one processEvent is building.
 */
public final class MenuScreen extends Screen
{
     /**
      * Time of the last menu sound; both the game thread and the timer task read and write it.
      */
     private static long lastInput;
     /**
      * Logo for the current state above 14; render draws it once and drops it.
      */
     private Image overlayImage;
     /**
      * Frames left before a logo state moves on.
      */
     private byte frameCount;
     private byte[] menuIndices = new byte[6];
     /**
      * Picture for the selected entry 0 to 2 on page 3, loaded from "/res/gmg" + (item + 1) +
      * ".png".
      */
     private Image gmgImage;
     /**
      * Five strings read from the language's .gmg file: entries 2 to 4 go with items 0 to 2, and
      * entries 0 and 1 are the two item 3 texts.
      */
     private String[] labels;
     /**
      * Created once by startTimer and never replaced.
      */
     public Timer timer;

     static 
     {
          lastInput = System.currentTimeMillis();
     }

     /**
      * menuIndices maps each main menu slot to the globalState it opens; slot 3 is 3 only when
      * settings[9] is non-zero, and later slots move down one when it is not.
      */
     public MenuScreen(GameView gameview)
     {
          // With settings[9] non-zero, slots 1 to 5 become 4, 5, 3, 6, 2; with it zero they become
          // 4, 5, 6, 2, 0. Slot 0 is set each time processEvent builds the main menu.
          super(gameview);
          byte slot = 3;
          this.menuIndices[1] = 4;
          this.menuIndices[2] = 5;
          if (settings[9] != 0)
          {
               menuIndices[slot++] = 3;
          }
          menuIndices[slot++] = 6;
          menuIndices[slot] = 2;
     }

     public final void gotoState(int newstate)
          throws IOException
     {
          // -1, 0 and 0 fill the remaining event arguments; the page changes only when
          // processEvent runs.
          queueEvent(newstate, -1, 0, 0);
     }

     public final void reload()
     {
          // Called by GameView.loadScreen when this screen is left.
          unloadScene();
          clearMenuBuffers();
     }

     public final boolean update()
          throws IOException
     {
          // While running nothing is updated; render skips as well.
          if (running != 0)
          {
               return true;
          }
          // Cases that break set newstate and menuscreen, always this screen, for the gotoState
          // call at the end; cases that return either keep the state or have already queued one.
          MenuScreen menuscreen;
          int newstate;
          switch (globalState)
          {
               case 0:
               {
                    int input;
                    if ((input = handleMenuInput()) != 0)
                    {
                        // Confirming slot 0 also clears settings[7].
                        if(input == 1 && selectedOption == 0)
                            settings[7] = 0;
                        // Input 2 goes to globalState 2; any other input opens the page of the chosen
                        // slot.
                        newstate = input == 2 ? 2 : menuIndices[selectedOption];
                        gotoState(newstate);
                    }
                    return true;
               }

               case 1:
               {
                    int input;
                    if ((input = handleMenuInput()) != 0)
                    {
                        if(input == 2)
                        { 
                            syncSelection();
                            return true;
                        }
                        // Slot 0 copies three save values into settings 4 to 6 (settings[5] only
                        // when settings[4] is 0), sets bit 2 of settings[8] and goes to page 14 to
                        // start screen 0; the other slot goes to page 9.
                        if(selectedOption == 0)
                        {
                            settings[4] = SplashScreen.saveData[0];
                            if(settings[4] == 0)
                                settings[5] = SplashScreen.saveData[1];
                            settings[6] = SplashScreen.saveData[2];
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
                    if ((input = handleMenuInput()) != 0)
                    {
                        // A confirm on slot 0 returns false, which ends GameView's run loop and
                        // destroys the app; input 2 or another slot returns to the main menu.
                        if(input != 2 && selectedOption == 0)
                        {
                            return false;
                        } 
                        syncSelection();
                    }
                    return true;
               }

               case 3:
               {
                    // globalCounter 0 is browsing the entries and 1 is the confirm sub-mode that
                    // selectItem(4) enters.
                    if (globalCounter == 0)
                    {
                          int action;
                          if((action = pollActionKey()) != 0 || GameView.wasPressed(16))
                          {
                               if(action == 2)
                               {
                                    // Leaving this page drops its images and label strings;
                                    // processEvent reloads the labels when labels is null.
                                    gmgImage = null;
                                    panelImages[1] = null;
                                    panelImages[0] = null;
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
                                    // When settings[9] is 1, a confirm while browsing does
                                    // nothing.
                                    if (settings[9] !=  1) selectItem(4);
                               }
                          }
                          else
                          {
                               byte option = selectedOption;
                               // Key bits 4 and 8 step between items 0 and 3; with neither pressed
                               // the text scrolls.
                               if(GameView.wasPressed(4))
                               {
                                    if(option != 0)
                                         selectItem(option - 1);
                               } 
                               else 
                               if(GameView.wasPressed(8) && option < 3)
                               {
                                    selectItem(option + 1);
                               } 
                               else 
                               {
                                    scrollTextInput();
                               }
                          }
                    }
                    else
                    {
                          int action;
                          if((action = pollActionKey()) != 0 || GameView.wasPressed(16))
                          {
                               // Action 2 skips straight to selectItem, which returns to browsing.
                               if(action != 2)
                               {
                                    // Unless settings[9] is 3, the selectedOption is stored with bit 64
                                    // set and the loop is ended by returning false; only when it
                                    // is 3 is the link opened directly.
                                    if(settings[9] != 3)
                                    {
                                        settings[9] = (byte)(selectedOption | 64);
                                        return false;
                                    } 
                                    openMoreGames(selectedOption);
                               }
                               // With globalCounter 1, selectItem on the current item clears it
                               // back to 0 and restores that item's text without reloading its
                               // picture.
                               selectItem(selectedOption);
                          } 
                          else 
                          {
                               scrollTextInput();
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
                    // Input 2 leaves for the main menu; values other than 1 and 2 are ignored.
                    if((input = handleInput()) != 2)
                    {
                         if(input == 1)
                         {
                              // Page 7 goes on to page 8; on page 4, input 1 plays sound 0 when
                              // settings[1] is non-zero and restarts the idle clock.
                              if (globalState == 7) {
                                newstate = 8;
                                menuscreen = this;
                                break;
                              } else {
                                if (globalState == 4) {
                                    if (settings[1] != 0)
                                        playSound(0, 1, true); 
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
                    if(handleMenuInput() != 0)
                    {
                         // Option 0 turns settings[1] on and any other option turns it off; the
                         // main menu then opens on its first slot, and the idle timer starts with
                         // a 5000 ms period.
                         settings[1] = (byte)(selectedOption == 0 ? 1 : 0);
                         selectedOption = 0;
                         gotoState(0);
                         startTimer(5000L);
                    }
                    return true;
               }
               case 9:
               {
                    scrollTextInput();
                    int action;
                    if((action = pollActionKey()) != 0 || GameView.wasPressed(16))
                    {
                         // Action 2 goes back to page 1; any other confirm clears the two low bits
                         // of settings[8] and opens page 10.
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
                    if ((input = handleMenuInput()) != 0)
                    {
                        if(input == 2)
                        {
                             selectedOption = 0;
                             newstate = 0;
                             menuscreen = this;
                             break;
                        } 
                        else 
                        {
                              // Example: with settings[3] at 0, option 0 leads to page 11 and
                              // option 1 to page 12.
                              settings[4] = selectedOption;
                              // If settings[3] is set, both pages are skipped; otherwise selectedOption
                              // 0 goes through 11 first and any other goes straight to 12.
                              gotoState(settings[3] != 0 ? 13 : selectedOption != 0 ? 12 : 11);
                        }
                    }
                    return true;
               }
               
               case 11:
               {
                    int input;
                    if((input = handleMenuInput()) != 0)
                    {
                        // Input 2 returns to page 10; a choice stores settings[5] and moves to
                        // page 12.
                        if(input == 2)
                        {
                             newstate = 10;
                             menuscreen = this;
                        } else 
                        {
                             settings[5] = selectedOption;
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
                    if ((input = handleMenuInput()) != 0)
                    {
                        if(input == 2)
                        {
                             // Input 2 returns to whichever page led here: 10 when settings[4] is
                             // non-zero, 11 otherwise.
                             gotoState(settings[4] != 0 ? 10 : 11);
                             return true;
                        } 
                        settings[6] = selectedOption;
                        newstate = 14;
                        menuscreen = this;
                        break;
                    }
                    return true;
               }
               
               case 13:
               {
                    scrollTextInput();
                    int action;
                    if((action = pollActionKey()) != 0 || GameView.wasPressed(16))
                    {
                        if(action == 2)
                        {
                            gotoState(10);
                            return true;
                        } 
                        // Settings 4, 5 and 6 are reset to 0 and settings[7] set to 64 before page
                        // 14.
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
                    // Screen 0 is loaded at state settings[6] once the 1 bit of stateFlags is
                    // clear; loadScreen then calls reload on this screen.
                    if ((stateFlags & 1) == 0)
                    {
                        canvas.loadScreen(0, settings[6]);
                    }
                    return true;
               }

               default:
               {
                    // Logo states stay up for frameCount frames (50 at 25 per second, about 2
                    // seconds) and then move on; globalState 17 is the last.
                    if(--frameCount == 0)
                    {
                        menuscreen = this;
                        // Example: 15 goes to 16 and 16 to 17; from 17, a negative settings[0]
                        // leads to page 7 and any other value to page 8.
                        if(globalState != 17)
                        {
                            newstate = globalState + 1;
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
          if(running != 0)
          {
               return;
          }
          // Pages below 15 draw the scene loaded by processEvent first; logo pages draw only the
          // overlay.
          if (globalState < 15) drawScene(g, -1, -1, -1, -1);

          switch(globalState)
          {
               default:
                   if((stateFlags & 1) != 0)
                   {
                        // The overlay is drawn once, centred on 128 by 160, then released; stateFlags
                        // bit 1 is also what globalState 14 waits on.
                        stateFlags &= -2;
                        g.setColor(0xffffff);
                        g.fillRect(0, 0, 128, 160);
                        // Example: a 100 by 40 logo lands at 14, 60.
                        int dx = 128 - overlayImage.getWidth();
                        dx >>= 1;
                        int dy = 160 - overlayImage.getHeight();
                        dy >>= 1;
                        drawImageAt(overlayImage, g, dx, dy);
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
                    drawMenu(g);
                    break;

               case 3:
                         // Nothing is drawn until selectItem has set the 0x400 bit.
                         if((stateFlags & 0x400) == 0)
                         {
                              return;
                         }
                         drawText(g);
                         if(selectedOption < 3 && globalCounter == 0)
                         {
                              // The shift binds after the subtraction, so the picture is centred:
                              // width 100 gives x 14.
                              drawImageAt(gmgImage, g, 128 - gmgImage.getWidth() >> 1, 14);
                          }
                          
                         if(globalCounter == 0)
                         {
                              // While browsing, panelImages[0] is drawn on the left unless the
                              // first item is selected, and panelImages[1] on the right only while
                              // an entry 0 to 2 is selected; the right one is placed using the
                              // width of panelImages[0].
                              if (selectedOption != 0)
                              {
                                   drawImageAt(panelImages[0], g, 10, 128);
                                }
                              if(selectedOption >= 3)
                                   return;
                              drawImageAt(panelImages[1], g, 118 - panelImages[0].getWidth(), 128);
                         }
                         break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                         drawCurrent(g);
                         break;

                    case 9:
                    case 13:
                         drawText(g);
                         break;

                    case 14:
                       break;
          }
     }

     public final void processEvent()
          throws IOException
     {
          // The old scene is freed and gc run before the next page loads its images.
          unloadScene();
          System.gc();

          // currentMusic is cleared only while moving to a globalState below 14.
          if(globalState < 14 && currentMusic != 0)
          {
               playMusic(0);
          }
          
          switch(eventCode)
          {
               default:
                    // Every globalState above 14 shows logo "/res/lg" + (eventCode - 15) + ".png", so
                    // globalState 15 uses lg0.png.
                    overlayImage = Image.createImage((new StringBuffer()).append("/res/lg").append(eventCode - 15).append(".png").toString());
                    // 50 frames feed the countdown in update, and stateFlags 1 makes render draw
                    // the overlay once.
                    frameCount = 50;
                    stateFlags = 1;
                    break;
               
               case 14:
                    // Page 14 saves settings, calls playMusic(-1) and loads its scene before
                    // update hands over to screen 0.
                    saveSettings();
                    playMusic(-1);
                    stateFlags = 8;
                    loadScene(0, 48, 1, 2);
                    break;
               
               case 3:
                    stateFlags = 4;
                    // Bit 2 of stateFlags is added unless settings[9] is 1.
                    if(settings[9] != 1)
                    {
                         stateFlags |= 2;
                    }
                    loadScene(0, 63, 1, 0);
                    textIndex = -1;
                    // resourceSet 20 is selected before the two panel images are built from frame
                    // 13 of 14, once as stored and once mirrored by transform 1.
                    GameView.resourceSet = 20;
                    panelImages[0] = canvas.buildImage(13, 14, 0);
                    panelImages[1] = canvas.buildImage(13, 14, 1);
                    // Labels are loaded once and kept until page 3 is left through action 2.
                    if(labels == null)
                    {
                        labels = new String[5];
                        loadTextFile((new StringBuffer()).append(languageCodes[settings[0]]).append(".gmg").toString(), labels);
                    }
                    globalCounter = 0;
                    selectItem(0);
                    break;
               
               case 0:
                    if(lastSound != 0)
                    {
                        playSound(0, 1, true);
                        lastInput = System.currentTimeMillis();
                    }
                    // fall through
               case 1:
               case 2:
                    stateFlags = 6;
                    // Pages 0, 1 and 2 use scenes 27, 28 and 29.
                    loadScene(0, 27 + eventCode, 1, eventCode == 0 ? 2 : 0);

                    if(eventCode == 0)
                    {
                        // Slot 0 opens page 1 when bit 1 of settings[8] is set, otherwise page 10.
                        menuIndices[0] = (byte)((settings[8] & 1) != 0 ? 1 : 10);
                        if(settings[9] == 0)
                        {
                            initMenu(0, 5, 0, selectedOption);
                        } 
                        else 
                        {
                            // With settings[9] non-zero the menu has six slots with listed text
                            // ids: slot 3 uses text 63 and the rest take 0 to 4 in order, giving
                            // 0, 1, 2, 63, 3, 4.
                            initMenu(0, 6, -1, selectedOption);
                            byte textId = 0;
                            for(byte slot = 0; slot < 6; slot++)
                            {
                                 optionTextIds[slot] = (byte)(slot != 3 ? textId++ : 63);
                            }

                        }
                    } 
                    else 
                    {
                        if(eventCode == 1)
                        {
                             initMenu(0, 2, 22, 0);
                        }
                        else
                        {
                             initMenu(0, 2, 46, 0);
                        }
                    }
                    break;

               case 8:
                    if (texts[0] == null)
                    {
                         loadLanguage(settings[0]);
                    }
                    stateFlags = 2;
                    loadScene(0, 32, 1, 0);
                    // Page 8 preselects option 1 unless settings[1] is 1.
                    initMenu(0, 2, 46, settings[1] != 1 ? 1 : 0);
                    break;

               case 7:
                    loadLanguage(0);
                    enterState(2048);
                    break;

               case 9:
                    stateFlags = 6;
                    loadScene(0, 30, 1, 0);
                    setText(texts[53]);
                    break;

               case 5:
                    // Page 5 always opens at its first option.
                    selectedOption = 0;
                    enterState(4096);

                    break;

               case 6:
                    enterState(16384);
                    break;

               case 4:
                    enterState(512);
                    break;

               case 13:
                    stateFlags = 6;
                    loadScene(0, 43, 1, 2);
                    // Text 55 is shown when settings[4] is non-zero, otherwise text 54.
                    setText(texts[settings[4] != 0 ? 55 : 54]);
                    break;

               case 10:
               case 11:
               case 12:
                    stateFlags = 6;
                    // Pages 10, 11 and 12 use scenes 36, 37 and 38 and menus of 2, 3 and 4
                    // options, each preselecting the value stored earlier in settings 4, 5 or 6.
                    loadScene(0, eventCode != 10 ? eventCode != 11 ? 38 : 37 : 36, 1, 0);
                    if(eventCode == 10)
                    {
                         initMenu(0, 2, 9, settings[4]);
                    } 
                    else 
                    {
                         if(eventCode == 11)
                         {
                              initMenu(0, 3, 11, settings[5]);
                         } 
                         else 
                         {
                              initMenu(0, 4, 14, settings[6]);
                         }
                    }
                    break;
          }
          // globalState is set only after the page is fully built, so update and render never see a
          // half-built page.
          globalState = eventCode;
     }

     /**
      * Returns to the main menu with the slot that opens the current page selected; if no slot
      * matches, selectedOption becomes 6.
      */
     private void syncSelection()
          throws IOException
     {
          int index;
          
          // Example: from page 5 the search stops at slot 2, and the main menu opens with slot 2
          // selected.
          for(index = 0; index < 6; index++)
          {
               if(globalState == menuIndices[index])
               {
                    break;
               }
          }

          selectedOption = (byte)index;
          gotoState(0);
     }

     /**
      * Items 0 to 2 are entries with images, 3 is the extra item and 4 opens the confirm sub-mode;
      * item 4 leaves selectedOption unchanged.
      */
     private void selectItem(int item)
          throws IOException
     {
          // settings[9] picks the text variants. For items 0 to 2 the label gets texts[66]
          // appended unless it is 1. Item 3 shows labels[0] when it is 1 and labels[1] otherwise.
          // Item 4 shows texts[64] when it is 2 and texts[65] otherwise.
          byte moreGamesMode = settings[9];
          if(item < 3)
          {
               setText(moreGamesMode != 1 ? (new StringBuffer()).append(labels[2 + item]).append(texts[66]).toString() : labels[2 + item]);
               // Entry text starts below the picture at 58, while items 3 and 4 start at 14; both
               // end at 113.
               textScrollY = 58;
               textViewBottom = 113;
          } else 
          {
               setText(item < 4 ? labels[moreGamesMode == 1 ? 0 : 1] : texts[moreGamesMode != 2 ? 65 : 64]);
               textScrollY = 14;
               textViewBottom = 113;
               if(item != 4)
                    centerText();
          }
          if(item != 4)
          {
               // In confirm mode any item other than 4 only returns to browsing, keeping
               // selectedOption and the picture.
               if(globalCounter == 0)
               {
                    selectedOption = (byte)item;
                    gmgImage = null;
                    if(item < 3)
                         gmgImage = Image.createImage((new StringBuffer()).append("/res/gmg").append(item + 1).append(".png").toString());
               } 
               else 
               {
                    globalCounter = 0;
               }  
          } 
          else 
          {
               globalCounter = 1;
          }
          // Sets the 0x400 bit that render waits for, and the 1 bit.
          stateFlags |= 0x401;
     }

     public static void openMoreGames(int entry)
     {
          // Items 0 to 2 read application properties MoreGames_URL1 to MoreGames_URL3, and any
          // other item reads MoreGames_URLT; a missing property means nothing is opened.
          String property = "MoreGames_URL";
          if(entry < 3)
          {
               property = (new StringBuffer()).append(property).append(entry + 1).toString();
          } 
          else 
          {
               property = (new StringBuffer()).append(property).append("T").toString();
          }
          if((property = GameView.app.getAppProperty(property)) != null)
          {
               try
               {
                    GameView.app.platformRequest((new StringBuffer()).append("http://").append(property).toString());
               }
               catch(Exception exception)
               {
                    exception.printStackTrace();
               }
          }
     }

     // Switches back to the first screen after 90 seconds without input
     private void startTimer(long period)
     {
          // Only the first call creates the timer, so later calls keep the first period.
          if(timer == null)
          {
              timer = new Timer();
              // The first run is after 1 ms, then every period ms; the task runs on the timer
              // thread, not the game thread.
              timer.schedule(new TimerTask()
              {
                   public final void run()
                   {
                        // On each tick, if more than 90 seconds have passed since lastInput and
                        // settings[1] is on, the clock is reset and sound 0 played, so the sound
                        // repeats at most every 90 seconds; with a 5000 ms period the check runs
                        // every 5 seconds.
                        if(System.currentTimeMillis() - MenuScreen.getLastInput() > 90000L && settings[1] != 0)
                        {
                             MenuScreen.setLastInput(System.currentTimeMillis());
                             playSound(0, 1, true);
                        }
                   }

              }, 1L, period);
          }
     }
     
     /**
      * Accessors the timer task uses for the static lastInput.
      */
     public static long getLastInput() {
         return lastInput;
     }

     public static long setLastInput(long newLastInput) {
        // Returns the value just stored.
        lastInput = newLastInput;
        return newLastInput;
     }
}
