package id.norlavan.lagubalioffline;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer: assets from the APK, remote files from the
 * audio cache when it holds them and from their URL otherwise, live streams from their URL.
 * Screens bind to it for its state and send it commands as start intents; it reports through
 * local broadcasts and, while a track is loaded, a notification.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener {

    /**
     * Every change is also copied into the playlist's playbackState, in setState and setPlaylist.
     */
    public enum PlaybackState {
        Preparing,
        Stopped,
        Playing,
        Paused
    }

    static final String ACTION_PLAY = "id.norlavan.lagubalioffline.audio.action.PLAY";
    static final String ACTION_PAUSE = "id.norlavan.lagubalioffline.audio.action.PAUSE";
    static final String ACTION_STOP = "id.norlavan.lagubalioffline.audio.action.STOP";
    static final String ACTION_PREV = "id.norlavan.lagubalioffline.audio.action.PREV";
    static final String ACTION_NEXT = "id.norlavan.lagubalioffline.audio.action.NEXT";

    static final String EXTRA_TRACK_INDEX = "id.norlavan.lagubalioffline.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "id.norlavan.lagubalioffline.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "id.norlavan.lagubalioffline.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "id.norlavan.lagubalioffline.extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "id.norlavan.lagubalioffline.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_TITLE = "id.norlavan.lagubalioffline.extra.TITLE";
    static final String EXTRA_STATE = "id.norlavan.lagubalioffline.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "id.norlavan.lagubalioffline.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "id.norlavan.lagubalioffline.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "id.norlavan.lagubalioffline.extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = "id.norlavan.lagubalioffline.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "id.norlavan.lagubalioffline.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "id.norlavan.lagubalioffline.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "id.norlavan.lagubalioffline.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "id.norlavan.lagubalioffline.broadcast.ERROR";

    /** Extra of the playlist managers' broadcasts that says why a load failed. */
    private static final String EXTRA_PLAYLIST_STATUS = "id.norlavan.lagubalioffline.PlaylistManager.extra.STATUS";

    /** The shared cache file that the audio screens point the cache service at. */
    static final String CACHE_FILE = "audio_cache.dat";

    static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 0x4155;

    /** The running instance; set and read on the main thread only. */
    private static AudioService instance;

    /**
     * All work posted here runs on the main thread, which keeps instance and the playback fields
     * on that one thread.
     */
    private static Handler mainHandler;

    /**
     * Track that a pending auto-play starts once the awaited playlist arrives. Screens set it to 0
     * together with setAutoPlay(false) when they take over.
     */
    public int startIndex;

    private boolean autoPlay;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    private MediaPlayer player;
    private boolean prepared;
    /** Whether a preparing track starts once ready (false after a pause while preparing). */
    private boolean playWhenReady = true;
    private boolean streaming;
    private AudioItem currentItem;

    /** Id of the playlist whose load was requested for a pending auto-play; null when none. */
    private String pendingPlaylistId;
    private String pendingTitle;
    private BroadcastReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private boolean foreground;

    private static Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    /**
     * Called by a playlist manager (on its worker thread) when it has loaded a playlist. A pending
     * auto-play for that playlist starts on the main thread.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        if (playlist == null) {
            return;
        }
        // Checked only when the Runnable runs, because the service may have been destroyed since
        // the post.
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    instance.playlistArrived(playlist);
                }
            }
        });
    }

    /**
     * Called by a playlist manager when it has expanded a playlist. It is handled like a loaded
     * one; a playlist without the awaited track is ignored.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    // Commands, as start-intent actions

    public String playAction() {
        return ACTION_PLAY;
    }

    public String pauseAction() {
        return ACTION_PAUSE;
    }

    public String stopAction() {
        return ACTION_STOP;
    }

    public String prevAction() {
        return ACTION_PREV;
    }

    public String nextAction() {
        return ACTION_NEXT;
    }

    // State for the bound screens

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the playlist that the service plays from. The track playing now goes on; the next
     * one is taken from this playlist.
     */
    public void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        if (playlist != null) {
            // The playlist's own repeat mode wins when it has one. Otherwise the service keeps its
            // mode without writing it into the playlist.
            if (playlist.repeatMode != null) {
                repeatMode = playlist.repeatMode;
            }
            playlist.playbackState = state;
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** The loaded track, or the playlist's current one when none is loaded; null when neither. */
    public AudioItem getCurrentItem() {
        if (currentItem != null) {
            return currentItem;
        }
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Null becomes OFF; the playlist is then given the same mode.
        repeatMode = mode != null ? mode : Playlist.RepeatMode.OFF;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        if (playlist != null && playlist.repeatMode != null) {
            return playlist.repeatMode;
        }
        return repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        if (playlist != null && playlist.shuffleMode != null) {
            return playlist.shuffleMode;
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    /** True while the loaded track comes from the network rather than an asset or cached file. */
    public boolean isStreaming() {
        // The flag outlives a stop until the player is released, so the state is checked as well.
        return streaming && state != PlaybackState.Stopped;
    }

    /** True when a track is loaded and ready, so that its duration and position are known. */
    public boolean hasTrack() {
        return currentItem != null && player != null && prepared;
    }

    /** Length of the loaded track in ms, -1 when none is ready or it has no known length. */
    public int getDuration() {
        if (player != null && prepared) {
            try {
                int duration = player.getDuration();
                // Any negative length, as a live stream may report, becomes -1.
                return duration >= 0 ? duration : -1;
            } catch (IllegalStateException e) {
                return -1;
            }
        }
        return -1;
    }

    /** Position in the loaded track in ms, -1 when none is ready. */
    public int getPosition() {
        if (player != null && prepared) {
            try {
                return player.getCurrentPosition();
            } catch (IllegalStateException e) {
                return -1;
            }
        }
        return -1;
    }

    /** Title of the loaded track; the no-track text when nothing is loaded. */
    public String getTitle() {
        AudioItem item = currentItem;
        if (item == null) {
            // While an awaited playlist loads, the title that was asked for stands in for the
            // track.
            if (pendingPlaylistId != null && pendingTitle != null && pendingTitle.length() > 0) {
                return pendingTitle;
            }
            return getString(R.string.no_track);
        }
        if (item.title != null && item.title.length() > 0) {
            return item.title;
        }
        return getString(R.string.track_has_no_title);
    }

    public void seekTo(int position) {
        if (player != null && prepared) {
            try {
                // Negative positions are clamped to the start.
                player.seekTo(Math.max(position, 0));
            } catch (IllegalStateException e) {
                // The player is being released; nothing to seek.
            }
        }
    }

    // Service life cycle

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O on; LOW importance posts the playback notification
        // without a sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            skip(false);
        } else if (ACTION_NEXT.equals(action)) {
            skip(true);
        }
        // START only makes sure the service runs; it is the action of the bind intent.
        stopSelfIfIdle();
        // NOT_STICKY: a killed service is not restarted, so it never runs without a command to act
        // on.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The awaited-load receiver is unregistered before the player goes, so no late answer
        // reaches a dead service.
        clearPendingLoad();
        releasePlayer();
        removeNotification();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    // Commands

    /**
     * PLAY: plays TRACK_INDEX (-1: the current track) of the service's playlist. An intent that
     * names another playlist (PLAYLIST_ID, sent when a download finishes) first has that playlist
     * loaded through PLAYLIST_LOAD_INTENT, and the track starts when it arrives.
     */
    private void handlePlay(Intent intent) {
        // -1 stands for the playlist's current track.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String title = intent.getStringExtra(EXTRA_TITLE);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A playlist id equal to the held playlist's id plays directly without a load.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent == null) {
                // The track belongs to a playlist the service neither holds nor can load.
                return;
            }
            // The wait and its receiver are set up before the load is sent, so that a failure
            // broadcast cannot arrive unheard.
            awaitPlaylist(playlistId, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX));
            startIndex = index;
            pendingTitle = title;
            autoPlay = true;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent will bring no playlist. The wait ends, and
                // onStartCommand then stops the idle service.
                clearPendingLoad();
                autoPlay = false;
            }
            // pendingPlaylistId keeps the service running through stopSelfIfIdle until the
            // playlist arrives.
            return;
        }
        play(index, title);
    }

    /**
     * Plays the track at index of the service's playlist (-1: its current track). A title, when
     * given, must match that track; otherwise the first track with that title is played. The
     * track already loaded is resumed when paused and left alone when playing.
     */
    private void play(int index, String title) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // An index that is still invalid falls back to the first track: 7 in a five-track list
        // plays track 0.
        if (index < 0) {
            index = playlist.getCurrentIndex();
        }
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        // Titles are compared exactly. The first track with that title wins when the one at index
        // has another title.
        if (title != null && title.length() > 0) {
            AudioItem at = playlist.getItem(index);
            if (at == null || !title.equals(at.title)) {
                for (int i = 0; i < playlist.size(); i++) {
                    AudioItem candidate = playlist.getItem(i);
                    if (candidate != null && title.equals(candidate.title)) {
                        index = i;
                        break;
                    }
                }
            }
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // The current index moves even when the track is already loaded, so the list shows the
        // right row.
        playlist.setCurrentIndex(index);
        // A loaded track is not restarted: a paused one resumes and a playing or preparing one
        // goes on.
        if (currentItem != null && state != PlaybackState.Stopped && item.isSameAs(currentItem)) {
            if (state == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        // Reset because a pause during preparing leaves it false.
        playWhenReady = true;
        startTrack(item);
    }

    private void resume() {
        playWhenReady = true;
        if (player != null && prepared) {
            try {
                player.start();
            } catch (IllegalStateException e) {
                fail(errorMessage(e));
                return;
            }
            setState(PlaybackState.Playing);
            updateNotification();
        } else if (player != null) {
            setState(PlaybackState.Preparing);
            updateNotification();
        } else if (currentItem != null) {
            startTrack(currentItem);
        }
    }

    private void pause() {
        // A pause while already paused or stopped changes nothing.
        if (state == PlaybackState.Playing && player != null && prepared) {
            try {
                player.pause();
            } catch (IllegalStateException e) {
                fail(errorMessage(e));
                return;
            }
            setState(PlaybackState.Paused);
            updateNotification();
        } else if (state == PlaybackState.Preparing) {
            // The track goes on loading and waits, paused, once it is ready.
            playWhenReady = false;
            setState(PlaybackState.Paused);
            updateNotification();
        }
    }

    private void stop() {
        clearPendingLoad();
        autoPlay = false;
        stopPlayback();
    }

    /**
     * PREV/NEXT: moves through the playlist in play order. While a track is loaded the new one is
     * played; when stopped only the current track changes.
     */
    private void skip(boolean forward) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // Syncs first, so that the move starts from the loaded track and not from a row chosen
        // while it played.
        syncIndexWithCurrentItem();
        boolean moved = forward
                ? playlist.advance(Playlist.AdvanceReason.MANUAL)
                : playlist.previous();
        // When stopped, only the current index moves and the screens are told about it; nothing
        // starts.
        if (state == PlaybackState.Stopped) {
            if (moved) {
                broadcast(new Intent(BROADCAST_TRACK_CHANGED));
                // Lets the screens redraw the list for the new current track.
                sendState();
            }
            return;
        }
        if (!moved) {
            // At the first track, PREV rewinds the playing track. NEXT at the end does nothing.
            if (!forward) {
                seekTo(0);
            }
            return;
        }
        AudioItem item = playlist.getCurrentItem();
        if (item != null) {
            playWhenReady = true;
            startTrack(item);
        }
    }

    // Playback

    /**
     * Loads item into a new MediaPlayer and prepares it. An asset is opened from the assets; a
     * remote file is read from the audio cache when it holds it; anything else is streamed from its
     * URL.
     */
    private void startTrack(AudioItem item) {
        // The old player goes first, with its listeners detached. changed is read before
        // currentItem is overwritten.
        releasePlayer();
        boolean changed = !AudioItem.isSame(currentItem, item);
        currentItem = item;
        MediaPlayer mp = new MediaPlayer();
        player = mp;
        prepared = false;
        streaming = false;
        mp.setOnPreparedListener(this);
        mp.setOnCompletionListener(this);
        mp.setOnErrorListener(this);
        mp.setOnSeekCompleteListener(this);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mp.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build());
            } else {
                mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
            // Keeps the CPU awake during playback; this needs the WAKE_LOCK permission.
            mp.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            if (item.isAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(assetPath(item));
                try {
                    // An asset is a region of the APK file, so its offset and length are both
                    // needed. The descriptor may be closed as soon as setDataSource returns.
                    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                // Only REMOTE tracks are looked up in the cache. A LIVE track always streams.
                String cached = item.isRemote() ? findCachedFile(item.url) : null;
                if (cached != null) {
                    mp.setDataSource(cached);
                } else if (item.url != null && item.url.length() > 0) {
                    mp.setDataSource(item.url);
                    streaming = true;
                } else {
                    throw new IOException("The track has no address");
                }
            }
        } catch (IOException | RuntimeException e) {
            // The screens learn of the new track before the error, so the error applies to it.
            announceTrack(changed);
            fail(errorMessage(e));
            return;
        }
        // A pause sent before this start makes the track load paused.
        setState(playWhenReady ? PlaybackState.Preparing : PlaybackState.Paused);
        announceTrack(changed);
        updateNotification();
        try {
            // Asynchronous: onPrepared or onError follows later on the main thread.
            mp.prepareAsync();
        } catch (IllegalStateException e) {
            fail(errorMessage(e));
        }
    }

    private String assetPath(AudioItem item) {
        String folder = playlist != null ? playlist.folder : null;
        if (folder == null || folder.length() == 0) {
            return item.url;
        }
        return folder + "/" + item.url;
    }

    private void announceTrack(boolean changed) {
        if (changed) {
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        }
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getTitle());
        broadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player that has since been replaced are ignored.
        if (mp != player) {
            return;
        }
        prepared = true;
        if (playWhenReady) {
            try {
                mp.start();
            } catch (IllegalStateException e) {
                fail(errorMessage(e));
                return;
            }
            setState(PlaybackState.Playing);
        } else {
            // Sent again so that the screens pick up the duration now known.
            setState(PlaybackState.Paused);
        }
        updateNotification();
    }

    /**
     * A finished track is followed by the next one as the playlist's repeat and shuffle modes say
     * (the same one again in ONE_TRACK mode); after the last one playback stops unless all tracks
     * repeat.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        if (playlist == null || playlist.size() == 0) {
            stopPlayback();
            stopSelfIfIdle();
            return;
        }
        syncIndexWithCurrentItem();
        // advance returns false after the last track unless all tracks repeat; playback then
        // stops.
        if (playlist.advance(Playlist.AdvanceReason.AUTOMATIC)) {
            AudioItem next = playlist.getCurrentItem();
            if (next != null) {
                playWhenReady = true;
                startTrack(next);
                return;
            }
        }
        stopPlayback();
        stopSelfIfIdle();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail(describeError(what, extra));
        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        // A position that cannot be read is reported as 0.
        intent.putExtra(EXTRA_SEEK_POSITION, Math.max(getPosition(), 0));
        broadcast(intent);
    }

    /** Points the playlist's current index at the loaded track when the two have drifted apart. */
    private void syncIndexWithCurrentItem() {
        if (playlist == null || currentItem == null) {
            return;
        }
        if (!AudioItem.isSame(playlist.getCurrentItem(), currentItem)) {
            // A track no longer in the playlist leaves the index where it is.
            int index = playlist.indexOf(currentItem);
            if (index >= 0) {
                playlist.setCurrentIndex(index);
            }
        }
    }

    private void stopPlayback() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        removeNotification();
    }

    /** Stops playback and reports message: the stop first, so that the message stays shown. */
    private void fail(String message) {
        stopPlayback();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
        stopSelfIfIdle();
    }

    private void releasePlayer() {
        MediaPlayer mp = player;
        // The fields are cleared before the release, so the getters already see no player.
        // Removing the listeners stops late callbacks.
        player = null;
        prepared = false;
        streaming = false;
        if (mp != null) {
            mp.setOnPreparedListener(null);
            mp.setOnCompletionListener(null);
            mp.setOnErrorListener(null);
            mp.setOnSeekCompleteListener(null);
            try {
                mp.release();
            } catch (RuntimeException e) {
                // Released already.
            }
        }
    }

    private void stopSelfIfIdle() {
        // A pending playlist wait keeps the service alive even while it is stopped.
        if (state == PlaybackState.Stopped && pendingPlaylistId == null) {
            stopSelf();
        }
    }

    private static String errorMessage(Exception e) {
        String message = e.getMessage();
        // An exception without a message gives its toString, for example "java.io.IOException".
        return message != null && message.length() > 0 ? message : e.toString();
    }

    private static String describeError(int what, int extra) {
        String cause;
        // The extra code is checked first; the what code is named only when the extra is none of
        // these four.
        switch (extra) {
            case MediaPlayer.MEDIA_ERROR_IO:
                cause = "I/O error";
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                cause = "malformed media";
                break;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                cause = "unsupported media";
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                cause = "timed out";
                break;
            default:
                cause = what == MediaPlayer.MEDIA_ERROR_SERVER_DIED
                        ? "media server died" : "unknown error";
                break;
        }
        // For example, "Playback error: I/O error (1, -1004)".
        return "Playback error: " + cause + " (" + what + ", " + extra + ")";
    }

    // Cached files

    /**
     * Path of the downloaded copy of uri, asked of the shared cache map that the cache service
     * registers under CACHE_FILE; null when it holds no existing file for uri.
     */
    static String findCachedFile(String uri) {
        if (uri == null || uri.length() == 0) {
            return null;
        }
        try {
            // lookup may throw; that case is handled in the catch below as not cached.
            AudioCacheMap map = AudioCacheService.lookup(CACHE_FILE);
            if (map != null && map.isCached(uri)) {
                String path = map.getPath(uri);
                // The map may still list a file that has been deleted; such an entry counts as not
                // cached.
                if (isFile(path)) {
                    return path;
                }
            }
        } catch (RuntimeException e) {
            // No cache to ask (its folder is not known yet): the track is not cached.
        }
        return null;
    }

    private static boolean isFile(String path) {
        return path != null && path.length() > 0 && new File(path).isFile();
    }

    // Awaited playlists

    private void awaitPlaylist(String playlistId, String managerPrefix) {
        // A new wait replaces any earlier one together with its receiver.
        clearPendingLoad();
        pendingPlaylistId = playlistId;
        // Without a prefix no failure can be heard. The wait then ends only with the playlist
        // itself or with STOP.
        if (managerPrefix != null && managerPrefix.length() > 0) {
            final String notLoaded = managerPrefix + "broadcast.PLAYLIST_NOT_LOADED";
            final String error = managerPrefix + "broadcast.ERROR";
            IntentFilter filter = new IntentFilter(notLoaded);
            filter.addAction(error);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    String status = intent.getStringExtra(EXTRA_PLAYLIST_STATUS);
                    // Only a failed load ends the wait; a save error is no answer to it.
                    if (notLoaded.equals(action)
                            || error.equals(action) && status != null && status.endsWith("_LOADING")) {
                        clearPendingLoad();
                        autoPlay = false;
                        stopSelfIfIdle();
                    }
                }
            };
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    private void clearPendingLoad() {
        pendingPlaylistId = null;
        pendingTitle = null;
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
    }

    /**
     * A loaded playlist ends the wait for it. Its track startIndex plays unless a screen has
     * taken over in the meantime (setAutoPlay(false)).
     */
    private void playlistArrived(Playlist loaded) {
        // Playlists other than the awaited one are ignored, and so is any playlist when no wait is
        // pending.
        if (pendingPlaylistId == null || !pendingPlaylistId.equals(loaded.id)) {
            return;
        }
        if (!autoPlay) {
            clearPendingLoad();
            stopSelfIfIdle();
            return;
        }
        if (loaded.size() == 0) {
            // An empty playlist has no track to start; the wait goes on.
            return;
        }
        // Read before clearPendingLoad clears it.
        String title = pendingTitle;
        clearPendingLoad();
        autoPlay = false;
        int index = startIndex;
        // Reset so that a later wait does not inherit this index.
        startIndex = 0;
        // A playlist with the same id is kept as it is rather than replaced.
        if (playlist == null || !loaded.id.equals(playlist.id)) {
            setPlaylist(loaded);
        }
        play(index, title);
        stopSelfIfIdle();
    }

    // Reports

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        sendState();
    }

    private void sendState() {
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        // The player type is always 0 here.
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcast(intent);
    }

    /** Sends intent as a local broadcast in the default category, as the screens listen. */
    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (broadcastManager != null) {
            broadcastManager.sendBroadcast(intent);
        }
    }

    // Notification

    private void updateNotification() {
        if (state == PlaybackState.Stopped || currentItem == null) {
            removeNotification();
            return;
        }
        Notification notification = buildNotification();
        // The first notification puts the service in the foreground; later ones update it under
        // the same id.
        if (!foreground) {
            try {
                startForeground(NOTIFICATION_ID, notification);
                foreground = true;
                return;
            } catch (RuntimeException e) {
                // Not allowed in the foreground now; the notification is still shown below.
            }
        }
        if (notificationManager != null) {
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }

    private void removeNotification() {
        if (foreground) {
            // Both calls are made because the notification may have been posted only through
            // notify after startForeground failed.
            stopForeground(true);
            foreground = false;
        }
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }

    private Notification buildNotification() {
        String text = playlist != null && playlist.name != null && playlist.name.length() > 0
                ? playlist.name : getString(R.string.app_name);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getTitle())
                .setContentText(text)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setOngoing(state != PlaybackState.Paused);
        PendingIntent contentIntent = createContentIntent();
        if (contentIntent != null) {
            builder.setContentIntent(contentIntent);
        }
        if (state == PlaybackState.Paused) {
            builder.addAction(android.R.drawable.ic_media_play,
                    getString(R.string.music_controls_play), createActionIntent(ACTION_PLAY));
        } else {
            builder.addAction(android.R.drawable.ic_media_pause,
                    getString(R.string.music_controls_pause), createActionIntent(ACTION_PAUSE));
        }
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel,
                getString(R.string.music_controls_stop), createActionIntent(ACTION_STOP));
        return builder.build();
    }

    /**
     * FLAG_IMMUTABLE exists from API 23 on; older versions get no flag.
     */
    private static int immutableFlag() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
    }

    private PendingIntent createActionIntent(String action) {
        Intent intent = new Intent(action, null, this, AudioService.class);
        if (ACTION_PLAY.equals(action)) {
            intent.putExtra(EXTRA_TRACK_INDEX, -1);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        }
        // Each action gets its own request code, and FLAG_UPDATE_CURRENT refreshes the extras of
        // an existing intent.
        return PendingIntent.getService(this, action.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag());
    }

    /**
     * Opens the screen of the playing playlist: its id is the screen's class name (a name without
     * a package is taken as one of this app's). The launcher screen stands in for an unknown id.
     */
    private PendingIntent createContentIntent() {
        Intent intent = null;
        String id = playlist != null ? playlist.id : null;
        if (id != null && id.length() > 0) {
            // "MainActivity" becomes this package plus ".MainActivity"; a dotted id is used as it
            // is.
            String className = id.indexOf('.') >= 0 ? id : getPackageName() + "." + id;
            try {
                // Ids that name no Activity class fall through to the launcher screen.
                if (Activity.class.isAssignableFrom(Class.forName(className))) {
                    intent = new Intent().setClassName(this, className);
                }
            } catch (ClassNotFoundException e) {
                intent = null;
            }
        }
        if (intent == null) {
            intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        if (intent == null) {
            return null;
        }
        intent.putExtra("fromNotification", true);
        // NEW_TASK is needed to start an activity from outside one. CLEAR_TOP with SINGLE_TOP
        // reuses the screen when it is already open.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag());
    }
}
