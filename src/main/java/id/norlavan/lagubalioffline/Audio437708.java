/*
 * Shows one audio playlist as a scrolling list with play, pause, previous, next, seek, shuffle and
 * repeat controls, and drives playback through a bound AudioService while a bound
 * AudioCacheService keeps per-track download state. The playlist is either built at once from
 * resource arrays or requested from Audio437708_PlaylistManager, whose load, expand, save and
 * error broadcasts reach PlaylistManagerReceiver, which installs the list, syncs it into the
 * player and redraws. Player broadcasts reach AudioServiceReceiver, which updates buttons, seek
 * bar, title text and the pause blinker, while CacheUpdateTask reconciles cache states off the
 * main thread. onStart binds both services and registers the receivers and onStop undoes all of
 * it, so the service and receiver fields are usable only between those calls. Context menu actions
 * set a track as ringtone, notification or alarm sound behind a two-step permission flow, share
 * it, show its metadata in a dialog, or start, cancel and delete downloads.
 */
package id.norlavan.lagubalioffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as AudioListAdapter's row click and row
 * context-menu listener; each context-menu entry carries its action in the group id and the row
 * position in the item id.
 */
public class Audio437708 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ItemContextListener {

    /**
     * -1 means not yet resolved; onCreate fills it from BrandUtils, and both share actions use it
     * to name the brand when no track text is available.
     */
    int brandId = -1;
    /**
     * Tint for the play, pause, previous and next buttons, the title and the time texts;
     * applyToolbarColors replaces it with the swatch color or the toolbar theme's style color, and
     * the shuffle and repeat indicators use it to mark an active mode.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their inactive state; applyToolbarColors first
     * copies primaryColor into it and then derives it from the toolbar theme when one resolves.
     */
    private int accentColor = -536870913;
    /**
     * Last swatch color from onToolbarSwatchReady, painted as the background of the music control
     * bar.
     */
    private int toolbarColor;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Text last put in the title view, kept even when the view is missing so onSaveInstanceState
     * can store it and onCreate restore it; updateControls and the player receiver compare it with
     * the no_track string to decide whether to overwrite it.
     */
    private String statusText;
    /**
     * Pending sound request kept across permission prompts and the system settings screen: 1
     * ringtone, 2 notification sound, 3 alarm, -1 none. permissionTrackIndex holds the playlist
     * row, and both return to -1 whenever the request finishes, is refused or is cancelled.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set from the player binding in onServiceConnected and cleared in onDestroy; almost every
     * control checks it for null because clicks and broadcasts can arrive before the binding
     * completes.
     */
    private AudioService audioService;
    /**
     * The three receivers are created and registered with the local broadcast manager in onStart
     * and unregistered and nulled in onStop; the null test in onStart is what prevents a second
     * registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * One Toast reused by showToast, so a new message replaces the visible one instead of queueing
     * behind it.
     */
    private Toast toast = null;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * serviceBinding is set as soon as bindService is asked and serviceBound once the connection
     * arrives; onStart binds only when both are false, and onStop unbinds when either is true and
     * then resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Row to start, taken from the launching intent's AutoPlayTrack extra, -1 for none;
     * autoPlayPending asks to start row 0 instead. Both are served by whichever of
     * onServiceConnected or refreshPlaylistView runs once the playlist and the player both exist,
     * so the request survives whichever of the two arrives first.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    /**
     * True while the track information dialog is up; its OK button or a cancel clears it, it is
     * saved across recreation, and when set it makes onCreate reload the playlist with a maximum
     * age of zero.
     */
    boolean showingTrackInfo;
    /**
     * Most recent CacheUpdateTask started by updateCacheStates; onStop cancels it so the row walk
     * stops early.
     */
    private CacheUpdateTask cacheTask;
    private boolean retainingInstance;
    /**
     * Whether the resource arrays describe a playlist the playlist manager must expand; it decides
     * between loading through the manager and building the list in place, and whether onStop and
     * onRestart talk to the manager at all.
     */
    private boolean playlistExpandable;
    /**
     * The refresh menu item while the options menu shows it, else null; startRefreshAnimation
     * swaps its action view for a progress layout.
     */
    private MenuItem refreshItem;
    /**
     * Whether the options menu keeps the refresh entry; set for expandable playlists and restored
     * across recreation.
     */
    private boolean needRefreshAction;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can start it
     * once refreshItem is found; saved across recreation.
     */
    private boolean refreshAnimationPending;
    /**
     * Switches for the context menu entries and the toolbar share action; all start true and
     * nothing in this class changes them, so each entry depends only on its other conditions, such
     * as telephony for the ringtone entry.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Next visibility the blinker applies to the current time text.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the main thread that constructed
     * the activity; track-info results and progress dialog removal go through it.
     */
    private final Handler handler = new Handler();
    /**
     * The playlist shown in the list; after onServiceConnected adopts the player's copy it can be
     * the very object the player holds, so changes to its modes or current index reach playback
     * directly.
     */
    private Playlist playlist;
    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Non-null from the cache bindService call in onStart until onStop unbinds it, and what
     * onStart tests to avoid binding twice; cacheService and cacheBound follow the connection
     * callbacks.
     */
    private ServiceConnection pendingCacheBinding;
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Content view of the track information dialog, created in onCreateDialog and filled in
     * onPrepareDialog on each show.
     */
    View trackInfoView;
    /**
     * Texts for the track information dialog's sections; showTrackInfo fills them, onPrepareDialog
     * shows a section only when its text is nonempty, and onSaveInstanceState stores them so a
     * recreated activity can show the same dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog content, captured when the activity is saved and reapplied
     * when the description section is shown.
     */
    int trackInfoScrollY;
    /**
     * Metadata loader running behind the progress dialog; cancelled when that dialog is cancelled
     * or the activity is destroyed.
     */
    ProgressUpdater trackInfoTask;
    /**
     * Track whose information is being fetched; it is parcelled into the saved state so the fetch
     * can be started again after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * URL of the last live stream whose status fetch failed; saved across recreation and compared
     * by differsFromLastFailedUrl so the same stream is not queried again. Being volatile, a write
     * from another thread becomes visible to the main thread.
     */
    volatile String lastFailedUrl;

