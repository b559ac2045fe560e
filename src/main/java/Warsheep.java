import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Warsheep extends MIDlet {
  /**
   * iInterruptHandler is created only in the first startApp, so pauseApp relies on startApp having
   * run once.
   */
  public GameView iCanvas;
  public Display iDisplay;
  public GameTicker iInterruptHandler;
  
  /**
   * @see javax.microedition.midlet.MIDlet
   */
  public void startApp() {

    // startApp runs again after pauseApp. A non-null canvas means the objects already exist, so
    // only the resume path runs.
    if(iCanvas != null) {
      // resume app:
      iInterruptHandler.resumeFromPause();
    } else {
      iCanvas = new GameView(this);
      // The ticker holds the canvas, so the canvas has to be built before the ticker.
      iInterruptHandler = new GameTicker(iCanvas);
      iDisplay = Display.getDisplay(this);
      iDisplay.setCurrent(iCanvas);
    }    
  }
  
  /**
   * @see javax.microedition.midlet.MIDlet
   */
  public void pauseApp() {
    iInterruptHandler.pauseForPause();
  }
  
  /**
   * @see javax.microedition.midlet.MIDlet
   */
  public void destroyApp(boolean unconditional) {
  	SoundManager.stop();
	// Take care of some loose ends...
	if(iCanvas.currentScreen == iCanvas.screens[0])
      ((SplashScreen)iCanvas.screens[0]).saveGame();
    // Shut down screens:
	Screen.saveSettings();
	iCanvas.currentScreen = null;
    // Hook for MoreGames function:
    if((Screen.settings[9] & 0x40) != 0) {
      // Bit 0x40 of settings[9] gates the call, and only the low six bits (0 to 63) are passed on.
      MenuScreen.openMoreGames(Screen.settings[9] & 0x3f);
    }
    // Final dispose:
	System.gc();
    // This comes last, after sound, screens and the hook have run.
    notifyDestroyed();
  }
  
}
