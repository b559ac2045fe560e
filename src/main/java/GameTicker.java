/**
 * Forwards pause and resume events to a GameView and keeps one paused flag for them. Each trigger
 * (platform pause, hide, timer) is enabled by a bit in flags. Pause methods act only while not
 * paused, and resume methods only while paused, so a repeated call does nothing. The constructor
 * sets only the two hide bits, so no ticker thread is started and run is not driven by it.
 */
public final class GameTicker implements Runnable {

  private GameView canvas;
  private boolean paused;
  private int flags;
  private int sleepMs;
  private int periodMs;
  private long lastTime;
  /**
   * Volatile because the ticker thread's loop reads it.
   */
  private volatile boolean stopped;
  private Thread thread;

  public static final int FLAG_PAUSE_ON_PAUSE = 1;
  public static final int FLAG_PAUSE_ON_HIDE = 2; // default
  public static final int FLAG_PAUSE_TIMEOUT = 4;
  public static final int FLAG_RESUME_ON_PAUSE = 256;
  public static final int FLAG_RESUME_ON_HIDE = 512; // default
  public static final int FLAG_RESUME_TIMEOUT = 1024;

  public GameTicker(GameView gv) {
    if(gv == null) {
      throw new NullPointerException("Parameter 'app' cannot be null!");
    }
    flags |= FLAG_PAUSE_ON_HIDE;
    flags |= FLAG_RESUME_ON_HIDE;
    sleepMs = 200;
    periodMs = 2000;
    if((flags & (FLAG_PAUSE_ON_PAUSE | FLAG_PAUSE_ON_HIDE |
            FLAG_PAUSE_TIMEOUT)) == 0) {
      flags |= FLAG_PAUSE_ON_HIDE;
    }
    if((flags & (FLAG_RESUME_ON_PAUSE | FLAG_RESUME_ON_HIDE |
            FLAG_RESUME_TIMEOUT)) == 0) {
      flags |= FLAG_RESUME_ON_HIDE;
    }
    canvas = gv;
    // A background thread is created only when a timeout bit is set.
    if((flags & (FLAG_PAUSE_TIMEOUT | FLAG_RESUME_TIMEOUT)) != 0) {
      thread = new Thread(this);
      thread.start();
    }
    paused = false;
  }

  public final void resumeFromPause() {
    // A resume from pause and one from hide both clear the same flag, so either one undoes a pause
    // from either cause.
    if(paused && ((flags & FLAG_RESUME_ON_PAUSE) != 0)) {
      System.currentTimeMillis();
      canvas.resume();
      paused = false;
    }
  }

  public final void pauseForPause() {
    if(!paused && ((flags & FLAG_PAUSE_ON_PAUSE) != 0)) {
      paused = true;
      System.currentTimeMillis();
      canvas.pause();
    }
  }

  public final void resumeFromHide() {
    if(paused && ((flags & FLAG_RESUME_ON_HIDE) != 0)) {
      System.currentTimeMillis();
      canvas.resume();
      paused = false;
    }
  }

  public final void pauseForHide() {
    if(!paused && ((flags & FLAG_PAUSE_ON_HIDE) != 0)) {
      paused = true;
      System.currentTimeMillis();
      canvas.pause();
    }
  }
  /**
   * Thread timeout callback to handle the daemon later pause/resume management
   */
  public final void run() {
    lastTime = System.currentTimeMillis();
    while(!stopped) {
      long ct = System.currentTimeMillis();
      // periodMs is 2000 and sleepMs is 200 from the constructor.
      if(ct - lastTime >= periodMs) {
        // time to handle something
        if(((flags & FLAG_PAUSE_TIMEOUT) != 0) && !paused) {
          paused = true;
          canvas.pause();
        }
        // With both timeout bits set, the pause above is followed by a resume in the same pass.
        if(((flags & FLAG_RESUME_TIMEOUT) != 0) &&
                paused) {
          canvas.resume();
          paused = false;
        }
      }
      lastTime = ct;
      try {
        Thread.sleep(sleepMs);
      } catch(InterruptedException ie) {
      }
    }
    thread = null;
  }
// End of GameTicker class
}