    private static boolean sEnabled = true;
    /**
     * Shared by every instance of this screen and consulted by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Toggles the current time text on and off while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        public void run() {
            // Each tick applies the stored phase and then flips it; starting from false, the first
            // tick hides the current time, the next shows it, and so on. Ticks before the time
            // view has been looked up do nothing.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds the share text for one item: the title, then an optional parenthesised list of album,
     * artist and year joined by ", " in that order, then the URL when hasUrl reports one, all
     * wrapped in the listening_to string. For title "Song", album "Hits", no artist, year "1999"
     * and URL "u" the inner text is "Song (Hits, 1999) u". Without a title the URL alone is used,
     * and with neither the format receives an empty string.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null
                && item.title != null
                && item.title.length() > 0) {
            nowPlayingText = item.title;
            final String album = item.album;
            final String artist = item.artist;
            final String year = item.year;
            final boolean hasAlbum = album != null && album.length() > 0;
            final boolean hasArtist = artist != null && artist.length() > 0;
            final boolean hasYear = year != null && year.length() > 0;
            // Parentheses appear only when at least one of the three parts is nonempty, so a bare
            // title is not followed by "()".
            if (hasAlbum || hasArtist || hasYear) {
                nowPlayingText += " (";
                if (hasAlbum) {
                    nowPlayingText += album;
                    if (hasArtist) {
                        nowPlayingText += ", " + artist;
                    }
                    if (hasYear) {
                        nowPlayingText += ", " + year;
                    }
                } else if (hasArtist) {
                    nowPlayingText += artist;
                    if (hasYear) {
                        nowPlayingText += ", " + year;
                    }
                } else if (hasYear) {
                    nowPlayingText += year;
                }
                nowPlayingText += ")";
            }
            if (item.hasUrl()) {
                if (nowPlayingText.length() > 0) {
                    nowPlayingText += " ";
                }
                nowPlayingText += item.url;
            }
        } else if (item != null
                && item.url != null
                && item.url.length() > 0) {
            nowPlayingText = item.url;
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Records the pending request, then either asks for WRITE_EXTERNAL_STORAGE or, if it is
     * already granted, sets the sound at once. A permission prompt answers through
     * onRequestPermissionsResult with requestCode, which then reads permissionTrackIndex; when a
     * rationale is due, a dialog explains the need first and the prompt follows only on OK.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dlg, int id) {
                                // One listener serves both dialog buttons; only OK asks for the
                                // permission, with the stored code, and any other button drops the
                                // pending request.
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio437708.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio437708.this.permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Audio437708.this.permissionRequestCode = -1;
                                        Audio437708.this.permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            // Dismissing the rationale with back or an outside touch drops the
                            // request the same way Cancel does.
                            public void onCancel(DialogInterface dlg) {
                                Audio437708.this.permissionRequestCode = -1;
                                Audio437708.this.permissionTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // The request code doubles as the sound type: 1 ringtone, 2 notification, 3 alarm; any
            // other code sets nothing. The pending values are cleared here because no callback
            // follows on this path.
            switch (requestCode) {
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is no older than
     * staleMilliseconds. The outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter makes PlaylistManagerReceiver expand the playlist from resources
     * instead.
     */
    private void loadPlaylistIfStale(long staleMilliseconds) {
        Intent refreshIntent = new Intent("id.norlavan.lagubalioffline.Audio437708.PlaylistManager.action.LOAD",
                null, this, Audio437708_PlaylistManager.class);
        refreshIntent.putExtra("id.norlavan.lagubalioffline.PlaylistManager.extra.FILENAME",
                "Audio437708_playlist.json");
        refreshIntent.putExtra("id.norlavan.lagubalioffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                staleMilliseconds);
        startService(refreshIntent);
    }

    /**
     * Result sink for every metadata load. It clears the loader fields at once, then on the main
     * thread removes the progress dialog, composes the dialog texts and shows dialog 2, whose
     * onPrepareDialog fills the views. The title gets the metadata description appended after a
     * blank line when there is one, listener statistics are added only for live streams, and
     * artist, album and year are always reset to empty here.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    String metadataText = "";
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        final String lineSep = System.getProperty("line.separator");
                        trackInfoTitle = metadata.getDescription().length() > 0
                                ? item.title + lineSep + lineSep + metadata.getDescription()
                                : item.title;
                        // Stream statistics come only from a live stream's status page.
                        metadataText = !item.source.isLive() ? "" : getString(metadata.online != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                + lineSep
                                + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.totalListeners)
                                + lineSep
                                + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners)
                                + lineSep
                                + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners)
                                + lineSep
                                + getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = metadataText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastFailedUrl(item.url);
                }
            });
        }
    }

    /**
     * Shows the shuffle state on its button: SHUFFLE keeps the current image and tints it with
     * primaryColor, while SEQUENTIAL and any other value reset the shuffle image and tint it with
     * accentColor. Nothing happens when the layout lacks the button.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {
        final ImageButton shuffleIndicatorView = findViewById
                (R.id.indicator_shuffle);
        if (shuffleIndicatorView != null) {
            switch (shuffle) {
                case SEQUENTIAL:
                    shuffleIndicatorView.setImageDrawable(getResources().getDrawable
                            (R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicatorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicatorView.setImageDrawable(getResources().getDrawable
                            (R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the player's playlist, redraws the
     * indicator, stores the mode under PLAYLIST_MODE in the shared audio preferences and shows the
     * optional toast. Choosing SHUFFLE reorders the local list first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The player's list is shuffled only when it lacks the local list's order, for instance
        // not when it is the same object just shuffled above, so the two cannot end up in
        // different orders.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a following getSavedShuffleMode, as used by
                // onPrepareOptionsMenu and updateModeIndicators, already sees the new mode.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shows the repeat state: OFF uses the plain repeat image in accentColor, ONE_TRACK the
     * repeat-one image in primaryColor, ALL_TRACKS the plain repeat image in primaryColor; any
     * other value gets OFF's look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
        final ImageView repeatIndicatorView = findViewById
                (R.id.indicator_repeat);
        if (repeatIndicatorView != null) {
            switch (repeat) {
                case OFF:
                    repeatIndicatorView.setImageDrawable(getResources().getDrawable
                            (R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicatorView.setImageDrawable(getResources().getDrawable
                            (R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicatorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicatorView.setImageDrawable(getResources().getDrawable
                            (R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorView.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    repeatIndicatorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicatorView.setImageDrawable(getResources().getDrawable
                            (R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the player and the local playlist, redraws the indicator, stores it
     * under REPEAT_MODE in the shared audio preferences and shows the optional toast; the options
     * menu passes null and so shows none.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        updateRepeatIndicator(repeat);
        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Builds a two-button alert in which OK and Cancel share one listener, so that listener has to
     * switch on the button id; the cancel listener covers dismissal without any button.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Shows either the play or the pause button, never both: pause appears only when playing is
     * true and the player holds this screen's playlist, so a different list playing leaves play
     * visible here. The views are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only for a non-null URL that differs from lastFailedUrl; with no remembered failure any
     * non-null URL passes. A live stream failing this test gets an empty metadata result without a
     * network query.
     */
    private boolean differsFromLastFailedUrl(final String url) {
        return (url != null) && (!url.equals(lastFailedUrl));
    }

    /**
     * Records the pending request and explains why the app needs to change system settings. OK
     * opens the system screen for this package with request code 50, which onActivityResult checks
     * before resuming setRingtoneWithPermission; Cancel or dismissal drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:id.norlavan.lagubalioffline"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dlg) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    // Hands the playlist to the service, keeping the service's current track when it plays the same playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens until both the player and the new list exist; a player with no list at
        // all simply receives the new one as it stands.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // When the player's list is not isEqualTo the local one, the player's current
                // track is mapped into the new list; a player on an unrelated list is left
                // untouched by the early return.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The player's own index is trusted only when the item there is the player's
                    // current item. Otherwise the current item is searched in the new list by item
                    // and then by URL; a current track at index 3 of the old copy that sits at
                    // index 5 of the reloaded list yields 5. A miss gives -1, which isValidIndex
                    // rejects, so the new list's current index is left as built.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.isSame(
                            servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the player's playback state so its rows show the state the
                // player is really in.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Shows a short toast and ignores null or empty text; the single Toast is created on first use
     * and only its text changes afterwards.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Recolors the playback controls. A swatchColor of -1 means no swatch, and the primary color
     * then comes from the toolbar theme's style color when that theme attribute resolves;
     * otherwise the swatch is used directly. The accent starts as the primary color and is derived
     * from the toolbar theme when one resolves. Primary tints buttons, title and times; accent
     * tints the shuffle and repeat indicators.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == -1) {
            final int themeRes = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                primaryColor = ThemeUtils.getStyleColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        } else {
            primaryColor = swatchColor;
        }
        accentColor = primaryColor;
        // The theme is resolved again because the first lookup runs only on the -1 branch.
        final int themeRes = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeRes),
                    primaryColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid row, not a live
     * stream, and for the ringtone type a device with telephony; each failure shows its own long
     * toast. A passing item goes with the playlist folder and the sound type to
     * SetRingtoneService, which performs the change outside the activity.
     */
    private void setTrackAsSound(int trackIndex, int ringtoneType) {
        boolean ready = "mounted".equals(Environment.getExternalStorageState());
        if (ready) {
            AudioItem item = null;
            if (playlist != null) {
                item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("id.norlavan.lagubalioffline.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("id.norlavan.lagubalioffline.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        setRingtoneIntent.putExtra("id.norlavan.lagubalioffline.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Starts a row: moves the local current index, hands the playlist to the player and sends its
     * play action with the row index through startService, which keeps the player running after
     * this activity unbinds. The item is read from the adapter, so index must be an adapter
     * position, and nothing is sent when the adapter has no item there or the player is not bound
     * yet.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null
                && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.playAction(),
                    null, this, audioService.getClass());
            intent.putExtra("id.norlavan.lagubalioffline.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes updateControls look it up again and refill it
            // with the player's title.
            trackTitleView = null;
            // If the player is not bound yet, the same intent binds it, and onServiceConnected
            // then refreshes the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Player connection. On connect the service is taken from the LocalBinder's serviceRef, the
     * controls are refreshed, the blinker resumes if this list is paused, the two playlists are
     * reconciled and any pending auto-play is served.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;
            updateControls();
            if (audioService != null
                    && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null
                    && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null
                        && servicePlaylist.size() != 0) {
                    // When the player already holds this playlist, the activity adopts the
                    // player's object, so rows, current index and shuffle order are one shared
                    // state; a non-empty list that isSamePlaylist does not match is left in place.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing player list is replaced with this one, without
                    // auto-play.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit row from the launching intent wins over the default start, and both
                // requests are cleared once served.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // The default start does not interrupt a track the service is playing, or
                    // holds paused for this list.
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            || audioService.isPaused() && !isPlayingCurrentPlaylist()) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Cache connection. Switches the service to the shared cache file, merges this screen's own
     * cache file into it, then reconciles the row states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchCacheFile("audio_cache.dat");
            cacheService.mergeCacheFile("Audio437708_cache.dat");
            updateCacheStates();
        }

        // Clearing pendingCacheBinding lets the next onStart bind again.
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCacheBinding = null;
        }
    };

    /**
     * The text is stored before the view lookup, so it survives even while the view is missing.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException,
     * so callers pass only ringtone, notification or alarm.
     */
    private String getSoundTypeLabel(int ringtoneType) {
        int labelResource;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelResource = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                labelResource = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                labelResource = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(labelResource);
    }


    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and to save
     * it as JSON afterwards. A skeleton playlist with key, type, stored modes and this class name
     * as id is put in the manager's static slot before the service is started. The refresh spinner
     * then runs until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("id.norlavan.lagubalioffline.Audio437708.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio437708_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio437708/playlist_862809_677140_437708";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.id = getClass().getName();
        Audio437708_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("id.norlavan.lagubalioffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio437708_track_files);
        expandIntent.putExtra("id.norlavan.lagubalioffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio437708_track_titles);
        expandIntent.putExtra("id.norlavan.lagubalioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio437708_track_descriptions);
        expandIntent.putExtra("id.norlavan.lagubalioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio437708_track_types);
        expandIntent.putExtra("id.norlavan.lagubalioffline.PlaylistManager.extra.FILENAME",
                "Audio437708_playlist.json");
        expandIntent.putExtra("id.norlavan.lagubalioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Puts the current playlist into the list, creating the adapter on first use and swapping the
     * playlist later, then scrolls back to the row stored under listIndex by savePlaybackState.
     * With both playlist and player present it serves an auto-play request, but only when the
     * player is preparing or is paused on another list, so a track already playing is not
     * interrupted.
     */
    void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio437708));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Without a playlist or a player the flags stay set, so onServiceConnected can serve the
        // request later.
        if (playlist != null
                && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean alreadyPlaying =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing()
                        || (audioService.isPaused()
                        && !alreadyPlaying)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                final boolean alreadyPlaying =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing()
                        || (audioService.isPaused()
                        && !alreadyPlaying)) {
                    playTrackAt(0);
                }
            } else {
                // No request is pending, and autoPlayPending is already false, so nothing needs
                // clearing.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Preferences file with a fixed name holding REPEAT_MODE and PLAYLIST_MODE; unlike
     * getPreferences, used for the list position, its name does not depend on the activity class.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(
                "id.norlavan.lagubalioffline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, OFF when none is stored. valueOf throws
     * IllegalArgumentException for a stored name that is no RepeatMode constant. The playlist,
     * player and OFF fallbacks apply only when the preferences cannot be opened.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        final SharedPreferences prefs = getAudioPreferences();
        Playlist.RepeatMode mode =
                prefs != null
                        ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name()))
                        : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same scheme as getSavedRepeatMode for the shuffle mode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        final SharedPreferences prefs = getAudioPreferences();
        Playlist.ShuffleMode mode =
                prefs != null
                        ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name()))
                        : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores in this activity's preferences the first fully visible row as listIndex, 0 when no
     * row is fully visible, plus the playlist's playback state name and current index;
     * refreshPlaylistView scrolls back to listIndex. Runs in onPause and before a refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the player is bound, a playlist exists and isSamePlaylist matches it with the
     * player's list; most controls act on the player only when this holds.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * From API 23 changing system settings needs a per-app grant checked with
     * Settings.System.canWrite; older systems grant it with the install.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Counts the device as a phone unless a TelephonyManager reports PHONE_TYPE_NONE; a missing
     * manager also counts as a phone.
     */
    private boolean hasTelephony() {
        final TelephonyManager manager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Replaces the refresh item with a progress view, or remembers the request when the menu does
     * not exist yet.
     */
    void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshAnimationPending = false;
        } else {
            refreshAnimationPending = true;
        }
    }

    /**
     * Restores the plain refresh item and drops any deferred request.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshAnimationPending = false;
    }

    /**
     * Refreshes every playback control from the player; the seek bar is looked up each time
     * because onStop clears it. With the player on this playlist the bar is enabled with the
     * duration as maximum and the current position, the times are filled ("0:00" where the player
     * reports -1), the title is set when missing or showing no_track, and a one-second tick starts
     * while playing. Otherwise everything resets to zero, the no_track title and the play button.
     */
    private void updateControls() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }
                    int position = audioService.getPosition();
                    String currentTime = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(currentTime);
                    int duration = audioService.getDuration();
                    String totalTime = "0:00";
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(totalTime);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Acts only on user drags and seeks only while the player still holds this
                // playlist; the current time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                final String timeText = "0:00";
                setCurrentTimeText(timeText);
                setTotalTimeText(timeText);
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * One-second tick that moves the seek bar and current time to the player's position and
     * reposts itself only while playing, so pausing or stopping ends the chain; the next Playing
     * broadcast restarts it through updateControls.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    String currentTime = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                    }
                    setCurrentTimeText(currentTime);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Puts the playlist in the manager's static slot and asks the manager service to write it to
     * the JSON file; the PLAYLIST_SAVED reply needs no action here.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("id.norlavan.lagubalioffline.Audio437708.PlaylistManager.action.SAVE",
                null, this, Audio437708_PlaylistManager.class);
        intent.putExtra("id.norlavan.lagubalioffline.PlaylistManager.extra.FILENAME",
                "Audio437708_playlist.json");
        Audio437708_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The blinker runs while this list is paused; it starts on the Paused broadcast, a new player
     * binding or a newly loaded playlist.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops the blink and forces the time text visible, since the blinker may have left it hidden;
     * nothing happens before the time view has been looked up.
     */
    void stopBlinking() {
        if (blinker != null
                && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The indicators follow the stored modes rather than the playlist object, so they match what
     * onPrepareOptionsMenu checks.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    /**
     * Player broadcasts. Every message is ignored unless the player holds this screen's playlist,
     * so a list playing from elsewhere never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("id.norlavan.lagubalioffline.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("id.norlavan.lagubalioffline.extra.STATE");
                intent.getIntExtra("id.norlavan.lagubalioffline.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws for null or
                // an unknown name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // A stop resets bar and time and blanks the title, unless it already shows
                    // no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing refreshes every control, which also restarts the one-second tick.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // After any state change the rows are redrawn and the cache states reconciled,
                // since both show per-track playback status.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                updateCacheStates();
            } else if ("id.norlavan.lagubalioffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("id.norlavan.lagubalioffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("id.norlavan.lagubalioffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String description = intent.getStringExtra("id.norlavan.lagubalioffline.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; while stopped, a nonempty text is blanked unless
                // the title already shows no_track, matching the stop handling.
                if (description == null || description.length() == 0) {
                    description = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    description = "";
                }
                setTrackTitle(description);
            } else if ("id.norlavan.lagubalioffline.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("id.norlavan.lagubalioffline.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("id.norlavan.lagubalioffline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Playlist manager broadcasts. LOADED and EXPANDED install the manager's current playlist with
     * the stored modes, sync it into the player and redraw the list, cache states and indicators;
     * NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("id.norlavan.lagubalioffline.Audio437708.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the player with the old
                // list: false when no player is bound or it holds another list, true when the
                // player has no list.
                boolean samePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    samePlaylist = false;
                }
                Playlist.RepeatMode repeat = getSavedRepeatMode();
                Playlist.ShuffleMode shuffle = getSavedShuffleMode();
                Playlist p = Audio437708_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateCacheStates();
                    updateModeIndicators();
                    // A loaded playlist is written back at once; the expansion path skips this
                    // because it asked the manager to save after expanding.
                    savePlaylist();
                    // A player that was on the old copy is switched to the new object outright.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // The player may hold this list now, so controls and the pause blinker are
                    // brought up to date.
                    updateControls();
                    if (audioService != null
                            && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("id.norlavan.lagubalioffline.Audio437708.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("id.norlavan.lagubalioffline.Audio437708.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same comparison as for LOADED, again taken before the playlist is replaced.
                boolean samePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    samePlaylist = false;
                }
                Playlist.RepeatMode repeat = getSavedRepeatMode();
                Playlist.ShuffleMode shuffle = getSavedShuffleMode();
                Playlist p = Audio437708_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateCacheStates();
                    updateModeIndicators();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager had no playlist to hand over.
                stopRefreshAnimation();
            } else if ("id.norlavan.lagubalioffline.Audio437708.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("id.norlavan.lagubalioffline.Audio437708.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("id.norlavan.lagubalioffline.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a STATUS that is no PlaylistStatus constant; only a
                    // failed expansion ends the spinner, since only expansion starts it.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"id.norlavan.lagubalioffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "id.norlavan.lagubalioffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio437708_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the write-settings screen; with the grant given the pending
     * sound request resumes, and may still ask for storage access, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1
                        && permissionTrackIndex != -1) {
                    setRingtoneWithPermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Button clicks. Play hands over the playlist and plays its current index, 0 when there is no
     * playlist; pause and stop send the player's actions directly.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    final Intent intent = new Intent(audioService.playAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("id.norlavan.lagubalioffline.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("id.norlavan.lagubalioffline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.pauseAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.stopAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next drive the player only when it plays this list; otherwise they
                // just move the local selection and redraw the rows.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.prevAction(),
                            null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.nextAction(),
                            null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE from the stored mode,
                // which works even before a playlist exists.
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with
                // its own toast.
                Playlist.RepeatMode mode = getSavedRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Context menu actions. The group id selects the action and the item id is the row position,
     * as added by onItemContextMenu and AudioListAdapter.addCacheItems. Known groups return true
     * even when nothing could be done, and unknown groups or an item id of -1 go to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    // Sound entries need two grants: the system write-settings grant is checked
                    // first, then setRingtoneWithPermission checks external storage; the group id
                    // is passed on as the request code.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                        return true;
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                        return true;
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                        return true;
                    }
                    break;

                case 4:
                    // Shares the row's text as plain text through an ACTION_SEND intent; nothing
                    // is started when the row or the playlist is missing.
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String nowPlayingText = getNowPlayingText(audioItem);
                                if (nowPlayingText.length() == 0) {
                                    final String brandName = BrandUtils.getBrandName(this, brandId);
                                    nowPlayingText = getString(R.string.listening_to, brandName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;

                // The row is remembered and the progress dialog shown; its onPrepareDialog starts
                // the metadata load.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            pendingTrackInfoItem = audioItem;
                            // Track info is loaded while the progress dialog is shown
                            showDialog(3);
                        }
                    }
                    break;

                // Download-and-play for a remote, non-live track. The play intent is wrapped in a
                // PendingIntent handed to the cache service so playback can begin after the
                // download, and it carries a second PendingIntent that reloads this playlist's
                // JSON file.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null
                                && audioItem.isRemote()
                                && !audioItem.source.isLive()) {
                            // Each PendingIntent gets its own code from RequestCodes.next(),
                            // because PendingIntents with equal request code and equal intent are
                            // shared, so a reused code could keep older extras.
                            final int requestCode = RequestCodes.next();
                            final String title = audioItem.title;
                            final Intent playIntent = new Intent("id.norlavan.lagubalioffline.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("id.norlavan.lagubalioffline.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("id.norlavan.lagubalioffline.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("id.norlavan.lagubalioffline.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("id.norlavan.lagubalioffline.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio437708_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("id.norlavan.lagubalioffline.extra.TITLE", title);
                            }
                            final Intent loadIntent = Audio437708_PlaylistManager.createLoadIntent(this,
                                    "Audio437708_playlist.json");
                            playIntent.putExtra("id.norlavan.lagubalioffline.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode,
                                    playIntent, 0);
                            if (autoplayIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent with the autoplay PendingIntent, which
                            // also starts the service.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.url, false, true, autoplayIntent);
                            } else {
                                final Intent downloadIntent = new Intent(
                                        "id.norlavan.lagubalioffline.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("id.norlavan.lagubalioffline.extra.FROM_URI",
                                        audioItem.url);
                                downloadIntent.putExtra("id.norlavan.lagubalioffline.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("id.norlavan.lagubalioffline.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;

                // Queues a download without playback for a remote, non-live track, directly or
                // through a DOWNLOAD intent with AUTOPLAY false.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem == null
                                || !audioItem.isRemote()
                                || audioItem.source.isLive()) {
                            break;
                        }
                        if (cacheService != null) {
                            cacheService.download(audioItem.url);
                        } else {
                            final Intent queueIntent = new Intent(
                                    "id.norlavan.lagubalioffline.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(), AudioCacheService.class);
                            queueIntent.putExtra("id.norlavan.lagubalioffline.extra.FROM_URI",
                                    audioItem.url);
                            queueIntent.putExtra("id.norlavan.lagubalioffline.extra.AUTOPLAY", false);
                            startService(queueIntent);
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; there is no intent fallback.
                case 13:
                    if (playlist != null
                            && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem == null) {
                            break;
                        }
                        cacheService.cancelDownload(audioItem.url);
                    }
                    break;

                // Both play entries start the row through playTrackAt.
                case 14:
                case 15:
                    playTrackAt(itemId);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    return true;

                // Pause and stop act only when the player holds this playlist and canPlayAt
                // accepts the row.
                case 16:
                    if (audioService != null
                            && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.canPlayAt(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.pauseAction(),
                                null, this, audioService.getClass()));
                    }
                    break;

                case 17:
                    if (audioService != null
                            && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.canPlayAt(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.stopAction(),
                                null, this, audioService.getClass()));
                    }
                    break;

                // Restart from the beginning: while the player holds this list it seeks to 0 and
                // the cached progress resets; otherwise only the cached progress resets, which
                // needs the cache service. The rows are redrawn when either happened.
                case 18:
                    if (audioService != null
                            && playlist != null) {
                        boolean refresh = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.canPlayAt(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.uriAt(itemId), 0);
                            }
                            refresh = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.uriAt(itemId), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            return true;
                        }
                    }
                    break;

                // Deletes the cached file directly, or through a DELETE intent when the cache
                // service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem == null) {
                            break;
                        }
                        if (cacheService != null) {
                            cacheService.deleteCache(audioItem.url);
                        } else {
                            final Intent deleteIntent = new Intent(
                                    "id.norlavan.lagubalioffline.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("id.norlavan.lagubalioffline.extra.FROM_URI",
                                    audioItem.url);
                            startService(deleteIntent);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Setup runs in order: inflate the control bar, wire the buttons, prepare the list, restore
     * saved state, read the auto-play extras, obtain the playlist and apply colors. The playlist
     * is built here only when it needs no expansion; otherwise it arrives later through
     * PlaylistManagerReceiver, and playlist stays null until then.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every receiver below uses this in-process manager, so only broadcasts sent inside this
        // app reach them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio437708_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // An inflated id of NO_ID keeps the layout's own view ids, which the findViewById calls
            // below rely on.
            stub.setInflatedId(View.NO_ID);
            // When inflation yields no view the stub is hidden.
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (brandId == -1) {
            brandId = BrandUtils.getBrandId(this);
        }
        // Set when the saved state holds an open or pending track-info dialog; it forces the
        // immediate reload below.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimationPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of row 0 is asked only on a first launch not coming from the notification; a
        // recreation or a notification tap keeps whatever is playing.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // While the manager is already loading or expanding no new request is sent, since its
        // broadcast will deliver the playlist.
        if (!Audio437708_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio437708_track_types, R.array.Audio437708_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reloads immediately (max age 0) when a track-info dialog is open or being
                // restored. Otherwise the playlist is reloaded only when older than one day.
                loadPlaylistIfStale(showingTrackInfo || restoringTrackInfo
                        ? 0L
                        : Audio437708_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio437708/playlist_862809_677140_437708";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                        R.array.Audio437708_track_files,
                        R.array.Audio437708_track_titles,
                        R.array.Audio437708_track_descriptions,
                        R.array.Audio437708_track_types);
                resourceBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // After recreation these flags were restored from the saved state, so they are
            // recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio437708_track_types, R.array.Audio437708_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio437708_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys on this screen adjust the media stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.load(this, findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 is the track information view and dialog 3 the indeterminate progress shown while
     * it loads. The info view is kept in trackInfoView because onPrepareDialog fills it before
     * each show.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the loader and removes the dialog so the
                // next request creates a fresh one; without a loader the dialog only closes.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
        }
        return super.onCreateDialog(dialogId);
    }

    /**
     * The share entry is pinned as a toolbar action or removed, and the refresh entry is kept only
     * when needRefreshAction is set; keeping it records refreshItem so a deferred spinner can
     * start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimationPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.load(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops any metadata loader so its result cannot open a dialog on a destroyed activity, and
     * drops the player reference.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Negative positions, such as NO_POSITION for a row being removed, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu with group ids matching onContextItemSelected: 6 info, 1
     * ringtone (only with telephony), 2 notification, 3 alarm, 4 share; remote tracks also get
     * cache entries, chosen from an empty CacheItem while the cache service is unbound.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Cache entries of a downloadable track, as its cache state allows.
            if (item != null && item.isRemote()) {
                AudioListAdapter.addCacheItems(menu, position,
                        cacheService != null ? cacheService.getItem(item.url) : CacheItem.empty());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean selected = false;
        String text;
        // Share uses the player's title in listening_to plus its current item's URL when the
        // player has a track, else the local current item's text; an empty result falls back to
        // the brand name.
        switch (item.getItemId()) {
            case R.id.share:
                text = "";
                if (audioService != null
                        && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    String brandName = BrandUtils.getBrandName(this, brandId);
                    text = getString(R.string.listening_to, brandName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                selected = true;
                break;

            // Stores the list position first, then rebuilds the playlist from resources through
            // the manager.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                selected = true;
                break;

            // Scrolls to the current row, or toasts when the playlist has none.
            case R.id.goto_current_track:
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                selected = true;
                break;

            // The shuffle entries leave selected false, so the base class also receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat entries apply only when a playlist exists; their check marks come from
            // onPrepareOptionsMenu.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    selected = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    selected = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    selected = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.stopAction(),
                            null, this, audioService.getClass()));
                }
                selected = true;
                break;

            default:
                break;
        }
        if (!selected) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saving the list position here lets refreshPlaylistView scroll back to it later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Fills a managed dialog before each show. For dialog 2, each of the artist, album, year,
     * stream status and description sections shows its heading, divider and text only when the
     * text is nonempty, and the title falls back to track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText(
                                trackInfoTitle != null
                                        && trackInfoTitle.length() > 0
                                        ? trackInfoTitle
                                        : getString(R.string.track_has_no_title));
                    }
                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null
                            && trackInfoArtist.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null
                            && trackInfoAlbum.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null
                            && trackInfoYear.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null
                            && trackInfoShoutcast.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog lays out the
                                // new text; scrolling earlier could be limited by the old content
                                // height.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Starts the metadata load for the chosen item. Live streams read their server's
            // status page unless their URL failed before. Asset files are opened through the asset
            // manager. Other files use the stream task. Each result goes to showTrackInfo.
            case 3:
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.source.isLive()) {
                        if (differsFromLastFailedUrl(item.url)) {
                            pendingTrackInfoItem = item;
                            // The callback shows the result and remembers a failed URL in
                            // lastFailedUrl.
                            MetadataLoadTask task = new MetadataLoadTask(
                                    new Audio437708_StreamStatusCallback(this, item));
                            trackInfoTask = task;
                            task.execute(item.url);
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        final FileMetadataCallback callback = new FileMetadataCallback() {
                            @Override
                            public void onMetadataLoaded(FileMetadata metadata) {
                                showTrackInfo(item, new TrackMetadata(metadata, item.title));
                            }
                        };
                        if (item.isAsset()) {
                            FileMetadataTask task = new FileMetadataTask(callback);
                            trackInfoTask = task;
                            try {
                                String fileName = item.url;
                                String path = playlist.folder;
                                // The playlist folder prefixes asset names: folder "audio" and URL
                                // "a.mp3" open "audio/a.mp3"; a null or empty folder leaves the
                                // name unchanged.
                                if (path != null && !"".equals(path)) {
                                    fileName = path + "/" + fileName;
                                }
                                final AssetFileDescriptor afd = getAssets().openFd(fileName);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            showTrackInfo(item, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamMetadataTask task = new StreamMetadataTask(callback);
                            trackInfoTask = task;
                            task.execute(item.url);
                        }
                    }
                } else {
                    // With no pending item the progress dialog is removed; posting runs the
                    // removal after this prepare call returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                MenuItem item = subMenu.findItem(
                        getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of the storage permission prompt, keyed by the same 1 to 3 codes as the sound types.
     * An empty grantResults, as for an interrupted request, sets nothing, and the pending request
     * is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * On return to the screen with an expandable playlist, status EXPANDED starts a new expansion
     * and status SAVED a reload when older than the default age; other statuses need nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio437708_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(Audio437708_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks the activity as retained across a configuration change; onPause resets the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate reads back under the same keys; the dialog scroll position is
     * captured only while the info dialog is visible.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimationPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player with its START action and the cache service, each at most once, registers
     * the three receivers and refreshes the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent startIntent = new Intent("id.norlavan.lagubalioffline.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("id.norlavan.lagubalioffline.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The pending binding marks the cache service as bound until onStop.
        if (pendingCacheBinding == null) {
            pendingCacheBinding = cacheConnection;
            bindService(new Intent("id.norlavan.lagubalioffline.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("id.norlavan.lagubalioffline.broadcast.STATE_CHANGED");
            filter.addAction("id.norlavan.lagubalioffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("id.norlavan.lagubalioffline.broadcast.POSITION_CHANGED");
            filter.addAction("id.norlavan.lagubalioffline.broadcast.TRACK_CHANGED");
            filter.addAction("id.norlavan.lagubalioffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("id.norlavan.lagubalioffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("id.norlavan.lagubalioffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter
                    ("id.norlavan.lagubalioffline.Audio437708.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("id.norlavan.lagubalioffline.Audio437708.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("id.norlavan.lagubalioffline.Audio437708.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("id.norlavan.lagubalioffline.Audio437708.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("id.norlavan.lagubalioffline.Audio437708.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateControls();
    }

    /**
     * Reverses onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, stops the cache task, unbinds both services, unregisters the receivers and drops
     * cached views so later lookups find fresh ones.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio437708_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding only once a bind was asked for keeps unbindService from throwing for a
        // connection that was never bound. Both flags are reset so onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (pendingCacheBinding != null) {
            unbindService(pendingCacheBinding);
            pendingCacheBinding = null;
            cacheBound = false;
            cacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 leaves the control bar background as it is; the toolbar text color then tints
     * the controls, with -1 again meaning the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout playbackLayout = findViewById(R.id.music_controls);
            if (playbackLayout != null) {
                playbackLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(toolbarTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Brings the cache states of the rows in line with the files and the player; run when the
     * cache service connects, the playlist arrives and the player's state changes.
     */
    private void updateCacheStates() {
        // Each call starts a fresh task and replaces the reference; only onStop cancels a task.
        cacheTask = new CacheUpdateTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Background reconciliation of cache states against files on disk and the player. It runs off
     * the main thread, reaches the activity through the activity field, and its onPostExecute
     * redraws the list on the main thread when any state changed.
     */
    final class CacheUpdateTask extends AsyncTask<Object, Integer, Boolean> {
        Audio437708 activity;

        @Override
        protected Boolean doInBackground(Object[] params) {
            boolean listUpdated = false;
            if (activity.playlist != null
                    && activity.cacheService != null) {
                final boolean connected = NetworkUtils.isConnected();
                final boolean wifi = NetworkUtils.isWifi();
                // With the player bound, the row the player is on also gets live states; unbound,
                // only the file checks run.
                if (activity.audioService != null) {
                    boolean playlistIsPlaying =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // The player's current item only when it plays this list; otherwise an empty
                    // item that matches no row.
                    AudioItem current = playlistIsPlaying ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    CacheItem cacheItem = null;
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // Cancellation is checked before each row so onStop ends the walk
                        // promptly.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.url;
                        final boolean isPlaying = item.isSameAs(current);
                        if (activity.cacheService.hasItem(uri)) {
                            cacheItem = activity.cacheService.getItem(uri);
                            // An item marked downloaded whose file check fails is marked not
                            // downloaded.
                            if (cacheItem.downloaded) {
                                boolean exists = connected
                                        && activity.cacheService != null
                                        && cacheItem.filePath != null
                                        && cacheItem.filePath.length() > 0
                                        && new File(activity.cacheService
                                        .getFilePath(cacheItem.filePath))
                                        .exists();
                                if (!exists) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    listUpdated = true;
                                }
                            } else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
                                boolean exists = connected
                                        && activity.cacheService != null
                                        && cacheItem.filePath != null
                                        && cacheItem.filePath.length() > 0
                                        && new File(activity.cacheService
                                        .getFilePath(cacheItem.filePath))
                                        .exists();
                                if (exists) {
                                    activity.cacheService.setDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri,
                                            CacheItem.Status.NONE);
                                }
                                listUpdated = true;
                            }
                            CacheItem.Status state = cacheItem.state;
                            // On Wi-Fi a queued remote, non-live item is downloaded now; a row
                            // still marked playing or streaming that is not the player's current
                            // item becomes STOPPED.
                            if (wifi
                                    && state == CacheItem.Status.QUEUED) {
                                if (item.isRemote()
                                        && !item.source.isLive()) {
                                    activity.cacheService.download(item.url);
                                }
                            } else if ((state == CacheItem.Status.PLAYING
                                    || state == CacheItem.Status.STREAMING)
                                    && (!playlistIsPlaying || !isPlaying)) {
                                activity.cacheService
                                        .setStatus(uri, CacheItem.Status.STOPPED);
                                listUpdated = true;
                            }
                        }
                        // If the playlist is playing, fix various cached item states
                        if (playlistIsPlaying && isPlaying) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService
                                            .setStatus(uri, CacheItem.Status.STREAMING);
                                } else {
                                    activity.cacheService
                                            .setStatus(uri, CacheItem.Status.PLAYING);
                                }
                                listUpdated = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService
                                        .setStatus(uri, CacheItem.Status.PAUSED);
                                listUpdated = true;
                            }
                        }
                    }
                } else {

                    // Without the player only the two file checks run for each row.
                    CacheItem cacheItem = null;
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.url;
                        if (activity.cacheService.hasItem(uri)) {
                            cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                boolean exists = connected
                                        && activity.cacheService != null
                                        && cacheItem.filePath != null
                                        && cacheItem.filePath.length() > 0
                                        && new File(activity.cacheService
                                        .getFilePath(cacheItem.filePath))
                                        .exists();
                                if (!exists) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    listUpdated = true;
                                }
                            } else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
                                boolean exists = connected
                                        && activity.cacheService != null
                                        && cacheItem.filePath != null
                                        && cacheItem.filePath.length() > 0
                                        && new File(activity.cacheService
                                        .getFilePath(cacheItem.filePath))
                                        .exists();
                                if (exists) {
                                    activity.cacheService.setDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri,
                                            CacheItem.Status.NONE);
                                }
                                listUpdated = true;
                            }
                        }
                    }
                }
            }
            return listUpdated;
        }

        @Override
        protected void onPostExecute(Boolean listUpdated) {
            // The list is redrawn only when the task was not cancelled and some state changed.
            if (!isCancelled()
                    && listUpdated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
