/*
 * Runs playlist load, expand and save jobs one intent at a time on a background worker, and
 * reports each outcome through local broadcasts. Each job records its progress in a status field
 * that writeStatus also persists to shared preferences, so other components can poll it with
 * readStatus and the isX helpers. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which a later EXPAND or SAVE intent works on, so a LOAD must succeed before an
 * EXPAND. CANCEL is caught in onStartCommand on the main thread and flags the running storage or
 * expander, which is why those fields are volatile.
 */
package id.norlavan.lagubalioffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio437830_PlaylistManager extends IntentService
{
  /**
   * Replaced by each load or save; kept in a field so onStartCommand and onDestroy can mark the
   * running job cancelled from another thread.
   */
  private volatile Playlist.PlaylistStorage storage;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only by a CANCEL intent and checked after loading and before expanding; nothing in this
   * class resets it.
   */
  private volatile boolean cancelled;
  /**
   * Latest status, mirrored into preferences by writeStatus; error and not-loaded broadcasts read
   * it to report why a job ended.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcaster;
  /**
   * Static so it outlives a single job and is shared with callers through the getter and setter;
   * EXPAND and SAVE act on it.
   */
  private static Playlist currentPlaylist;

  public Audio437830_PlaylistManager()
  {
    super("Audio437830_PlaylistManager");
  }

  /**
   * Builds a LOAD intent with a max age of 0, which turns off the staleness test in loadPlaylist;
   * the DAY_IN_MILLIS default in onHandleIntent applies only when the extra is absent.
   */
  static Intent createLoadIntent(Context context,
                                 String filename)
  {
    Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD",
        null, context, Audio437830_PlaylistManager.class);
    loadIntent.putExtra("id.norlavan.lagubalioffline.PlaylistManager.extra.FILENAME", filename);
    loadIntent.putExtra("id.norlavan.lagubalioffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
        0L);
    return loadIntent;
  }

  /**
   * Returns the loaded playlist only when it is fresh; for a stale, missing or unreadable file it
   * returns null and leaves the reason in status. A fresh playlist is handed to AudioService
   * before the caller broadcasts it.
   */
  private Playlist loadPlaylist(String filename,
                                long maxAgeMillis)
  {
    Playlist playlist = null;
    storage = new Playlist.PlaylistStorage();
    if (storage != null)
    {
      try
      {
        long timeNow =
            System.currentTimeMillis();
        storage.load(this, filename);
        // If load() leaves the storage cancelled, no status is written here, so the stored status
        // stays LOADING and the caller sends the cancel error. A failed load throws (ERROR_LOADING
        // below).
        if (!storage.isCancelled() &&
            !storage.hasFailed())
        {
          // Example: with maxAgeMillis 86,400,000 (one day) and a file saved 90,000,000 ms ago,
          // age exceeds the limit, status becomes STALE and null is returned. A negative age, from
          // a timestamp later than now, also counts as stale.
          long age = (timeNow -
                      storage.timestamp);
          if ((maxAgeMillis > 0) &&
              ((age < 0) ||
               (age > maxAgeMillis)))
          {
            writeStatus(PlaylistStatus.STALE);
          }
          else
          {
            playlist = storage.getPlaylist(this);
            writeStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      }
      catch (FileNotFoundException e)
      {
        // Caught before IOException, which FileNotFoundException extends, so a missing file gets
        // its own status.
        writeStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        writeStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Reads the status last written by any instance, or UNKNOWN if none has been stored yet; it
   * needs only a context, not a running service.
   */
  static PlaylistStatus readStatus(
      ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences =
        contextWrapper.getSharedPreferences(
            "id.norlavan.lagubalioffline.Audio437830.PlaylistManager",
            Context.MODE_PRIVATE);
    if ((preferences != null) &&
        (preferences.contains("STATUS")))
    {
      status = PlaylistStatus.valueOf(
          preferences.getString("STATUS",
              PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  public static String getActionPrefix()
  {
    return ("id.norlavan.lagubalioffline.Audio437830.PlaylistManager.");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcaster = LocalBroadcastManager.
        getInstance(this);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if ((getActionPrefix() + "action.LOAD").
          equals(action))
      {
        // Marked LOADING before the filename is checked, so pollers see the request even when it
        // is rejected as empty.
        writeStatus(PlaylistStatus.LOADING);
        final String filename = intent.
            getStringExtra(
                "id.norlavan.lagubalioffline.PlaylistManager.extra.FILENAME");
        final long maxAgeMillis = intent.
            getLongExtra("id.norlavan.lagubalioffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                DateUtils.DAY_IN_MILLIS);

        if (filename != null && !"".equals(filename))
        {
          Playlist playlist = loadPlaylist(
              filename, maxAgeMillis);
          // A cancel may arrive while loading; all three cancel signals are re-checked so a late
          // cancel wins over a loaded result.
          if (!cancelled && (storage == null ||
              !storage.isCancelled()) &&
              (expander == null ||
                  !expander.isCancelled()))
          {
            if (playlist != null)
            {
              if (playlist != null)
              {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(
                    getActionPrefix() +
                        "broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(
                    Intent.CATEGORY_DEFAULT);
                // Stored before broadcasting so a receiver reacting to the broadcast finds the new
                // playlist through getCurrentPlaylist.
                currentPlaylist = playlist;
                broadcastIntent.putExtra(
                    "id.norlavan.lagubalioffline.PlaylistManager.extra.FILENAME",
                    filename);
                broadcastIntent.putExtra(
                    "id.norlavan.lagubalioffline.PlaylistManager.extra.PLAYLIST_ID",
                    playlist.id);
                broadcaster.sendBroadcast(
                    broadcastIntent);
              }
            }
            else
            {
              // The null result carries the reason loadPlaylist left in status, such as STALE or
              // NOT_FOUND.
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(
                  getActionPrefix() +
                      "broadcast.PLAYLIST_NOT_LOADED");
              broadcastIntent.addCategory(
                  Intent.CATEGORY_DEFAULT);
              broadcastIntent.putExtra(
                  "id.norlavan.lagubalioffline.PlaylistManager.extra.STATUS",
                  status.name());
              broadcastIntent.putExtra(
                  "id.norlavan.lagubalioffline.PlaylistManager.extra.FILENAME",
                  filename);
              broadcaster.sendBroadcast(
                  broadcastIntent);
            }
          }
          else
          {
            writeStatus(
                PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
        else
        {
          writeStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else
      if ((getActionPrefix() + "action.EXPAND").
        equals(action))
      {
        // Expansion builds a new playlist from the current playlist's id, name and metadata plus
        // tracks from four string-array resources whose ids come in the intent; a missing id
        // defaults to 0, so callers must pass all four.
        writeStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = currentPlaylist;
        if (playlist == null)
        {
          writeStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String id = playlist.id;

        int filesResId = intent.getIntExtra(
            "id.norlavan.lagubalioffline.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra(
            "id.norlavan.lagubalioffline.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descsResId = intent.getIntExtra(
            "id.norlavan.lagubalioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId =
            intent.getIntExtra(
                "id.norlavan.lagubalioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        final String filename = intent.getStringExtra(
            "id.norlavan.lagubalioffline.PlaylistManager.extra.FILENAME");
        // A null filename passes this check; savePlaylist then rejects it and reports
        // ERROR_SAVING.
        final boolean saveAfterExpanding =
            (!"".equals(filename) &&
                intent.getBooleanExtra(
                    "id.norlavan.lagubalioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

        Playlist expandedPlaylist = null;
        if (cancelled)
        {
          writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null,
              playlist.id);
        }
        else
        if (playlist != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            expander = new Playlist.PlaylistExpander(
                playlist.id, playlist.name);
            if (expander != null)
            {
              final String[] filenames =
                  resources.getStringArray(
                      filesResId);
              final String[] titles =
                  resources.getStringArray(
                      titlesResId);
              final String[] descs =
                  resources.getStringArray(
                      descsResId);
              final String[] trackTypes =
                  resources.getStringArray(
                      trackTypesResId);

              // Copies the loaded playlist's artist, artwork, album and genre onto the expander
              // before its tracks are built.
              expander.artist = playlist.artist;
              expander.artwork = playlist.artwork;
              expander.album = playlist.album;
              expander.genre = playlist.genre;
              expandedPlaylist =
                  expander.addTracks(
                      filenames,
                      titles,
                      descs,
                      trackTypes).
                          build();
            }
          }
        }

        // Expander cancellation is checked first, so a build cut short reports CANCELLED_EXPANDING
        // rather than success or a generic error.
        if ((expander != null) && expander.isCancelled())
        {
          writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, id);
        }
        else
        if (expandedPlaylist != null)
        {
          writeStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expandedPlaylist);
          if (expandedPlaylist != null)
          {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(
                getActionPrefix() +
                "broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory(
                Intent.CATEGORY_DEFAULT);
            // Replaces the current playlist so later SAVE intents write the expanded version.
            currentPlaylist = expandedPlaylist;
            broadcastIntent.putExtra(
                "id.norlavan.lagubalioffline.PlaylistManager.extra.PLAYLIST_ID",
                expandedPlaylist.id);
            broadcaster.sendBroadcast(
                broadcastIntent);
          }

          if (saveAfterExpanding)
          {
            savePlaylist(expandedPlaylist,
                filename);
          }
        }
        else
        if (status != PlaylistStatus.CANCELLED_EXPANDING)
        {
          // Skipped when the early cancelled branch already reported CANCELLED_EXPANDING, so only
          // one error broadcast goes out.
          writeStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, id);
        }
      }
      else
      if ((getActionPrefix() + "action.SAVE").
          equals(action))
      {
        // Saves whatever currentPlaylist holds; with none set, savePlaylist reports ERROR_SAVING.
        writeStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.
            getStringExtra(
                "id.norlavan.lagubalioffline.PlaylistManager.extra.FILENAME"));
      }
      else
      if ((getActionPrefix() + "action.CANCEL").
          equals(action))
      {
        // Cancellation is handled in onStartCommand.
      }
    }
  }

  /**
   * Writes the playlist through a new storage object and broadcasts PLAYLIST_SAVED. A null
   * playlist, a null or empty filename, or an IOException falls through to the ERROR_SAVING status
   * and an error broadcast carrying the filename.
   */
  private void savePlaylist(Playlist playlist,
                            String filename)
  {
    if ((playlist != null) &&
        (filename != null) &&
        !"".equals(filename))
    {
      writeStatus(PlaylistStatus.SAVING);

      storage = new Playlist.PlaylistStorage(playlist);
      if (storage != null)
      {
        try
        {
          storage.save(this, filename);
          writeStatus(PlaylistStatus.SAVED);

          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(
              getActionPrefix() + "broadcast.PLAYLIST_SAVED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra("id.norlavan.lagubalioffline.PlaylistManager.extra.FILENAME", filename);
          broadcaster.sendBroadcast(broadcastIntent);
          // Returns here so the error path below runs only on failure.
          return;
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      else
      {
        return;
      }
    }

    writeStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Updates the field first, then commits synchronously, so a readStatus call from another
   * component right after this returns sees the new value.
   */
  private void writeStatus(PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences preferences =
        getSharedPreferences(
            "id.norlavan.lagubalioffline.Audio437830.PlaylistManager",
            Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor =
          preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS",
            status.name());
        editor.commit();
      }
    }
  }

  /**
   * Sends the ERROR broadcast with the current status as its reason; filename and playlist id are
   * attached only when non-null, so receivers must allow either to be absent.
   */
  private void broadcastError(String filename, String id)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(
        getActionPrefix() + "broadcast.ERROR");
    broadcastIntent.addCategory(
        Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(
        "id.norlavan.lagubalioffline.PlaylistManager.extra.STATUS",
        status.name());
    if (filename != null)
    {
      broadcastIntent.putExtra(
          "id.norlavan.lagubalioffline.PlaylistManager.extra.FILENAME", filename);
    }
    if (id != null)
    {
      broadcastIntent.putExtra(
          "id.norlavan.lagubalioffline.PlaylistManager.extra.PLAYLIST_ID", id);
    }
    broadcaster.sendBroadcast(broadcastIntent);
  }

  /**
   * Runs on the main thread as each intent arrives, before IntentService queues it, so a CANCEL
   * reaches a job already running in onHandleIntent instead of waiting behind it. The CANCEL
   * intent is still passed on to onHandleIntent, which ignores it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && (getActionPrefix() +
        "action.CANCEL").equals(intent.getAction()))
    {
      cancelled = true;
      if (storage != null)
      {
        storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
      }
      if (expander != null)
      {
        expander.cancel();
      }

      stopSelf();
    }

    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy()
  {
    // An unfinished load or save is marked cancelled as the service goes away, except while status
    // is SAVING, so a save in progress is left to finish; a started or running expansion is
    // cancelled too.
    if ((status != PlaylistStatus.SAVING) &&
        (storage != null) &&
        (storage.isLoading() ||
         storage.isSaving()))
    {
      storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
    }
    if ((expander != null) &&
        (expander.isStarted() ||
         expander.isRunning()))
    {
      expander.cancel();
    }
    super.onDestroy();
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * These helpers read the persisted status, so they answer for the last job even after the
   * service has stopped.
   */
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return readStatus(contextWrapper) ==
        PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(
      ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(
        contextWrapper);
    return ((status == PlaylistStatus.LOADING) ||
        (status == PlaylistStatus.EXPANDING));
  }

  static boolean isSavingOrExpanding(
      ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    return ((status == PlaylistStatus.SAVING) ||
        (status == PlaylistStatus.EXPANDING));
  }
}
