/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a local broadcast. Each step's status
 * is also written by setStatus to private shared preferences, so the static getStatus and is...
 * helpers can read it from any context without the service running. The static currentPlaylist is
 * shared state: a successful load or expand replaces it, and expand and save read it, so either
 * needs a prior load or setCurrentPlaylist. A cancel intent is handled in onStartCommand on the
 * main thread, where it sets flags that a running load, save or expansion can see.
 */
package id.norlavan.lagubalioffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio437708_PlaylistManager extends IntentService {
	private static final String PREFIX = "id.norlavan.lagubalioffline.Audio437708.PlaylistManager.";

	private static final String ACTION_BASE = "id.norlavan.lagubalioffline.Audio437708.PlaylistManager.action.";

	private static final String EXTRA_BASE = "id.norlavan.lagubalioffline.PlaylistManager.extra.";

	/**
	 * Name of the preferences file that holds only the "STATUS" key, written by setStatus and read
	 * by getStatus.
	 */
	private static final String PREFS_NAME = "id.norlavan.lagubalioffline.Audio437708.PlaylistManager";

	public static final String BROADCAST_ACTION_BASE = "id.norlavan.lagubalioffline.Audio437708.PlaylistManager.broadcast.";

	public static final String ACTION_LOAD = ACTION_BASE + "LOAD";

	public static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";

	public static final String ACTION_SAVE = ACTION_BASE + "SAVE";

	public static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_BASE + "PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_BASE + "PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_BASE + "PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_BASE + "PLAYLIST_SAVED";

	public static final String BROADCAST_ERROR = BROADCAST_ACTION_BASE + "ERROR";

	public static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";

	public static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";

	public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";

	public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";

	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

	/**
	 * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms, computed in int arithmetic but well below
	 * 2^31, so it does not overflow before widening to long.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set by a cancel intent in onStartCommand and checked by load and expand; nothing in this
	 * class clears it, so it stays set for the life of this service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Kept in a field so onStartCommand and onDestroy can mark the running load or save as
	 * cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistStorage playlistStorage;

	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives any one service instance and is visible to the static accessors while
	 * the process lives.
	 */
	private static Playlist currentPlaylist;

	public Audio437708_PlaylistManager() {
		super("Audio437708_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the saved playlist loads
	 * however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio437708_PlaylistManager.ACTION_LOAD, null, context, Audio437708_PlaylistManager.class);
		intent.putExtra(Audio437708_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio437708_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the stored playlist or null; null comes with status NOT_FOUND, ERROR_LOADING or
	 * STALE, or with LOADING left unchanged when storage reports a cancel or failure.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistStorage = new Playlist.PlaylistStorage();
		if(playlistStorage != null)
			try {
				// Read before loading, so the age is measured from when loading began.
				long timeNow = System.currentTimeMillis();
				playlistStorage.load(this, filename);
				if(playlistStorage.isCancelled() || playlistStorage.hasFailed()) return playlist;
				long playlistAge = timeNow - playlistStorage.timestamp;
				// Only a positive max age is enforced; e.g. with 86,400,000 a timestamp 90,000,000
				// ms old gives STALE, and so does a timestamp later than now, which yields a
				// negative age.
				if(maxAgeMillis > 0)
					if(playlistAge < 0 || playlistAge > maxAgeMillis) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				playlist = playlistStorage.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService gets the playlist here, before onHandleIntent checks for a cancel
				// or broadcasts.
				AudioService.onPlaylistLoaded(playlist);
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return playlist;
	}

	/**
	 * Reads the stored status rather than an instance field, so callers outside the service see
	 * the last status any instance wrote, or UNKNOWN if none is stored; valueOf throws
	 * IllegalArgumentException for a string that matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS")) status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static public String getActionPrefix() {
		return PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast
	 * without touching storage.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistStorage = new Playlist.PlaylistStorage(playlist);
			if(playlistStorage == null) return;
			try {
				playlistStorage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				// Reached only when save returns without an IOException.
				broadcastManager.sendBroadcast(intent);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit writes synchronously on the calling worker thread, so by the time the broadcast that
	 * follows is sent, getStatus already returns the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if(editor == null) return;
		editor.putString("STATUS", newStatus.name());
		editor.commit();
	}

	/**
	 * Carries the current status name so receivers can tell which step failed; filename and id
	 * extras are added only when not null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistID != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers go by the stored status, so they keep reporting the last step written even
	 * after the service stops, since onDestroy does not change it.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here because every broadcast is sent from onHandleIntent, which runs only after
		// onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A storage job is left alone when status is SAVING; any other loading or saving storage
		// is marked CANCELLED.
		if(status != PlaylistStatus.SAVING && playlistStorage != null && (playlistStorage.isLoading() || playlistStorage.isSaving()))
			playlistStorage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
		if(expander != null && (expander.isStarted() || expander.isRunning())) expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null) return;
		String action = intent.getAction();
		if(ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra means one day; 0 or a negative value turns the age check off.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if(filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
			// A cancel takes precedence over the result: even a loaded playlist is reported as
			// CANCELLED_LOADING and currentPlaylist is kept, though loadPlaylist has already
			// passed it to AudioService.
			if(cancelled || (playlistStorage != null && playlistStorage.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if(loadedPlaylist == null) {
				// Carries the status loadPlaylist left behind, such as STALE or NOT_FOUND,
				// together with the filename.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			} else {
				if(loadedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist changes only on a successful, uncancelled load, so a later
					// expand or save uses this playlist.
					currentPlaylist = loadedPlaylist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
		} else if(ACTION_EXPAND.equals(action)) {
			boolean save;
			Playlist expandedPlaylist, basePlaylist;
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion builds on whatever playlist is current at this moment.
			basePlaylist = currentPlaylist;
			if(basePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else {
				expandedPlaylist = null;
				String baseID = basePlaylist.id;
				// All four IDs must name string-array resources; a missing extra gives 0, for
				// which getStringArray throws Resources.NotFoundException, which is not caught
				// here.
				int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag set and a filename other than ""; a null filename passes
				// this test, and savePlaylist then reports ERROR_SAVING.
				save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				String[] files = null, titles = null, descriptions = null, trackTypes = null;
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
				} else if(basePlaylist != null) {
					Resources res = getResources();
					if(res != null) {
						// The new expander takes the base playlist's id, name, artist, artwork,
						// album and genre, and adds the tracks from the four resource arrays.
						expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
						if(expander != null) {
							files = res.getStringArray(filesResID);
							titles = res.getStringArray(titlesResID);
							descriptions = res.getStringArray(descriptionsResID);
							trackTypes = res.getStringArray(trackTypesResID);
							expander.artist = basePlaylist.artist;
							expander.artwork = basePlaylist.artwork;
							expander.album = basePlaylist.album;
							expander.genre = basePlaylist.genre;
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked after build, so an expander cancelled during addTracks is reported as
				// CANCELLED_EXPANDING even if build returned a playlist.
				if(expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, baseID);
				} else if(expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before the broadcast and before currentPlaylist is
					// replaced.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if(expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// The save runs after the EXPANDED broadcast, so receivers get that first and
					// then SAVED or an error for the same file.
					if(save) savePlaylist(expandedPlaylist, filename);
				} else if(status != PlaylistStatus.CANCELLED_EXPANDING) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, baseID);
				}
			}
		} else if(ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is current; a null playlist or a missing filename ends in
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if(ACTION_CANCEL.equals(action)) {
			// Cancel intents are still queued and arrive here after onStartCommand has already
			// acted on them, so there is nothing left to do.
			return;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Other intents are only queued; a cancel acts at once on the main thread, because in the
		// queue it would run only after the job it is meant to stop.
		if(intent == null || !ACTION_CANCEL.equals(intent.getAction())) return super.onStartCommand(intent, flags, startId);
		cancelled = true;
		if(playlistStorage != null) playlistStorage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
		if(expander != null) expander.cancel();
		// Stopping leads to onDestroy, which cancels any loading storage and any started or
		// running expander.
		stopSelf();
		return super.onStartCommand(intent, flags, startId);
	}
}
