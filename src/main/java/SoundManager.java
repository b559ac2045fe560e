import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager {

  /**
   * List of supported sound formats and their equivalent MIME type
   * representation in strings.
   */
  private static final String[] mimeTypes = {
    "audio/x-tone-seq", // Tone Sequence format
    "audio/midi", // MIDI
    "audio/wav", // WAV (may support it)
    "audio/mp3", // MP3 (may support it)
    "audio/amr", // AMR codec
    "N/A"};
  /**
   * Global enable/disable sound flag.
   */
  private static boolean enabled = true;
  /**
   * Last error message container variable. Only the first error is kept
   * until it is cleared.
   */
  private static String lastError = null;
  /**
   * Flag indicated whether SoundManager is inited.
   */
  private static boolean initialized = false;
  /**
   * Last player used for song, that is currently not null and needs to be
   * still playing (or can be started/resumed).
   * If currently no sound is being played or resumed, reference is actually
   * null.
   */
  private static Player currentPlayer = null;
  /**
   * Song number, last played. It is -1 when none was played.
   */
  private static int currentSong = -1;
  /**
   * List of players for specified sound resources on device.
   */
  private static Player[] players = null;
  /**
   * Lock guarding player operations.
   */
  private static Object playerLock = new Object();

  /**
   * Initializes sounds manager.
   * All players used are being created and realized, so that they can be
   * played later, and to make playing them later quicker.
   * If not already inited, initializes sounds by specified names - and types
   * being array of supported sound type values (one value for each sound).
   *
   * @param soundNames List of sound resource names or paths, in the order
   * required to load specified sounds (full extensions of sounds have to be
   * specified, ex. "/snd/ingameMusic.mid").
   * @param types Specified array of byte indexes - order representing sound
   * type index in used constant array of mime type strings.
   * @see #mimeTypes
   * @return (boolean) representing load status result, false on error
   */
  public static boolean load(String[] soundNames, byte[] types) {
    if (initialized) {
      setError("Sound manager already inited!");
      return false;
    }
    clearError();
    // Passing null for the byte data makes createPlayer load by resource name.
    return loadAll(soundNames.length, soundNames, (byte[][])null, types);
  }

  /**
   * Releases sounds being used by SoundsManager. After releasing, given
   * SoundsManager has to be {@link #load}-ed again.
   * In case of errors, they are being reported as collectable error.
   * @return (boolean) indicating if all resources were successfully released
   */
  public static boolean release() {
    // release is safe to call more than once. It does nothing while no players are held, and
    // also closes those of a load that failed part way.
    if (players == null) {
      return true;
    }
    int count;
    boolean noErr = true;
    // The current song is stopped before its player is closed.
    noErr &= stop();
    // Release all players at least!
    count = players.length;
    for (int i = 0; i < count; i++) {
      noErr &= closePlayer(players[i]);
    }
    // After this, play and stop do nothing until load runs again.
    players = null;
    currentPlayer = null;
    currentSong = -1;
    initialized = false;
    return noErr;
  }

  /**
   * Plays a song.
   * Manages the sound playing and loop count also.
   * If there is any error, should be reported to last error.
   * @param songID   Index position of song within list supplied.
   * @param noLoops   Number of loops song has to be played; 0 is invalid, >0
   * loops song this times, -1 - infinite loop song.
   * @return (boolean) indicating whether sound player was initialized and
   *                   song started playing.
   */
  public static boolean play(int songID, int noLoops) {
    if (!initialized) {
      setError("Sound manager is NOT inited!");
      return false;
    }
    // -1 is allowed and means endless looping. 0 is rejected before any player is touched.
    if (noLoops == 0) {
      setError("Invalid loop count (repeats), cannot be 0.");
      return false;
    }
    // When disabled, the call reports success without playing anything.
    if (!enabled) {
      return true;
    }
    boolean rc = true;
    synchronized (playerLock) {
      rc &= stop();
      // If another song has been used before, its player has to be
      // deallocated first.
      if ((currentSong != -1) && (songID != currentSong)) {
        if (currentPlayer != null) {
          try {
            currentPlayer.deallocate();
          } catch (Throwable t) {
            setError("Deallocation of song " + currentSong + " before " +
                    "playing song " + songID + " failed: " +
                    t.getClass().getName() + "(" +
                    t.getMessage() + ")");
            rc = false;
          }
        }
        currentPlayer = null;
      }
      // Set current player to play.
      if (currentPlayer == null) {
        currentPlayer = players[songID];
      }
      // The loop count is set before prefetch and start, because Player does not accept it while
      // started.
      currentPlayer.setLoopCount(noLoops);
      try {
        currentPlayer.prefetch();
      } catch (Throwable t) {
        setError("Prefetch of song " + songID + " before playing " +
                "failed: " + t.getClass().getName() +
                "(" + t.getMessage() + ")");
        // A prefetch failure is recorded, but start is still tried, because start prefetches on
        // its own.
        rc = false;
      }
      // Attempt to start (possible exception may occur).
      currentSong = songID;
      try {
        currentPlayer.start();
      } catch (Throwable t) {
        setError("Cannot start song " + songID + ": " +
                t.getClass().getName() + "(" + t.getMessage() + ")");
        // A failed start returns false even when the earlier steps succeeded.
        return false;
      }
    }
    return rc;
  }

  /**
   * Stops playing current song - player, if it is started.
   * @return (boolean) indicating whether song stopped successfully or not
   * (false).
   */
  public static boolean stop() {
    boolean noErr = true;
    if (!initialized) {
      return true;
    }
    if (currentPlayer == null) {
      return true;
    }
    synchronized (playerLock) {
      // Only a started player is stopped. Other states are left as they are.
      if (currentPlayer.getState() == Player.STARTED) {
        try {
          currentPlayer.stop();
        } catch (Throwable t) {
          setError("Player cannot be stopped.");
          noErr = false;
        }
      }
    }
    return noErr;
  }

  /**
   * Clears error message container, so we can re-set new error message.
   */
  private static void clearError() {
    lastError = null;
  }

  /**
   * Loads all sounds and creates the array of Player objects.
   * @param count Count of resources that need to be mapped
   * @param soundNames List of resource names, null if using byte array
   * @param data List of byte resource values, null when using resource names
   * @param soundTypes List of types representing bytes, indexes into the
   * array of supported MIME types.
   * @return (boolean) indicating whether the load was successfull
   */
  private static boolean loadAll(int count, String[] soundNames,
          byte[][] data, byte[] soundTypes) {
    players = new Player[count];
    String stype;
    int i = 0;
    while (i < count) {
      // soundTypes values index into mimeTypes. An index past the end throws, and the "N/A" entry
      // is rejected below.
      stype = mimeTypes[soundTypes[i]];
      if (stype.equals("N/A")) {
        // Type not supported, cannot be loaded...
        setError("Unsupported sound type: " + soundTypes[i] +
                ", index = " + i);
        release();
        return false;
      }
      try {
        // Players are created in order, so sound i is played later with songID i.
        players[i] = createPlayer(i, soundNames, data,
                soundTypes);
      } catch (Throwable t) {
        if (soundNames != null) {
          setError("Cannot load sound '" + soundNames[i] + "' [" +
                  stype + "]: " + t.getClass().getName() +
                  "(" + t.getMessage() + ")");
        } else {
          setError("Cannot create sound [" + i + "] from byte " +
                  "data [" + stype + "]: " + t.getClass().getName() +
                  "(" + t.getMessage() + ")");
        }
        release();
        return false;
      }
      try {
        // Realizing at load time makes starting a song later quicker.
        players[i].realize();
      } catch (Throwable t) {
        if (soundNames != null) {
          setError("Realize failed for sound '" + soundNames[i] +
                  "' [" + stype + "]: " +
                  t.getClass().getName() + "(" + t.getMessage() + ")");
        } else {
          setError("Realize failed for sound [" + i + "] from byte " +
                  "data [" + stype + "]: " + t.getClass().getName() + "(" +
                  t.getMessage() + ")");
        }
        release();
        return false;
      }
      i++;
    }
    initialized = true;
    return true;
  }

  /**
   * Creates player for sound by name or byte array.
   * @param ix index of a sound within a resources array
   * @param soundNames sound names (resources)
   * @param soundBytes sound bytes
   * @param soundTypes sound type (Mime)
   * @return (Player) raw player instance, null if both sources are null
   * @throws java.lang.Exception if Sound cannot be loaded
   */
  private static Player createPlayer(int ix, String[] soundNames,
          byte[][] soundBytes, byte[] soundTypes)
          throws Exception {
    Player player = null;
    if (soundNames != null) {

      // The String[] class is used only as the anchor for getResourceAsStream, so names should be
      // absolute paths.
      player = Manager.createPlayer(soundNames.getClass().
              getResourceAsStream(soundNames[ix]), mimeTypes[soundTypes[ix]]);
    } else if (soundBytes != null) {
      ByteArrayInputStream soundData =
              new ByteArrayInputStream(soundBytes[ix]);
      player = Manager.createPlayer(soundData, mimeTypes[soundTypes[ix]]);
    }
    return player;
  }

  /**
   * Properly closes a player.
   * If player is currently prefetched, it is deallocated first.
   * @param player instance to be closed (can be null)
   * @return (boolean) indicating whether close was successfull or with errors
   */
  private static boolean closePlayer(Player player) {
    boolean noErr = true;
    if (player == null) {
      return true;
    }
    // A prefetched player is deallocated before it is closed. An error in one step still lets the
    // next step run.
    if (player.getState() == Player.PREFETCHED) {
      try {
        player.deallocate();
      } catch (Throwable t) {
        noErr = false;
        setError("Deallocate failed while destroying player: " +
                t.getClass().getName() + "(" + t.getMessage() + ")");
      }
    }
    try {
      player.close();
    } catch (Throwable t2) {
      noErr = false;
      setError("Closing player failed while destroying: " +
              t2.getClass().getName() + "(" + t2.getMessage() + ")");
    }
    return noErr;
  }

  /**
   * Sets last error reference, unless an error is already stored.
   * @param errorMsg   Done error message.
   */
  private static void setError(String errorMsg) {
    // Only the first error is kept, so later failures in the same chain cannot hide the cause.
    if (lastError == null) {
      lastError = errorMsg;
    }
  }
  // End of SoundManager class.
}
