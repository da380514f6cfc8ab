/*
 * Shows one audio playlist as a list with playback controls, playing through a bound AudioService
 * and caching through a bound AudioCacheService. The playlist is built at once from resource
 * arrays or, when they mark it expandable, is loaded or expanded by Audio437830_PlaylistManager,
 * whose shared current-playlist slot and local broadcasts deliver it to PlaylistManagerReceiver.
 * onStart binds both services and registers three local receivers; onStop saves, cancels the cache
 * sync, unbinds and unregisters. AudioServiceReceiver turns playback broadcasts into seek bar,
 * time and title updates and starts cache syncs. Context-menu actions set sounds through a
 * permission chain, share, show track info and control caching.
 */
package id.norlavan.lagubalioffline;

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
import android.text.format.DateUtils;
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
 * Implements the click listener for the control buttons and the adapter's item and context
 * callbacks, so the AudioListAdapter created in refreshTrackList reports taps and long presses
 * back here. Most fields are read and written on the main thread; CacheSyncTask.doInBackground
 * also reads playlist, cacheService and audioService from a worker thread, so those three may be
 * seen by two threads at once.
 */
public class Audio437830 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextListener {

    private static boolean analyticsEnabled = true;

    /**
     * One checker shared by every instance of the activity; isParentReachable asks it about the
     * "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 marks the brand as unresolved; onCreate fills it from BrandUtils, and both share actions
     * use it for the fallback text when no track can be described.
     */
    int brandId = -1;

    // List of audio items
    protected RecyclerView recyclerView;
    /**
     * Used to jump to a track (the goto-current-track action and the restored list position) and
     * to read the first fully visible row that savePlaybackPosition stores as listIndex.
     */
    protected LinearLayoutManager layoutManager;
    // Audio service and broadcast receiver
    private AudioService audioService;
    /**
     * Non-null exactly while registered with the LocalBroadcastManager: onStart creates and
     * registers it only when null and onStop unregisters and clears it, which keeps a second
     * onStart from registering it twice. ringtoneReceiver and playlistReceiver follow the same
     * pattern.
     */
    private AudioServiceReceiver audioServiceReceiver;
    // Cache service
    private AudioCacheService cacheService;

    /**
     * Listens for the playlist manager's loaded, not-loaded, saved, expanded and error broadcasts
     * between onStart and onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Looked up lazily and cleared in onStop; because progressRunnable reposts itself only while
     * this is non-null, clearing it ends the once-a-second progress updates when the activity
     * stops.
     */
    private SeekBar seekBar;
    /**
     * The playlist shown in the list. It stays null while the manager service is still loading, is
     * replaced by the manager's current playlist on the loaded or expanded broadcast, and is
     * replaced by the service's own instance on connect when both are the same playlist, so index
     * and state changes made by the service show up here.
     */
    private Playlist playlist;
    /**
     * URL of the last live stream whose metadata load returned null. While a live item's URL
     * equals it, the info dialog skips the network request and shows empty metadata. It survives
     * recreation through the saved-state bundle.
     */
    volatile String lastFailedUrl;
    /**
     * The current-time text view; setCurrentTime writes into it and the blinker toggles its
     * visibility, so both act on the same view.
     */
    private TextView blinkView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing so it can be saved and
     * restored; several handlers compare it with the no_track string to decide whether they may
     * overwrite it.
     */
    private String statusText;
    /**
     * Non-null only while the inflated options menu keeps its refresh item; starting and stopping
     * the refresh progress act on it.
     */
    private MenuItem refreshMenuItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    // Playlist
    private boolean playlistExpandable;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Records a request to show the refresh progress that came before the menu existed;
     * onCreateOptionsMenu honours it once the item is found.
     */
    private boolean refreshAnimationPending;
    /**
     * True on a fresh launch not opened from the notification; whichever of refreshTrackList or
     * onServiceConnected first has both a playlist and the service may start track 0 and then
     * clears it.
     */
    private boolean autoPlayPending;
    /**
     * A single reused Toast, so a new message replaces the text of the one on screen rather than
     * queueing a second toast.
     */
    private Toast toast = null;
    /**
     * Start value for the control tint until applyToolbarColors derives one from the toolbar theme
     * or the swatch.
     */
    private int iconColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their inactive states; applyToolbarColors sets
     * it to the theme accent derived from iconColor.
     */
    private int activeIconColor = -536870913;
    /**
     * True while the track info dialog (dialog 2) is meant to be visible; its OK and cancel
     * callbacks clear it, and it is saved so a recreated activity can refill the dialog.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog's content, read from the view when state is saved and
     * applied again after the description text is set.
     */
    int trackInfoScrollY;
    /**
     * These strings are the content of dialog 2. showTrackInfo or the file metadata callback fills
     * them before calling showDialog(2), and onPrepareDialog shows a row only for a non-empty
     * value.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated by onCreateDialog(2) and kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Track whose info is being fetched behind the progress dialog (dialog 3). It is saved in the
     * bundle, and onPrepareDialog(3) restarts the fetch from it after recreation; null means no
     * fetch is wanted.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared when a result arrives.
     */
    ProgressUpdater pendingTask;
    /**
     * Set when a non-configuration instance is retained and reset in onPause.
     */
    private boolean retainedInstance;
    private LocalBroadcastManager broadcastManager;
    /**
     * The most recently started sync task; onStop cancels only this one.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Action (1 ringtone, 2 notification sound, 3 alarm sound) and playlist index waiting on a
     * permission; -1 in either means nothing is pending. The type doubles as the permission
     * request code, and every outcome resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; consumed once
     * by refreshTrackList or onServiceConnected.
     */
    private int autoPlayIndex = -1;
    /**
     * serviceBound turns true in onServiceConnected and serviceBindRequested when bindService is
     * called. onStart and playTrack bind only while the relevant flag is false, and onStop unbinds
     * when either is set and resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Tracks whether the cache service connection is live; set on connect, cleared on disconnect
     * and in onStop.
     */
    private boolean cacheBound = false;
    /**
     * Holds the cache connection while its binding is held: onStart binds only when this is null
     * and onStop unbinds through it. A cache disconnect clears it, so the next onStart binds again
     * and onStop skips the unbind.
     */
    private ServiceConnection serviceConnectionHolder;
    /**
     * Switches for the ringtone, notification, alarm and share entries of the track context menu;
     * each entry still passes its own per-item checks.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides whether the toolbar share action stays in the options menu or is removed.
     */
    private boolean shareMenuVisible = true;
    /**
     * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts between onStart and
     * onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Last swatch color applied as the background of the playback controls.
     */
    private int toolbarColor;

    /**
     * The visibility the blinker applies on its next tick.
     */
    private boolean blinkState = false; // False: Hide, true: Show
    /**
     * Created with the activity on the main thread, so runnables posted here from task callbacks
     * touch dialogs and views on the main thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    // Toggles the visibility of the current time while playback is paused
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies blinkState and then flips it, so the time alternates between shown
            // and hidden; without blinkView nothing changes and the state does not flip.
            if (blinkView != null) {
                if (blinkState) {
                    blinkView.setVisibility(View.VISIBLE);
                } else {
                    blinkView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    // Updates the seek bar and the current time once a second while playing
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // getPosition returns -1 when no position is known; the bar then receives -1
                    // and the time text falls back to 0:00.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // Reschedules itself only while playing, so a pause or stop ends the chain;
                    // refreshPlaybackUi starts a new one when it sees playback again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio437830_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Null or empty text shows nothing; the Toast is created once with empty text and afterwards
     * only has its text replaced before each show.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Builds the share text for one track from its non-empty fields and wraps it in the
     * listening_to string resource.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasTitle = title != null && title.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // With a title the text is "title (artist, album, year)" using only the non-empty
            // parts, then a space and the URL when the item has one. Example: title "Song", no
            // artist, album "Hits", year "1999", URL "u" gives "Song (Hits, 1999) u"; the
            // parentheses are left out when all three are empty.
            if (hasTitle) {
                text = title;
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.hasUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Storage step of setting a sound. The pending action is recorded first so the dialog and
     * permission callbacks can find it. When the permission is already granted it acts at once;
     * otherwise the result arrives in onRequestPermissionsResult with the type as request code.
     */
    private void requestStoragePermission(final int type, final int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // ActivityCompat reports true here after an earlier denial, and then an explanation
            // dialog comes first; its OK button asks again, while the negative button, any other
            // button or dismissing clears the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // The request code is the pending type, which
                                // onRequestPermissionsResult maps back to a ringtone type.
                                ActivityCompat.requestPermissions(Audio437830.this,
                                        new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionType);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                showConfirmDialog(message, listener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        } else {
            // Type codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm; any
            // other code does nothing but still clears the pending action.
            switch (type) {
                case 1:
                    setRingtoneFromItem(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(track, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * First step of the two-step permission chain for sounds: it explains the need and, on OK,
     * opens the system screen for changing system settings. The pending action is stored so
     * onActivityResult can continue with the storage step after the user returns.
     */
    private void requestWriteSettingsPermission(final int type, final int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data URI names the package whose write-settings switch the system
                        // screen shows.
                        intent.setData(Uri.parse("package:id.norlavan.lagubalioffline"));
                        // Request code 50 is what onActivityResult matches to continue the chain.
                        startActivityForResult(intent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };
        showConfirmDialog(message, listener, onCancelListener);
    }

    /**
     * Below API level 23 writing system settings is granted at install, so only newer versions ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The grant is read back with canWriteSettings rather than from resultCode; when granted
        // and both pending values are set, the storage step follows, which may finish at once or
        // start its own request.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        // The superclass still sees every result, including request code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the ringtone types passed as request codes. An empty grantResults
        // array, as after an interrupted request, counts as denied.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Other request codes belong to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, including codes handed to the superclass, so a later request
        // starts from a clean state.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Final step of setting a sound; checks run in order: external storage mounted, a playlist
     * present, a valid index, a non-live item, and for the ringtone type a device with telephony.
     * Each failed check shows its own toast; otherwise SetRingtoneService receives the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setRingtoneFromItem(int track, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // An index rejected by isValidIndex gives a null item and the could-not-get-item
                // toast.
                AudioItem item = playlist.isValidIndex(track) ? playlist.getItem(track) : null;
                if (item != null) {
                    // A live stream cannot become a sound; the message names the sound kind
                    // through getRingtoneTypeLabel.
                    if (item.source.isLive()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("id.norlavan.lagubalioffline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("id.norlavan.lagubalioffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("id.norlavan.lagubalioffline.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("id.norlavan.lagubalioffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("id.norlavan.lagubalioffline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Sets up the toolbar, the playback controls and the track list, restores the saved
     * state and loads, expands or builds the playlist.
     *
     * @param savedInstanceState The previously saved state, or null
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Manager for local broadcasts from the services
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up top toolbar
        setToolbarTitle(R.string.Audio437830_activity_title);

        // Set up playback controls
        ViewStub stub = findViewById(R.id.music_controls);
        // Container of the inflated playback controls, or null when the layout has no stub.
        View container = null;
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's id.
            stub.setInflatedId(View.NO_ID);
            container = stub.inflate();
            // A stub that inflates nothing is hidden.
            if (container == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Both buttons are looked up lazily and cached; updatePlayPauseButtons uses the same
        // fields to swap their visibility. All six controls route to onClick, which tells them
        // apart by view id.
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
        ImageButton prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // Set up RecyclerView
        recyclerView = findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that adapter changes do not change its own size, so
        // the frequent notifyDataSetChanged calls need not request a layout of its parent.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The brand id is still -1 on the first create, so it always comes from BrandUtils.
        if (brandId == -1) {
            brandId = BrandUtils.getBrandId(this);
        }

        // Restore saved state if available
        boolean restoringTrackInfo = false;
        // After recreation the dialog content, flags and status text come from the bundle; on a
        // fresh start they keep their field defaults.
        if (savedInstanceState != null) {

            // Restore track info dialog, if it was shown before
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // restoringTrackInfo becomes true when the info dialog was showing or a fetch was in
            // progress; the expandable path below then passes a maximum age of 0 instead of one
            // day.
            restoringTrackInfo = showingTrackInfo;
            // The key is used as it stands and must match the one in onSaveInstanceState.
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            // Restore track info dialog data, if it was shown before
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore status text
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the restored text into the view right away, before any service connection.
                setTrackTitle(statusText);
            }

            // Restore "start progress when ready" flag
            refreshAnimationPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            // Restore "refresh" action needed flag
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // Restore playlist-expand flag
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get intent extras for auto-play behavior
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // -1 when the extra is absent, meaning no specific track was requested.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Do not auto-play if restoring from saved state or if opened from notification
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // Handle playlist based on current PlaylistManager status
        if (!Audio437830_PlaylistManager.isLoadingOrExpanding(this)) {

            // Check if playlist can be expanded from resources
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio437830_track_types, R.array.Audio437830_track_files);

            // Only reached while the playlist manager is idle. An expandable playlist is requested
            // from the manager, normally with a one-day maximum age (86,400,000 ms), and the
            // result arrives later as a loaded or not-loaded broadcast; the playlist stays null
            // until then.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load the saved playlist; force expanding while track info is shown
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable playlist is built here at once from the four resource arrays
                // with the saved shuffle and repeat modes, using the same key and id that
                // expandPlaylist uses, and is shown immediately.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio437830/playlist_862809_677140_437830";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                        R.array.Audio437830_track_files,
                        R.array.Audio437830_track_titles,
                        R.array.Audio437830_track_descriptions,
                        R.array.Audio437830_track_types);
                resourceBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                // Shows the new playlist; with no service bound yet, any auto-play waits for
                // onServiceConnected.
                refreshTrackList();
            }
        } else {
            // The manager is already loading or expanding, so the playlist arrives later by
            // broadcast. The flags are computed only on a fresh start; after recreation they come
            // from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio437830_track_types, R.array.Audio437830_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio437830_PlaylistManager.isExpanding(this)) {
                // The menu does not exist yet, so this only sets refreshAnimationPending for
                // onCreateOptionsMenu.
                startRefreshAnimation();
            }
        }

        // Set volume control stream to music playback
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The same ad container is loaded again in onDelayedAdLoad.
        AdManager.load(this, findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The value is one of the Surface.ROTATION_* constants.
            lastRotation = display.getRotation();
        }

        // -1 takes the icon color from the toolbar theme; onToolbarSwatchReady may later apply a
        // swatch color instead.
        applyToolbarColors(-1);
    }

    /**
     * Inflates the options menu and configures the share and refresh actions.
     *
     * @param menu The options menu in which items are placed
     * @return The result of the superclass implementation
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the options menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Add share action button, if enabled
        if (shareMenuVisible) {

            // The share item is forced into the toolbar with the share icon.
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // With the share action hidden the item is removed from the menu altogether.
            menu.removeItem(R.id.share);
        }

        // Conditionally show the refresh action
        if (needRefreshAction) {
            // The refresh item is kept only while needRefreshAction is set; a refresh progress
            // requested before the menu existed is shown now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimationPending) {
                startRefreshAnimation();
            }
        } else {
            // Clearing the reference keeps starting and stopping the refresh progress from
            // touching a removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.load(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Checks the shuffle and repeat mode items that match the saved modes.
     *
     * @param menu The options menu
     * @return The result of the superclass implementation
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Called each time the menu is about to show, so the checked items follow mode changes
        // made through the indicator buttons as well.
        int itemID;
        MenuItem menuItem;

        // Shuffle mode
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode savedMode = getSavedShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" item.
                itemID = savedMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;

                // Check the correct shuffle mode option
                menuItem = submenu.findItem(itemID);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // Repeat mode
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode savedMode = getSavedRepeatMode();
                // Starts at the "off" item so a mode the switch does not list still checks
                // something.
                itemID = R.id.repeat_mode_off;
                switch (savedMode) {
                    case OFF:
                        itemID = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemID = R.id.repeat_mode_all;
                        break;
                }

                // Check the correct repeat mode option
                menuItem = submenu.findItem(itemID);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles user selection of options menu items.
     *
     * @param item The menu item that was selected
     * @return <code>true</code> if the event was handled, <code>false</code> if not
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items left unhandled go on to the superclass.
        boolean handled = false;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.refresh:
                // Saves the list position before the manager rebuilds the playlist; completion
                // arrives as the expanded broadcast, which stops the refresh progress.
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
                String text = "";
                // The share text prefers the service's current title, skipping the no_track
                // placeholder, plus the current item's URL. Without a service track it describes
                // the playlist's current track, and failing both it names the brand. Example:
                // title "Song" and URL "u" give listening_to("Song") followed by " u".
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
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
                    text = describeTrack(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, BrandUtils.getBrandName(this, brandId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
                break;
            // Stop goes to the service as a started-service intent carrying its stop action.
            case R.id.stop:
                if (audioService != null) {
                    Intent actionIntent = new Intent(audioService.stopAction(), null, this,
                            audioService.getClass());
                    startService(actionIntent);
                }
                handled = true;
                break;

            // The shuffle items work without a playlist, since setShuffleMode tolerates a null
            // playlist, and they leave handled false.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat items count as handled only with a playlist; otherwise they reach the
            // superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                // Scrolls to the playlist's current index when it is valid; otherwise a toast says
                // there is no current track.
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            default:
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * Builds the context menu for a track in the list.
     *
     * @param menu     The context menu that is being built
     * @param position The position of the item in the list
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {

        // Each entry's group id encodes the action and its item id the track position;
        // onContextItemSelected reads both back. An invalid position leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(position)) {

            // Get the audio item that was touched.
            AudioItem item = playlist.getItem(position);

            // Set the header and add the track info option
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for a non-null item; without one the header falls
                // back to a generic title.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Conditionally add the "Set Ringtone" option, if enabled and the device is a phone
            if (ringtoneEnabled &&
                    hasCellularPhone()) {

                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            // Conditionally add the "Set Notification" option
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            // Conditionally add the "Set Alarm" option
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            // Conditionally add the "Share" option
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // Cache options of a downloadable track, as its cache state allows
            if (item != null && item.isRemote()) {
                AudioListAdapter.addCacheItems(menu, position,
                        cacheService != null ? cacheService.getItem(item.url) : CacheItem.empty());
            }

        }
    }

    /**
     * Handles the selection of a context menu item. The group id selects the action:
     * <ul>
     *   <li>1, 2, 3: Set the track as ringtone, notification sound or alarm sound</li>
     *   <li>4: Share the track</li>
     *   <li>6: Show the track info</li>
     *   <li>11: Download the track and play it afterwards</li>
     *   <li>12: Download the track</li>
     *   <li>13: Cancel a download</li>
     *   <li>14, 15: Play the track</li>
     *   <li>16: Pause the track</li>
     *   <li>17: Stop the track</li>
     *   <li>18: Reset the playback position</li>
     *   <li>19: Delete the cached file</li>
     * </ul>
     *
     * @param item The context menu item that was selected
     * @return {@code true} if the group is known; otherwise the result of the superclass
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item ID is the index of the track in the playlist
        int position = item.getItemId();
        // An item id of -1 is passed to the superclass unchanged.
        if (position != -1) {

            // The group id set in onItemContextMenu or addCacheItems selects the action.
            int id = item.getGroupId();
            switch (id) {

                case 1: // Ringtone
                    if (ringtoneEnabled) {
                        // Sounds need two permissions in turn: writing system settings first, then
                        // external storage; each step stores the pending action so the chain can
                        // resume from its callbacks.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                        return true;
                    }
                    // With the action disabled the switch breaks out to the final return of true.
                    break;

                case 2: // Notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                        return true;
                    }
                    break;

                case 3: // Alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                        return true;
                    }
                    break;

                case 4: // Share
                    if (shareEnabled) {
                        // The intent stays null when the playlist or item is missing, and then
                        // only a toast is shown.
                        Intent intent = null;
                        if (playlist != null) {

                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String text = describeTrack(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            BrandUtils.getBrandName(this, brandId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;

                case 6: // Track info
                    // The fetch itself starts in onPrepareDialog(3), which reads pendingItem;
                    // dialog 3 then gives way to dialog 2 once metadata arrives.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            pendingItem = audioItem;
                            //noinspection deprecation
                            showDialog(3);
                        }
                    }
                    // Returns true even when there is no playlist or item.
                    return true;

                // Cache and play: downloads the track and lets the cache service start playback
                // when done. The PLAY intent for AudioService carries the track index, playlist
                // id, manager action prefix, title and a PendingIntent for loading the saved
                // playlist file, and is itself wrapped in a PendingIntent.
                case 11: // Cache and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isRemote()) {
                            if (!audioItem.source.isLive()) {
                                String uriSpec = audioItem.url;
                                // Each PendingIntent gets its own RequestCodes.next() code; two
                                // PendingIntents built from equal intents with the same code would
                                // refer to the same PendingIntent, so distinct codes keep them
                                // apart.
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;
                                Intent intent = new Intent("id.norlavan.lagubalioffline.audio.action.PLAY", null, this,
                                        AudioService.class);
                                intent.putExtra("id.norlavan.lagubalioffline.extra.TRACK_INDEX", position);
                                intent.putExtra("id.norlavan.lagubalioffline.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    intent.putExtra("id.norlavan.lagubalioffline.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                intent.putExtra("id.norlavan.lagubalioffline.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio437830_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    intent.putExtra("id.norlavan.lagubalioffline.extra.TITLE", title);
                                }
                                Intent playlistLoadIntent =
                                        Audio437830_PlaylistManager.createLoadIntent(this,
                                                "Audio437830_playlist.json");
                                intent.putExtra("id.norlavan.lagubalioffline.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(),
                                                playlistLoadIntent, 0));
                                PendingIntent autoplayIntent = PendingIntent.getService(this,
                                        requestCode, intent, 0);
                                // With the cache service bound the download starts through it
                                // directly; otherwise the service is started with the DOWNLOAD
                                // action and the same autoplay PendingIntent in the extras.
                                if (autoplayIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.startDownload(uriSpec, false, true, autoplayIntent);
                                    } else {
                                        Intent startIntent = new Intent(
                                                "id.norlavan.lagubalioffline.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        startIntent.putExtra("id.norlavan.lagubalioffline.extra.FROM_URI", uriSpec);
                                        startIntent.putExtra("id.norlavan.lagubalioffline.extra.AUTOPLAY", true);
                                        startIntent.putExtra("id.norlavan.lagubalioffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                                        startService(startIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                                // Live streams and non-remote items skip the download and fall
                                // through to the final return of true.
                                return true;
                            }
                        }
                    }
                    break;

                // Cache only: the same download without an autoplay intent, either through the
                // bound service or with AUTOPLAY false in a DOWNLOAD intent.
                case 12: // Cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null &&
                                audioItem.isRemote()) {
                            if (!audioItem.source.isLive()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.url);
                                } else {
                                    String uriSpec = audioItem.url;
                                    Intent intent = new Intent("id.norlavan.lagubalioffline.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("id.norlavan.lagubalioffline.extra.FROM_URI", uriSpec);
                                    intent.putExtra("id.norlavan.lagubalioffline.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                                return true;
                            }
                        }
                    }
                    break;

                case 13: // Cancel
                    // Cancelling requires a bound cache service; there is no intent fallback.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                            return true;
                        }
                    }
                    break;

                // Both play groups start the track through playTrack.
                case 14:
                case 15:
                    // Play track
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;

                case 16:
                    if (audioService != null &&
                            playlist != null) {

                        // Pause is sent only when the service plays this playlist and the position
                        // is playable; auto-play is switched off first.
                        boolean canPause = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.canPlayAt(position);
                        if (canPause) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent actionIntent = new Intent(audioService.pauseAction(), null, this,
                                    audioService.getClass());
                            startService(actionIntent);
                            return true;
                        }
                    }
                    break;

                case 17:
                    if (audioService != null &&
                            playlist != null) {
                        // Same guard as pause; the stop action goes to the service as a
                        // started-service intent.
                        boolean canStop = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.canPlayAt(position);
                        if (canStop) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent actionIntent = new Intent(audioService.stopAction(), null, this,
                                    audioService.getClass());
                            startService(actionIntent);
                            return true;
                        }
                    }
                    break;

                case 18:
                    // Reset the playback position of the track
                    if (audioService != null &&
                            playlist != null) {
                        boolean changed = false;
                        // When the service plays this playlist the player seeks to 0 and the
                        // cached progress for the track URI is set to 0; otherwise only the cached
                        // progress is reset, which needs the cache service. The list is redrawn
                        // when either happened.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.canPlayAt(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.uriAt(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.uriAt(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                // With the cache service bound the file is deleted through it;
                                // otherwise a DELETE intent starts the service.
                                cacheService.deleteCache(audioItem.url);
                            } else {
                                String uriSpec = audioItem.url;
                                Intent intent = new Intent("id.norlavan.lagubalioffline.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("id.norlavan.lagubalioffline.extra.FROM_URI", uriSpec);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;

                default:
                    // Unknown groups belong to other menus and go to the superclass.
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Creates the dialogs of this activity:
     * <ul>
     *   <li>2: The track info dialog</li>
     *   <li>3: A progress dialog shown while the track info is being read</li>
     * </ul>
     *
     * @param id The ID of the dialog to be created
     * @return The created dialog
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: each id is created here once and then reused, with onPrepareDialog
        // running before every show; removeDialog discards one so the next showDialog creates it
        // again.
        Dialog dialog;

        switch (id) {

            // Getting track info dialog
            case 3:
                // Indeterminate progress shown while onPrepareDialog(3) fetches metadata.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the task and clears pendingItem so the fetch is not
                        // restored after recreation; nothing happens when no task is running.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            //noinspection deprecation
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            // Show track info dialog
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // A new view is inflated each time dialog 2 is created and replaces the stored
                // one.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // Its button and cancel callbacks both clear showingTrackInfo.
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the track info dialog (2) with the current track info, or starts reading the
     * track info for the progress dialog (3).
     *
     * @param id     The ID of the dialog to prepare
     * @param dialog The dialog instance to update
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every show of a managed dialog.
        super.onPrepareDialog(id, dialog);
        TextView textView;
        switch (id) {
            case 2: // Track info
                // Fills the dialog only while showingTrackInfo is set and the view exists.
                if (showingTrackInfo && trackInfoView != null) {

                    // Title
                    textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title shows the no-title text.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    // Artist
                    View label = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    // Each optional field (artist, album, year, trackInfoShoutcast and the
                    // description) follows the same rule: heading, divider line and text are shown
                    // for a non-empty value and set to GONE otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    label = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    label = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast
                    label = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    label = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the scroll position
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            // The saved scroll offset is applied in a posted runnable so it runs
                            // after this preparation, once the description text is in place.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3: { // Get track info
                // The fetch reads pendingItem, which is null after a cancel or when no info was
                // requested.
                final AudioItem item = pendingItem;
                if (item != null) {

                    // Live streams get server statistics through MetadataLoadTask, unless their
                    // URL failed before, in which case empty metadata is shown at once without a
                    // request.
                    if (item.source.isLive()) {
                        if (differsFromLastFailedUrl(item.url)) {
                            pendingItem = item;
                            // The callback hands over to showTrackInfo, which closes dialog 3 and
                            // opens dialog 2.
                            MetadataLoadCallback listener = new MetadataLoadCallback() {
                                @Override
                                public void onMetadataLoaded(TrackMetadata metadata) {
                                    if (metadata == null) {
                                        // Remembering the failing URL is what suppresses repeated
                                        // requests for it in differsFromLastFailedUrl.
                                        lastFailedUrl = item.url;
                                    }
                                    showTrackInfo(item, metadata);
                                }
                            };
                            MetadataLoadTask task = new MetadataLoadTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{ item.url });
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        // Files get tag metadata; the callback closes dialog 3, fills the fields
                        // with the tag values, falls back to the item's title for an empty tag
                        // title, takes the description from the item and opens dialog 2.
                        pendingItem = item;
                        FileMetadataCallback listener = new FileMetadataCallback() {
                            @Override
                            public void onMetadataLoaded(FileMetadata metadata) {
                                String title = metadata != null ? metadata.title : null;
                                String artist = metadata != null ? metadata.artist : null;
                                String album = metadata != null ? metadata.album : null;
                                String year = metadata != null ? metadata.year : null;
                                pendingTask = null;
                                pendingItem = null;
                                //noinspection deprecation
                                removeDialog(3);
                                trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                trackInfoArtist = artist;
                                trackInfoAlbum = album;
                                trackInfoYear = year;
                                // An empty trackInfoShoutcast hides that row for files.
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                //noinspection deprecation
                                showDialog(2);
                            }
                        };
                        // Bundled assets are opened from the assets folder, prefixed with the
                        // playlist folder when it is set. Example: folder "audio" and name "a.mp3"
                        // give "audio/a.mp3"; with no folder the name alone is used.
                        if (item.isAsset()) {
                            FileMetadataTask task = new FileMetadataTask(listener);
                            pendingTask = task;
                            try {
                                String name = item.url;
                                String folder = playlist.folder;
                                String filePath = (folder != null && !"".equals(folder))
                                        ? folder + "/" + name
                                        : name;
                                // openFd throws IOException for a missing asset or one stored
                                // compressed; the catch then shows the item's own info through
                                // showTrackInfo with null metadata.
                                task.execute(new AssetFileDescriptor[]{ getAssets().openFd(filePath) });
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Other non-live items are read from their URL by StreamMetadataTask.
                            StreamMetadataTask task = new StreamMetadataTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{ item.url });
                        }
                    }
                } else if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            //noinspection deprecation
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * Saves the list position and the playlist state.
     *
     * @see #savePlaybackPosition()
     */
    @Override
    protected void onPause() {
        // Saves the list position and playback state each time the activity leaves the foreground.
        super.onPause();
        savePlaybackPosition();
        retainedInstance = false;
    }

    /**
     * Reloads or expands an expandable playlist depending on its status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return: an EXPANDED status expands again, a
        // SAVED status reloads with a one-day maximum age, and other statuses leave the playlist
        // as it is.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio437830_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist if it is younger than 24h
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog state, the refresh flags and the status text.
     *
     * @param bundle A Bundle in which to place any state information to be saved
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Save the audio item we are currently getting info about (if any)
        if (pendingItem != null) {
            // Saving the item lets the new instance's dialog 3 restart the fetch.
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }

        // Save the last failed URL
        bundle.putString("LastBad7Html", lastFailedUrl);

        // Save UI states
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the view only while the dialog shows; otherwise nothing
        // is stored and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // The dialog strings are saved even when the dialog is closed; onCreate reads them back
        // unconditionally.
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshAnimationPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds to the audio service, registers the broadcast receivers and updates the UI.
     *
     * @see #onStop()
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read here so a changed preference takes effect on each return to the activity.
        playerType = PodcastPreferences.getPlayerType(this);

        // Start and bind to audio service
        if (!serviceBound && !serviceBindRequested) {
            // BIND_AUTO_CREATE creates the service if needed; the START action and player type 0
            // travel with the bind intent, and the binding is released in onStop.
            serviceBindRequested = true;
            Intent intent = new Intent("id.norlavan.lagubalioffline.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("id.norlavan.lagubalioffline.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the cache service; the holder marks the binding until onStop
        if (serviceConnectionHolder == null) {
            // Bound the same way; the holder marks the binding for onStop.
            serviceConnectionHolder = cacheConnection;
            bindService(new Intent("id.norlavan.lagubalioffline.AudioCache.action.START", null,
                    this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up a receiver for broadcast intents from the audio service
        if (audioServiceReceiver == null) {
            // The audio service's state, text, position, track and error broadcasts reach
            // AudioServiceReceiver through the LocalBroadcastManager, which delivers only
            // broadcasts sent inside this process.
            IntentFilter intentFilter = new IntentFilter("id.norlavan.lagubalioffline.broadcast.STATE_CHANGED");
            intentFilter.addAction("id.norlavan.lagubalioffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("id.norlavan.lagubalioffline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("id.norlavan.lagubalioffline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("id.norlavan.lagubalioffline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("id.norlavan.lagubalioffline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("id.norlavan.lagubalioffline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Set up playlist manager broadcast receiver
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("id.norlavan.lagubalioffline.Audio437830.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("id.norlavan.lagubalioffline.Audio437830.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("id.norlavan.lagubalioffline.Audio437830.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("id.norlavan.lagubalioffline.Audio437830.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("id.norlavan.lagubalioffline.Audio437830.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Update the UI
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist, cancels the cache sync task, unbinds from the audio
     * service and unregisters the broadcast receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save playlist, if we have our own
        if (playlistExpandable && !Audio437830_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel cache sync task
        if (cacheSyncTask != null) {
            // Cancelling lets the running loop stop at its next isCancelled check and suppresses
            // its list redraw.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect from audio service
        if (serviceBound || serviceBindRequested) {
            // Unbinding also covers a bind that was requested but not yet connected; audioService
            // keeps its reference afterwards.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Disconnect from cache service
        if (serviceConnectionHolder != null) {
            // cacheService is cleared, so a sync task that runs later finds no cache service and
            // changes nothing.
            unbindService(serviceConnectionHolder);
            serviceConnectionHolder = null;
            cacheBound = false;
            cacheService = null;
        }

        // Unregister receivers
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing the cached views makes the next start look them up again, and the null seekBar
        // ends progressRunnable's rescheduling.
        trackTitleView = null;
        seekBar = null;

        // Stop the refresh animation, if active
        stopRefreshAnimation();
    }

    /**
     * Cancels a pending track info task and releases the audio service.
     */
    @Override
    protected void onDestroy() {
        // A running metadata task is cancelled and the pending item dropped, so nothing is left to
        // save or resume for it.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles clicks on the play, pause, stop, previous, next, shuffle and repeat controls.
     *
     * @param view The view that was clicked
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play
            if (id == R.id.play) {
                // Play hands this playlist to the service and asks it to play the playlist's
                // current index, or 0 without a playlist; with no bound service the tap does
                // nothing.
                if (audioService != null) {

                    // Set playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent actionIntent = new Intent(audioService.playAction(), null, this,
                            audioService.getClass());
                    actionIntent.putExtra("id.norlavan.lagubalioffline.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    actionIntent.putExtra("id.norlavan.lagubalioffline.extra.PLAYER_TYPE", 0);
                    startService(actionIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            // Pause
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent actionIntent = new Intent(audioService.pauseAction(), null, this,
                            audioService.getClass());
                    startService(actionIntent);
                }
            }
            // Stop
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent actionIntent = new Intent(audioService.stopAction(), null, this,
                            audioService.getClass());
                    startService(actionIntent);
                }
            }

            // == PREVIOUS ==
            else if (id == R.id.prev) {
                // When the service plays this playlist it moves to the previous track itself;
                // otherwise only the local playlist's current index moves and the list is redrawn
                // to mark it.
                if (isPlayingThisPlaylist()) {
                    Intent actionIntent = new Intent(audioService.prevAction(), null, this,
                            audioService.getClass());
                    startService(actionIntent);
                } else {
                    // This playlist is not being played by the service; move through it here
                    if (playlist != null) {
                        playlist.previous();
                        // Update the list to show the current track
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }

            // == NEXT ==
            else if (id == R.id.next) {
                // Mirrors the previous button: the service advances when it plays this playlist,
                // otherwise the local playlist advances and the list is redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent actionIntent = new Intent(audioService.nextAction(), null, this,
                            audioService.getClass());
                    startService(actionIntent);
                } else {
                    // This playlist is not being played by the service; move through it here
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        // Update the list to show the current track
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }

            // == SHUFFLE MODE ==
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode, with a toast
                // naming the new state.
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }

            // == REPEAT MODE ==
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (repeatMode) {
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
     * Colors the playback controls, the track title and the time displays.
     *
     * @param titleColor The color to apply, or -1 to take it from the toolbar theme
     */
    private void applyToolbarColors(int titleColor) {

        // Colorize icons
        if (titleColor == -1) {
            // -1 resolves the color from the toolbar theme attribute; when that theme resolves to
            // 0 the previous iconColor stays.
            int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.iconColor = ThemeUtils.getStyleColor(
                        ThemeUtils.getThemedContext(this, toolbarTheme)
                );
            }
        } else {
            this.iconColor = titleColor;
        }
        // Indicators use activeIconColor, the theme accent derived from iconColor, falling back to
        // iconColor when no toolbar theme resolves.
        activeIconColor = iconColor;
        int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            activeIconColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), iconColor);
        }
        ImageView button;
        // Play, pause, previous, next, title and both times take iconColor; shuffle and repeat
        // take activeIconColor. SRC_IN replaces the drawable's color while keeping its shape from
        // the alpha.
        button = findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        // Track title and time
        TextView text;
        text = findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(iconColor);
        }
        text = findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(iconColor);
        }

        // Next, previous
        ImageView image;
        image = findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle, repeat
        ImageView indicator;
        indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        // Total time
        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(iconColor);
        }
    }

    /**
     * Plays the clicked track.
     *
     * @param position The adapter position of the clicked item
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as the RecyclerView value -1 for no position, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Gets the event name for analytics.
     *
     * @return The lowercase event name
     */
    private static String getEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_" + "event";
    }

    /**
     * Returns the label of a ringtone type.
     *
     * @param type {@link RingtoneManager#TYPE_ALARM}, {@link RingtoneManager#TYPE_NOTIFICATION}
     *             or {@link RingtoneManager#TYPE_RINGTONE}
     * @return The label of the type
     * @throws IllegalArgumentException If the type is unknown
     */
    private String getRingtoneTypeLabel(int type) {
        int stringRes;
        // Maps the RingtoneManager type to its label resource; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                stringRes = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringRes = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringRes);
    }

    /**
     * Shows the track info dialog for a track, filled with the given stream metadata.
     *
     * @param item     The AudioItem being displayed
     * @param metadata The stream metadata, or null if not available
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Clears the fetch state at once; the dialog work is posted to the main thread through
        // uiHandler.
        pendingTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    //noinspection deprecation
                    Audio437830.this.removeDialog(3);   // Getting track info
                    // The statistics text lists online or offline status, current and total
                    // listeners, peak, maximum and bitrate on separate lines; it stays empty
                    // without metadata, which hides its row.
                    String shoutcastText = "";
                    // Metadata that is null or is the TrackMetadata.empty() object (compared by
                    // reference) shows the title alone.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        // Title
                        String sep = System.getProperty("line.separator");
                        if (metadata.getDescription().length() > 0) {
                            // Example: title "Radio" and description "Jazz" give "Radio", a blank
                            // line, then "Jazz", using the platform line separator.
                            trackInfoTitle = item.title + sep + sep + metadata.getDescription();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Shoutcast
                        shoutcastText = getString(
                                metadata.online != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                + sep + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners,
                                metadata.totalListeners)
                                + sep + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners)
                                + sep + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners)
                                + sep + getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Stream info has no artist, album or year, so those rows are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    //noinspection deprecation
                    showDialog(2);   // Track info
                    differsFromLastFailedUrl(item.url);
                }
            });
        }
    }

    /**
     * Checks whether the URI differs from the last URI whose metadata page was bad.
     *
     * @param uri The URI to check
     * @return <code>true</code> if the URI is not null and differs from the last bad URI
     */
    private boolean differsFromLastFailedUrl(String uri) {
        // A null URI counts as unchanged, so a live item without a URL never starts a request.
        // Example: lastFailedUrl null and uri "x" give true.
        boolean changed = false;
        if (uri != null) {
            changed = !uri.equals(lastFailedUrl);
        }
        return changed;
    }

    /**
     * Starts expanding the playlist from the resources through the playlist manager service
     * and shows the refresh progress.
     */
    private void expandPlaylist() {

        // Asks the manager to rebuild the playlist from the resource arrays and to save it to the
        // JSON file afterwards; the finished playlist comes back through the expanded broadcast.
        Intent managerIntent = new Intent("id.norlavan.lagubalioffline.Audio437830.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio437830_PlaylistManager.class);

        // Create the playlist with the saved settings and hand it to the playlist manager
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The builder carries key, type, saved modes and id but no tracks; the built playlist goes
        // into the manager's shared slot before the intent is sent.
        builder.key = "Audio437830/playlist_862809_677140_437830";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.id = getClass().getName();
        Audio437830_PlaylistManager.setCurrentPlaylist(builder.build());

        // Add the other playlist parameters to the intent
        managerIntent.putExtra("id.norlavan.lagubalioffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio437830_track_files);
        managerIntent.putExtra("id.norlavan.lagubalioffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio437830_track_titles);
        managerIntent.putExtra("id.norlavan.lagubalioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio437830_track_descriptions);
        managerIntent.putExtra("id.norlavan.lagubalioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio437830_track_types);
        managerIntent.putExtra("id.norlavan.lagubalioffline.PlaylistManager.extra.FILENAME",
                "Audio437830_playlist.json");
        managerIntent.putExtra("id.norlavan.lagubalioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(managerIntent);

        // Show the refresh progress
        startRefreshAnimation();
    }

    /**
     * Shows the refresh progress on the refresh menu item, or remembers to show it once the
     * menu item exists.
     */
    void startRefreshAnimation() {
        // If the menu is not yet created, the request is remembered in refreshAnimationPending.
        // onCreateOptionsMenu starts the animation once the refresh item exists.
        if (refreshMenuItem != null) {
            // The action view replaces the refresh icon with the progress layout until
            // stopRefreshAnimation clears it.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshAnimationPending = false;
        } else {
            refreshAnimationPending = true;
        }
    }

    /**
     * Shows the playlist in the RecyclerView, restores the saved scroll position and starts
     * a pending auto-play.
     */
    void refreshTrackList() {
        // Nothing can be shown without the list view.
        if (recyclerView == null) {
            return;
        }

        // If adapter is null, then initialize it. Otherwise update it with the latest playlist data
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once with this activity as click, item and context listener;
            // later calls only swap its playlist.
            recyclerView.setAdapter(new AudioListAdapter(this, this,
                    this, playlist,
                    R.layout.audio_list_row_audio437830));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the saved scroll position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is the first fully visible row that savePlaybackPosition stored; 0 when
            // nothing was stored.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start a pending auto-play
        if (playlist != null &&
                audioService != null) {
            // Needs both a playlist and a bound service. A requested track index takes precedence
            // over the default auto-play of track 0.
            if (autoPlayIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Without parentheses this reads as isPreparing() || (isPaused() && !samePlaylist).
                // A loading service always auto-plays. A paused service auto-plays only when it is
                // paused on another playlist.
                if (audioService.isPreparing() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayIndex);
                }
                // Cleared whether or not playback started, so each request fires at most once.
                autoPlayIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Sets the shuffle mode of the playlist and of the audio service's playlist, updates the
     * indicator, saves the mode and shows the optional message.
     *
     * @param mode      The shuffle mode to be set
     * @param toastText An optional message to display as a toast
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        // The activity's playlist is reshuffled on every switch to SHUFFLE; the service's playlist
        // gets the mode too and is reshuffled only when hasSameOrder reports a different order
        // from the activity's playlist, or when there is no activity playlist.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null
                ? audioService.getPlaylist()
                : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null
                            ? !servicePlaylist.hasSameOrder(playlist)
                            : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // Saved under PLAYLIST_MODE in the shared audio preferences; commit writes to storage
        // before returning.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // The menu passes null, so only the indicator button shows a toast.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Updates the shuffle indicator icon and color for the shuffle mode.
     *
     * @param mode The current shuffle mode
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SEQUENTIAL tints with activeIconColor and SHUFFLE with iconColor; the icon image is
        // reset only for SEQUENTIAL and the default case.
        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            int color = -1;
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = activeIconColor;
                    break;
                case SHUFFLE:
                    color = iconColor;
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Gets the saved shuffle mode from the preferences, else from the playlist, else from
     * the audio service, else SEQUENTIAL.
     *
     * @return The current saved {@link Playlist.ShuffleMode}
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        // The preference defaults to SEQUENTIAL, so the playlist, service and final fallbacks
        // apply only when no preferences object is returned. A stored name that is not a
        // ShuffleMode makes valueOf throw IllegalArgumentException.
        Playlist.ShuffleMode savedMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            savedMode = Playlist.ShuffleMode.valueOf(name);
        }
        if (savedMode == null) {
            if (playlist != null) {
                savedMode = playlist.shuffleMode;
            } else if (audioService != null) {
                savedMode = audioService.getShuffleMode();
            } else {
                savedMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return savedMode;
    }

    /**
     * Sets the repeat mode in the audio service and the playlist, updates the indicator,
     * saves the mode and shows the optional message.
     *
     * @param mode        The repeat mode to set
     * @param messageText An optional message to display as a toast
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String messageText) {
        // The service gets the mode directly and the playlist field is set; then the indicator is
        // updated and the mode saved under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (messageText != null && messageText.length() > 0) {
            showToast(messageText);
        }
    }

    /**
     * Updates the repeat indicator icon and color for the repeat mode.
     *
     * @param mode The current repeat mode
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // ONE_TRACK and ALL_TRACKS end with an iconColor tint and OFF with activeIconColor, each
        // with its own icon.
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            int color = -1;
            switch (mode) {
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = iconColor;
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = iconColor;
                    break;
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = activeIconColor;
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Gets the saved repeat mode from the preferences, else from the playlist, else from
     * the audio service, else OFF.
     *
     * @return The current saved {@link Playlist.RepeatMode}
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        // Same lookup as getSavedShuffleMode, with OFF as the default and REPEAT_MODE as the key.
        Playlist.RepeatMode savedMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            savedMode = Playlist.RepeatMode.valueOf(name);
        }
        if (savedMode == null) {
            if (playlist != null) {
                savedMode = playlist.repeatMode;
            } else if (audioService != null) {
                savedMode = audioService.getRepeatMode();
            } else {
                savedMode = Playlist.RepeatMode.OFF;
            }
        }
        return savedMode;
    }

    /**
     * Remembers the status text and shows it in the track title view.
     *
     * @param title The text to display
     */
    private void setTrackTitle(String title) {

        // Remember the track title
        statusText = title;

        // Get the TextView
        if (trackTitleView == null) {
            // The view is looked up lazily; onStop and playTrack clear it so it is found again.
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Applies the toolbar swatch colors to the playback controls.
     *
     * @param color     The background color for the playback controls, or -1
     * @param iconColor The color for the icons and texts
     */
    @Override
    protected void onToolbarSwatchReady(int color, int iconColor) {
        // -1 keeps the current background of the playback controls; the icon color is applied
        // either way.
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(iconColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Shows the pause button while this playlist is playing, otherwise the play button.
     *
     * @param playing true if audio is currently playing
     */
    private void updatePlayPauseButtons(boolean playing) {

        // Is this the playing playlist?
        boolean thisPlaylist = playing && isPlayingThisPlaylist();

        // Show/hide play button
        if (playButton == null) {
            // The pause button shows only while playing this playlist. Example: playing true but
            // the service holding another playlist shows the play button.
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (thisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Show/hide pause button
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (thisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True whenever the service holds the same playlist, whatever its playback state; callers
     * combine it with isPlaying or a state check when they need more.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Hides the refresh progress on the refresh menu item.
     */
    private void stopRefreshAnimation() {
        // Also clears a pending request, so a later menu creation does not show the progress.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshAnimationPending = false;
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    void stopBlinking() {
        // Stopping restores the time text to visible so it is not left hidden mid-blink; it needs
        // blinkView, which setCurrentTime looks up.
        if (blinkTimer != null && blinkView != null) {
            blinkTimer.stop();
            blinkView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        // The view is looked up again when onStop cleared it; the bar and current time both return
        // to zero.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private boolean isCachedFileValid(String fileName) {
        // A file counts as valid only when the cache service is bound, the name is non-empty and
        // the path the service builds for it exists on disk.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Takes the current track and playback state of the audio service's playlist over into the
     * given playlist and hands it to the audio service.
     *
     * @param newPlaylist The playlist to hand to the audio service
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a newly arrived playlist to the service while keeping its place in it. Callers
        // pass the activity's own playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            // With no playlist in the service the new playlist is handed over as is.
            if (currentPlaylist != null) {
                Playlist.reset();
                // When the service's playlist is not equal to the activity's and isSamePlaylist
                // rejects the new one, nothing changes. Otherwise the service's current index is
                // reused when it still points at the service's current item; else that item is
                // looked up in the new playlist by item, then by URL. Example: the item sits at 5
                // in the new playlist, so 5 becomes current.
                if (!currentPlaylist.isEqualTo(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(currentPlaylist.getItem(index),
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
                // The playback state is copied whenever the service had a playlist.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // startIndex is reset to 0 after every handover, as everywhere the service gets a
            // playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Updates the seek bar, the time displays, the track title and the play/pause buttons for
     * the playback state. Resets them when this playlist is not being played.
     */
    private void refreshPlaybackUi() {
        // Re-read on each refresh because onStop clears it.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Unless the service plays this playlist everything returns to the idle look and the
            // method ends; isPlayingThisPlaylist is false for a null service as well.
            if (audioService == null ||
                    !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);

            // Is the audio service playing a track?
            int seekPosition;
            // With a track the bar's range is the duration, and position and duration are shown;
            // -1 from either falls back to 0:00.
            if (audioService.hasTrack()) {

                // Set seekBar range
                int duration = audioService.getDuration();
                seekBar.setMax(duration);

                // Set track title if it's not yet set
                if (trackTitleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    // The title is overwritten only when nothing meaningful is shown: no cached
                    // view, no status, or the no_track placeholder.
                    setTrackTitle(audioService.getTitle());
                }

                // Set track position
                seekPosition = audioService.getPosition();
                String text;
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    text = TimeFormatter.format(seekPosition);
                } else {
                    seekBar.setProgress(0);
                    text = "0:00";
                }
                setCurrentTime(text);

                // Set playback duration
                int remaining = audioService.getDuration();
                if (remaining != -1) {
                    text = TimeFormatter.format(remaining);
                } else {
                    text = "0:00";
                }
                setTotalTime(text);

                // Update the progress once a second while playing
                if (audioService.isPlaying()) {
                    // Starts the once-a-second chain of progressRunnable while playing.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Set the seekBar change listener
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar,
                                                    int progress, boolean fromUser) {
                    // Only user drags seek, and only when the service plays this playlist; the
                    // time text follows the thumb in both cases.
                    if (fromUser &&
                            audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {}
            });

            // Update the Play/Pause button states
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Shows the current playback time.
     *
     * @param text The formatted time string to display
     */
    private void setCurrentTime(String text) {
        // Shares blinkView with the blinker, so text and blinking act on the same view.
        if (blinkView == null) {
            blinkView = findViewById(R.id.time_current);
        }
        if (blinkView != null) {
            blinkView.setText(text);
        }
    }

    /**
     * Shows the total playback time.
     *
     * @param text The formatted time string to display
     */
    private void setTotalTime(String text) {
        // Looked up lazily and cached for later calls.
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Plays the track at the specified position through the audio service, binding to the
     * service if not yet bound.
     *
     * @param position The index of the track to play in the playlist
     */
    private void playTrack(int position) {

        // The playlist's current index moves even when nothing can be played.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // Get the AudioItem that is being played.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The item is read through the adapter, so a list without an adapter plays nothing.
        AudioItem item = adapter != null
                ? ((AudioListAdapter) adapter).getItem(position)
                : null;
        // Needs a bound service: it gets this playlist, auto-play off and a play intent with the
        // index. Without a service nothing starts.
        if (item != null && audioService != null) {

            // Set the playlist that the audio service will play
            audioService.setPlaylist(playlist);

            // Set the starting track index
            audioService.startIndex = 0;

            // Turn autoStart mode off
            audioService.setAutoPlay(false);

            // Start playback (and bind, if necessary)
            Intent intent = new Intent(audioService.playAction(), null, this,
                    audioService.getClass());
            intent.putExtra("id.norlavan.lagubalioffline.extra.TRACK_INDEX", position);
            startService(intent);
            // Clears the cached title view so the next title goes through a fresh lookup.
            trackTitleView = null;
            // When the connection is not up yet the same intent is used to bind and
            // onServiceConnected refreshes the UI; otherwise it is refreshed here.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Saves the list scroll position, the playback state and the current track index.
     */
    private void savePlaybackPosition() {

        // Save the scroll position of the list
        if (layoutManager != null) {
            // -1, when no row is fully visible, is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // The playback state name and current index are stored only with a playlist;
                    // commit writes them before returning.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Starts loading the saved playlist through the playlist manager service.
     *
     * @param maxAgeMS The maximum age in milliseconds of the saved playlist file
     */
    private void loadPlaylist(long maxAgeMS) {
        // Asks the manager to load the saved JSON file if it is no older than maxAgeMS; the answer
        // comes back as a loaded broadcast or a not-loaded broadcast, and the latter starts
        // expandPlaylist.
        Intent intent = new Intent(
                "id.norlavan.lagubalioffline.Audio437830.PlaylistManager.action.LOAD",
                null,
                Audio437830.this,
                Audio437830_PlaylistManager.class);
        intent.putExtra("id.norlavan.lagubalioffline.PlaylistManager.extra.FILENAME", "Audio437830_playlist.json");
        intent.putExtra("id.norlavan.lagubalioffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(intent);
    }

    /**
     * Saves the current playlist through the playlist manager service.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "id.norlavan.lagubalioffline.Audio437830.PlaylistManager.action.SAVE",
                null,
                Audio437830.this,
                Audio437830_PlaylistManager.class);
        intent.putExtra("id.norlavan.lagubalioffline.PlaylistManager.extra.FILENAME", "Audio437830_playlist.json");
        // The playlist goes into the manager's shared slot before the SAVE intent is sent.
        Audio437830_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Checks if the device has phone capabilities.
     *
     * @return <code>true</code> if the TelephonyManager is unavailable or the phone type is not
     * {@link TelephonyManager#PHONE_TYPE_NONE}
     */
    private boolean hasCellularPhone() {

        // Get the telephony manager
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as a phone, so only a reported PHONE_TYPE_NONE hides
        // the ringtone options.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

    }

    /**
     * Returns the SharedPreferences shared by the audio activities.
     *
     * @return The SharedPreferences object
     */
    private SharedPreferences getPrefs() {
        // These named preferences hold the shuffle and repeat modes; the list position uses the
        // activity's own getPreferences file.
        return getSharedPreferences("id.norlavan.lagubalioffline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Displays a dialog with the message; both buttons and cancelling go to the listeners.
     *
     * @param message  The message to be displayed in the dialog
     * @param listener The listener for the buttons
     * @param cancel   The listener for cancelling
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancel) {
        // Both buttons share one listener, which tells them apart by its which argument;
        // cancelling goes to the separate listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancel)
                .create().show();
    }

    /**
     * Receiver for broadcasts from the AudioCacheService; the broadcasts are ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context receiver, Intent intent) {
        }
    }

    /**
     * Handles state changes, position changes, now playing texts and errors from the
     * AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Ignore the broadcast if this playlist is not being played
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("id.norlavan.lagubalioffline.broadcast.STATE_CHANGED".equals(action)) {

                // The extra must hold a PlaybackState name; Enum.valueOf throws for a null or
                // unknown name.
                final String state = intent.getStringExtra("id.norlavan.lagubalioffline.extra.STATE");
                intent.getIntExtra("id.norlavan.lagubalioffline.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the service's title and the pause button and resets the time
                    // to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Stopped resets the bar and shows the play button; a status other than
                    // no_track is cleared.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Clear the status unless it shows "no track"
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing refreshes the whole playback UI, which also restarts the progress
                    // updates.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused blinks the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // Every state change redraws the list and starts a cache sync, so the row states
                // follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                syncCacheStates();

            } else if ("id.norlavan.lagubalioffline.broadcast.POSITION_CHANGED".equals(action)) {

                // Update the seekBar
                if (seekBar != null) {
                    // The position extra defaults to 0 when missing.
                    int position = intent.getIntExtra("id.norlavan.lagubalioffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }

            } else if ("id.norlavan.lagubalioffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // Update the now-playing text
                String text = intent.getStringExtra("id.norlavan.lagubalioffline.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track; while the service is stopped, a text
                // arriving over a status other than no_track is replaced by an empty string.
                if (text != null &&
                        text.length() != 0) {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);

            } else if ("id.norlavan.lagubalioffline.broadcast.TRACK_CHANGED".equals(action)) {

                // Nothing to do

            } else if ("id.norlavan.lagubalioffline.broadcast.ERROR".equals(action)) {

                // Display error
                String text = intent.getStringExtra("id.norlavan.lagubalioffline.extra.ERROR_MESSAGE");
                // An error message replaces the title; a missing message leaves it unchanged.
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Handles playlist status updates from the PlaylistManager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context receiver, Intent intent) {

            String action = intent.getAction();

            // Loaded: whether the service may receive the new playlist is decided before the field
            // is replaced, by comparing the service's playlist with the old one; a service with no
            // playlist always qualifies. The manager's playlist then gets the saved modes, is
            // synced into the service, shown, checked against the cache and saved again.
            if ("id.norlavan.lagubalioffline.Audio437830.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Replace the service's playlist only if it has none or the same one
                boolean replaceInService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Restore runtime settings (shuffle mode and repeat mode)
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // The manager's shared slot holds the loaded playlist; a null slot leaves
                // everything as it was.
                Playlist currentPlaylist = Audio437830_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Create the track list
                    refreshTrackList();
                    syncCacheStates();

                    // Update UI elements
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // Save the loaded playlist
                    savePlaylist();

                    // Set the audio service playlist
                    if (replaceInService) {
                        // Handed over only when decided above.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Update the UI
                    refreshPlaybackUi();
                    // Blinking resumes when the service holds this playlist paused.
                    if (audioService != null &&
                            isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("id.norlavan.lagubalioffline.Audio437830.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // A missing or too old saved file leads to a rebuild from resources.
                expandPlaylist();

            } else if ("id.norlavan.lagubalioffline.Audio437830.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Replace the service's playlist only if it has none or the same one
                boolean replaceInService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Restore runtime settings (shuffle mode and repeat mode)
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // Expanded: the same adoption as for a loaded playlist, without sending another
                // save, since expandPlaylist asked the manager to save after expanding.
                Playlist currentPlaylist = Audio437830_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Create the track list
                    refreshTrackList();
                    syncCacheStates();

                    // Update UI elements
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // Set the audio service playlist
                    if (replaceInService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Hide the refresh progress
                stopRefreshAnimation();

            } else if (!"id.norlavan.lagubalioffline.Audio437830.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "id.norlavan.lagubalioffline.Audio437830.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The status extra names a PlaylistStatus; only an expanding error stops the
                // refresh progress, and load or save errors change nothing.
                String statusName = intent.getStringExtra("id.norlavan.lagubalioffline.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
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

    /**
     * Connection to the AudioService
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            // Get the service from the binder
            LocalBinder binder = (LocalBinder) service;
            // The binder exposes the service through serviceRef.
            audioService = (AudioService) binder.serviceRef.get();

            serviceBound = true;
            refreshPlaybackUi();

            // Blink the current time while paused
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null &&
                    audioService != null) {
                // A non-empty service playlist that isSamePlaylist accepts replaces the activity's
                // instance, so both share index and state; an empty or missing one is replaced by
                // the activity's playlist; a different non-empty one is left alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // Update the list
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A requested track plays without the state checks that refreshTrackList applies.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // The default start does not interrupt a track the service is playing, or
                    // holds paused for this list.
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            || audioService.isPaused() && !isPlayingThisPlaylist()) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            // Update the indicators from the saved modes
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference.
            serviceBound = false;
        }
    };

    /**
     * Connection to the AudioCacheService
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            // Get the service from the binder
            LocalBinder binder = (LocalBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // The two cache file names are passed to switchCacheFile and mergeCacheFile before the
            // first sync.
            cacheService.switchCacheFile("audio_cache.dat");
            cacheService.mergeCacheFile("Audio437830_cache.dat");

            // The first sync after connecting brings the rows in line with the cache.
            syncCacheStates();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing the holder makes onStop skip the unbind and lets the next onStart bind
            // again.
            cacheBound = false;
            serviceConnectionHolder = null;
        }
    };

    /**
     * Brings the tracks' cache states in line; run when the cache service connects, the playlist
     * arrives and the player's state changes.
     */
    private void syncCacheStates() {
        // Each call starts a new task; the field keeps only the newest, so an older one keeps
        // running until it finishes.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.execute();
    }

    /**
     * Synchronizes the cache states of the playlist's tracks with the cache service and the
     * audio service, and refreshes the list when something changed.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs on a worker thread and reports whether any cache state changed; with no
            // playlist or no cache service nothing is checked.
            boolean changed = false;
            if (playlist != null &&
                    cacheService != null) {
                // Connectivity is read once per run and applies to every track.
                boolean connected = NetworkUtils.isConnected();
                boolean wifi = NetworkUtils.isWifi();
                if (audioService != null) {
                    AudioItem currentItem;
                    AudioItem track;
                    String uriSpec;
                    CacheItem.Status status;
                    CacheItem item;
                    // When the service holds another playlist the current item is
                    // AudioItem.empty() and isCurrentPlaylist is false, so no track gets a
                    // playback status.
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isSameTrack;
                    currentItem = isCurrentPlaylist
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();
                    // isCancelled is checked on every iteration, so onStop's cancel ends the loop
                    // early.
                    for (int i = 0, n = playlist.size(); i < n && !isCancelled(); i++) {
                        track = playlist.getItem(i);
                        if (track != null) {
                            uriSpec = track.url;
                            isSameTrack = track.isSameAs(currentItem);

                            // Check if the audio file is in the cache
                            boolean inCache = cacheService.hasItem(uriSpec);
                            if (inCache) {
                                item = cacheService.getItem(uriSpec);

                                // A downloaded item stays marked as downloaded only while connected
                                // with its file present.
                                if (item.downloaded) {
                                    // A downloaded mark stays only while connected with the file
                                    // present. Example: an item marked downloaded while offline
                                    // loses the mark; a DOWNLOADED status without the mark either
                                    // gains it (online with file) or falls back to NONE.
                                    if (!(connected && isCachedFileValid(item.filePath))) {
                                        cacheService.setDownloaded(uriSpec, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.Status.DOWNLOADED) {
                                    if (connected && isCachedFileValid(item.filePath)) {
                                        cacheService.setDownloaded(uriSpec, true);
                                    } else {
                                        cacheService.setStatus(uriSpec, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }

                                // Queue queued items again, stop items that are no longer played
                                status = item.state;
                                // Items that were queued are queued again only on Wi-Fi, and
                                // only if they can be downloaded and are not live.
                                if (wifi &&
                                        status == CacheItem.Status.QUEUED) {
                                    // Queued downloads are started again through the cache
                                    // service.
                                    if (track.isRemote() &&
                                            !track.source.isLive()) {
                                        cacheService.download(track.url);
                                    }
                                } else if (status == CacheItem.Status.PLAYING
                                        || status == CacheItem.Status.STREAMING) {
                                    // A playing or streaming mark stays only on the track the
                                    // service plays from this playlist; other tracks become
                                    // STOPPED.
                                    if (!isCurrentPlaylist || !isSameTrack) {
                                        cacheService.setStatus(uriSpec, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Set the status of the current track
                            if (isCurrentPlaylist &&
                                    isSameTrack) {
                                // The current track's status comes from the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused, and no change in any
                                // other state.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        status = CacheItem.Status.STREAMING;
                                    } else {
                                        status = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    status = CacheItem.Status.PAUSED;
                                }
                                cacheService.setStatus(uriSpec, status);
                                changed = true;
                            }
                        }
                    }
                } else {
                    AudioItem track;
                    String uriSpec;
                    CacheItem item;
                    // Without the audio service only the downloaded checks run, with the same
                    // rules; continue skips items that already agree.
                    for (int i = 0, n = playlist.size(); i < n && !isCancelled(); i++) {
                        track = playlist.getItem(i);
                        if (track != null) {
                            uriSpec = track.url;
                            boolean inCache = cacheService.hasItem(uriSpec);
                            if (inCache) {
                                item = cacheService.getItem(uriSpec);

                                if (item.downloaded) {
                                    if (connected && isCachedFileValid(item.filePath)) {
                                        continue;
                                    }
                                    cacheService.setDownloaded(uriSpec, false);
                                } else {
                                    if (item.state != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (connected && isCachedFileValid(item.filePath)) {
                                        cacheService.setDownloaded(uriSpec, true);
                                    } else {
                                        cacheService.setStatus(uriSpec, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The flag is boxed for onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Refreshes the list if a cache state has changed.
         *
         * @param result <code>true</code> if a cache state has changed
         */
        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; the list is redrawn only for an uncancelled run that
            // changed something.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
