/*
 * Shows one podcast's episode list and drives playback, download caching, sharing, setting tracks
 * as device sounds, and per-track info dialogs for it. The episode list is either built straight
 * from resource arrays or comes from a playlist manager service, which loads a saved JSON playlist
 * or expands the feed and reports back through broadcasts. onStart binds the audio service and the
 * audio cache service and registers four broadcast receivers. onStop may save the playlist, then
 * cancels the cache status task, unbinds both services and unregisters every receiver. The
 * playlist field is shared by the list adapter, the audio service and the playlist manager's
 * static slot, and it is swapped for the service's own instance when both describe the same
 * playlist. Most actions are sent to the services as intents, so their results arrive later as
 * broadcasts that redraw the list.
 */
package com.garvalix.anak12345;

import android.Manifest;
import android.app.Dialog;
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
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Podcast30644 extends AndromoActivity implements View.OnClickListener,
        EpisodeListAdapter.OnEpisodeClickListener,
        EpisodeListAdapter.OnContextMenuCreateListener, PlaylistAdapterBase.OnPlaylistItemListener
        , PlaylistAdapterBase.OnPlaylistChangeListener
{
    /**
     * When true, the context menu offers download entries for remote tracks that are not cached;
     * onContextMenuCreate tests it before adding them.
     */
    private final static boolean showDownloadOptions = true;
    /**
     * Static, so every instance shares one checker; isParentReachable passes it this activity and
     * the "material" argument.
     */
    private final static ParentChecker parentChecker = new ParentChecker();

    // context menu groups
    private static final int MENU_GROUP_ITEM_RINGTONE = 1;
    private static final int MENU_GROUP_ITEM_NOTIFICATION = 2;
    private static final int MENU_GROUP_ITEM_ALARM = 3;
    private static final int MENU_GROUP_ITEM_SHARE = 4;
    private static final int MENU_GROUP_ITEM_TRACK_INFO = 6;
    /**
     * Together with the ids above, the group ids 11 to 19 name the row actions.
     * onContextItemSelected switches on the group and takes the row from the item id, so each
     * group value must differ from every other one in this list.
     */
    private static final int MENU_GROUP_ITEM_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_ITEM_DOWNLOAD = 12;
    private static final int MENU_GROUP_ITEM_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_ITEM_STREAM = 14;
    private static final int MENU_GROUP_ITEM_PLAY = 15;
    private static final int MENU_GROUP_ITEM_PAUSE = 16;
    private static final int MENU_GROUP_ITEM_STOP = 17;
    private static final int MENU_GROUP_ITEM_REWIND = 18;
    private static final int MENU_GROUP_ITEM_DELETE = 19;

    // dialogs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * The progress dialog whose preparation in onPrepareDialog starts the info fetch;
     * DIALOG_TRACK_INFO then shows what was fetched.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // permission request codes
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    /**
     * These codes are stored in pendingPermissionType, used as the request code of the storage
     * permission prompt, and mapped back to a sound type in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;

    // ringtone types passed to SetRingtoneService
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    /**
     * The sound types sent to SetRingtoneService do not all equal the request codes: alarm is 4
     * here but 3 above. requestStorageForRingtone and onRequestPermissionsResult therefore
     * translate each code explicitly rather than passing it on.
     */
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it and resumes
     * the pending sound request when the grant is there.
     */
    private static final int ACTIVITY_REQUEST_WRITE_SETTINGS = 50;

    protected android.support.v7.widget.RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The one status pass that may be running; startCacheStatusTask cancels and replaces it, and
     * onStop cancels it before the services it reads are unbound.
     */
    private CacheStatusTask cacheTask;
    /**
     * Non-null only while the options menu keeps its refresh item. When it is null,
     * showRefreshProgress cannot expand anything and records the request in startProgressWhenReady
     * instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * The episodes the list shows. It is replaced by the manager's loaded or expanded copy and by
     * the audio service's own instance when the two match, so holding a reference to an older
     * instance is not safe across these events.
     */
    private Playlist playlist;
    /**
     * Starts at -1 so onCreate fills it from the activity registry only once; the share paths use
     * it to look up the activity title when no other text is available.
     */
    int themeId = -1;

    /**
     * The sound request that has to survive the permission prompt and the settings screen: a
     * request code and a playlist row, -1 meaning none. Every outcome resets both together.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Looked up lazily by setStatusText and cleared by playTrack and onStop, so the next lookup
     * finds the view again.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;

    /**
     * Read from the podcast preferences on every onStart, so a change made on the preferences
     * screen applies on return.
     */
    private PlayMode playerMode = PlayMode.STREAM;

    /**
     * One toast shared by setRepeatMode; reusing it replaces the text of a toast still on screen
     * instead of queuing another.
     */
    private Toast toast = null;

    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * Track info state that onSaveInstanceState writes and onCreate reads back, so an open info
     * dialog or a fetch in progress survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched. It must be set before the progress dialog is shown,
     * because onPrepareDialog reads it to start the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * Text of the info dialog, filled by applyTrackInfo and written into the view by
     * onPrepareDialog; a null or empty value hides that section's heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog, captured when state is saved and applied again in
     * a posted step after the view has been laid out.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * The fetch in progress; the progress dialog's cancel listener cancels it, as does onDestroy.
     */
    AsyncTask trackInfoTask;
    /**
     * Uri of the last live stream whose fetch returned no result. isHtmlChanged compares against
     * it so that stream is not fetched again. It is volatile, so a write made on another thread is
     * seen by the main thread.
     */
    volatile String lastTrackHtml;

    /**
     * Last toolbar swatch color received; a swatch of -1 leaves the previous value.
     */
    private int toolbarColor;

    /**
     * Taken from the binders in audioConnection and cacheConnection; both stay null until their
     * service connects.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheIndex audioCache;
    /**
     * Bound means the connection has arrived; requested means bindService has been called.
     * bindAudioService does nothing while either flag is set, and onStop unbinds when either is
     * set, so each start binds the service once.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    /**
     * The same pair of flags for the cache service, checked in onStart and cleared in onStop.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;

    /**
     * The cache index file this screen switches the cache service to. LOADED broadcasts are acted
     * on only when they name this file.
     */
    private final static String CACHE_FILENAME = "Podcast30644_cache.dat";

    /**
     * Created in onStart only when null, and unregistered and reset to null in onStop, so each
     * receiver is registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * True when the resource track types call for expansion by the playlist manager. It is saved
     * across recreation and decides whether onStop saves the playlist and whether onRestart
     * reloads it.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh creation. Whichever of refreshAdapter and the audio connection first
     * sees both a playlist and a bound service may auto-play track 0, then clears it, so auto-play
     * is tried once.
     */
    private boolean firstStart;
    /**
     * Each flag gates its own action in onContextItemSelected; a disabled action is skipped but
     * still reported as handled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Records a spinner request made while the refresh menu item did not exist yet;
     * onCreateOptionsMenu shows the spinner once it finds the item.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps its refresh item; it is true when the playlist is
     * expandable.
     */
    private boolean refreshPending;
    /**
     * Toggled by blinkTask on each run to alternate the time view between visible and invisible.
     */
    private boolean blinkState = false;

    /**
     * Last error text shown in the track title view; it is saved and restored so the message
     * reappears after recreation.
     */
    private String statusText;

    /**
     * Bound to the looper of the thread that constructs the activity; fetch callbacks post their
     * dialog work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded at the end of onCreate, or -1 when no display was returned.
     */
    private int lastRotation = -1;

    /**
     * Registered in onStart for the ringtone service's set and error actions, and unregistered in
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garvalix.anak12345.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.garvalix.anak12345.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED both adopt the manager's current
     * playlist, set repeat to OFF and the current shuffle mode, sync it with the audio service,
     * rebind the adapter and rebuild the menu. NOT_LOADED falls back to expanding the feed, and an
     * expansion error hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean play;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;

            if ("com.garvalix.anak12345.Podcast30644.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. The service takes the new
                // playlist only when it holds none or holds one matching the old playlist, so a
                // service that is playing some other playlist keeps it.
                play = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getShuffleMode();

                // The result is read from the manager's static slot rather than from the intent; a
                // null there leaves the current list in place.
                Playlist loaded = Podcast30644_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    // A loaded playlist is sent back to the manager for saving here, while the
                    // expanded branch below skips this because expandPlaylist already asks for a
                    // save after expanding.
                    savePlaylist();
                    if (play) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.garvalix.anak12345.Podcast30644.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist came back, so the feed is expanded anew; expandPlaylist also
                // shows the refresh spinner until EXPANDED or an error arrives.
                expandPlaylist();
            } else if ("com.garvalix.anak12345.Podcast30644.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                play = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getShuffleMode();

                Playlist expanded = Podcast30644_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    if (play) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }

                // Hides the spinner that expandPlaylist showed, whether or not the manager's slot
                // held a playlist.
                hideRefreshProgress();
            } else if ("com.garvalix.anak12345.Podcast30644.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.garvalix.anak12345.Podcast30644.PlaylistManager.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("com.garvalix.anak12345.PlaylistManager.extra.STATUS");
                if (s != null) {
                    // valueOf throws IllegalArgumentException for a status name that the enum does
                    // not declare.
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts. A status change, or a LOADED index for this screen's
     * file, redraws the list. A finished or already cached download carrying the autoplay extra
     * starts that track. A deleted file from this playlist produces a toast, and a non-empty error
     * message is toasted.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garvalix.anak12345.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.garvalix.anak12345.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.garvalix.anak12345.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                // When a download is complete, see if auto-play is needed

                String fromUri = intent.getStringExtra("com.garvalix.anak12345.extra.FROM_URI");
                // The uri is mapped back to a row only when this playlist contains it, so a
                // download requested elsewhere does not start playback here.
                if (fromUri != null && fromUri.length() > 0) {
                    int index = -1;
                    if (playlist != null) {
                        index = playlist.indexOfUri(fromUri);
                    }
                    if (index != -1) {
                        // Only downloads started with autoplay, as the download-and-play menu
                        // entry requests, start playback; a plain download merely finishes.
                        boolean autoplay = intent.getBooleanExtra("com.garvalix.anak12345.extra.AUTOPLAY", false);
                        if (autoplay) {
                            if (audioService != null) {
                                // The service gets this playlist first so the TRACK_INDEX in the
                                // play intent refers to this list's rows. When the service is not
                                // bound yet, the intent still starts it, and bindAudioService
                                // connects afterwards.
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setUseCache(true);
                            }

                            Intent fileIntent = new Intent("com.garvalix.anak12345.audio.action.PLAY", null, Podcast30644.this, AudioService.class);
                            fileIntent.putExtra("com.garvalix.anak12345.extra.TRACK_INDEX", index);
                            fileIntent.putExtra("com.garvalix.anak12345.extra.PLAYER_TYPE", 2);
                            startService(fileIntent);

                            bindAudioService();
                        }
                    }
                }
            } else if ("com.garvalix.anak12345.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.anak12345.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast30644.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.garvalix.anak12345.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.garvalix.anak12345.extra.FILENAME");
                // Only the index file this screen switched to counts. The status pass then checks
                // its entries against the disk before the list is redrawn.
                if (filename != null && filename.equals(CACHE_FILENAME)) {
                    startCacheStatusTask();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.garvalix.anak12345.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("com.garvalix.anak12345.AudioCache.broadcast.ERROR".equals(action)) {
                // Errors from the cache service are toasted only when the message is non-empty.
                String msg = intent.getStringExtra("com.garvalix.anak12345.extra.ERROR_MESSAGE");

                if (msg != null && msg.length() > 0) {
                    Toast.makeText(Podcast30644.this, msg, Toast.LENGTH_LONG).show();
                }
            }

        }
    }

    /**
     * Ignores every playback broadcast unless the service holds a playlist matching this one, so
     * playback started from another screen does not touch this list. State changes redraw the
     * list, position changes move the seek bar and time text, and error messages go to the track
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playlistActive = isPlaylistActive();
            if (playlistActive) {
                if ("com.garvalix.anak12345.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.garvalix.anak12345.extra.STATE");
                    int playerType = intent.getIntExtra("com.garvalix.anak12345.extra.PLAYER_TYPE", 0);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.garvalix.anak12345.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra gives 0, which resets the bar and shows the
                        // formatted zero time.
                        int position = intent.getIntExtra("com.garvalix.anak12345.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(FormatUtils.formatTime(position));
                    }
                } else if ("com.garvalix.anak12345.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else if ("com.garvalix.anak12345.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.garvalix.anak12345.broadcast.ERROR".equals(action)) {
                    String msg = intent.getStringExtra("com.garvalix.anak12345.extra.ERROR_MESSAGE");

                    // The message is also stored in statusText, so it is saved with the instance
                    // state and shown again after recreation.
                    if (msg != null) {
                        setStatusText(msg);
                    }
                }
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this,"material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast30644_activity_title);
    }

    /**
     * The audio_main layout must contain the music_controls stub, the recycler and
     * contentAdLayout, because onCreate looks them up right after the base class's onCreate
     * returns.
     */
    @Override
    protected void setContentView() {setContentView(R.layout.audio_main);}

    /**
     * Inflates the music controls, sets up the list and restores saved state, then obtains the
     * playlist in one of three ways: building it straight from resource arrays when it is not
     * expandable, asking the manager to load the saved file when it is, or waiting for the
     * manager's broadcast when a load or expansion is already running. The services are bound
     * later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast30644_activity_title);

        // The music controls are inflated from the stub; onClick handles their buttons.
        android.view.ViewStub controls = (android.view.ViewStub) findViewById(R.id.music_controls);
        controls.setLayoutResource(R.layout.music_controls);
        controls.inflate();
        // Every id in this array must exist in the inflated controls; otherwise findViewById
        // returns null and setOnClickListener throws.
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            findViewById(id).setOnClickListener(this);
        }

        recyclerView = (android.support.v7.widget.RecyclerView) findViewById(R.id.recycler);
        // A fixed size tells the recycler that adapter changes do not alter its own size, so item
        // updates do not force a relayout of the whole view.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new android.support.v7.widget.LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled only once, because the field starts at -1 and is not reset.
        if (this.themeId == -1) {
            this.themeId = ActivityRegistry.getActivityIndex(this);
        }

        // Restore all the user interface values
        boolean restoreTrackInfo = false;
        // The keys read here must match the ones onSaveInstanceState writes; a missing string key
        // yields null and a missing boolean yields false.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastTrackHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A fetch in progress or an open info dialog both count. Either one later makes the
            // load request pass 0 instead of 86400000 as the age limit.
            restoreTrackInfo = (pendingTrackItem != null) || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh creation may auto-play; a restored instance keeps firstStart false.
        firstStart = (savedInstanceState == null);

        // set up playlist options
        boolean expanding = Podcast30644_PlaylistManager.isLoadingOrExpanding(this);
        if (!expanding) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast30644_track_types, R.array.Podcast30644_track_files);
            if (playlistExpandable) {
                refreshPending = true;
                // 86400000 ms is 24 hours, the maximum age passed for the saved file on a plain
                // start; with the info dialog open or a fetch pending, 0 is sent instead.
                loadPlaylist(!showingTrackInfo && !restoreTrackInfo ? 86400000L : 0L);
            } else {
                // no expandable playlist: build it straight from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id and modes as in expandPlaylist, so both ways of building give
                // playlists with the same settings.
                expander.playlistId = "Podcast30644/podcast_playlist_651337_647135_30644";
                Playlist.PlaylistExpander configured = expander.fromResources(this, R.array.Podcast30644_track_files,
                        R.array.Podcast30644_track_titles,
                        R.array.Podcast30644_track_descriptions,
                        R.array.Podcast30644_track_types);
                configured.advanceMode = Playlist.AdvanceMode.MANUAL;
                configured.shuffleMode = getShuffleMode();
                configured.repeatMode = Playlist.RepeatMode.OFF;
                configured.className = Podcast30644_Episode.class.getName();
                playlist = configured.build();
                refreshAdapter();
            }
        } else {
            // A fresh start during a running load recomputes expandability; a restored instance
            // keeps the flag it saved.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast30644_track_types, R.array.Podcast30644_track_files);
                refreshPending = playlistExpandable;
            }

            // The spinner is shown only while the manager is expanding, not while it is only
            // loading.
            if (Podcast30644_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
    }

    // AndromoActivity overrides
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
        // A swatch of -1 keeps the toolbar color received earlier.
        if (swatchColor != -1)
            toolbarColor = swatchColor;
    }


    /**
     * Returns "podcast_event": the lower-cased type name followed by "_event".
     */
    private static String analyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Reads the play mode, binds both services and registers the four receivers. Each step is
     * guarded by a flag or a null test, so a second onStart without an onStop in between adds no
     * second binding or registration.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.playerMode = PodcastPreferences.getPlayMode(this);

        // bindAudioService does nothing while a bind is pending or done, so this call binds only
        // once per start.
        bindAudioService();

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            // cacheConnection fills audioCacheService when the service connects; until then the
            // adapter and the context menu run without a cache index.
            bindService(new Intent("com.garvalix.anak12345.AudioCache.action.START", null, Podcast30644.this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and resets the field, which allows registration again on the next start.
        if (audioCacheReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.garvalix.anak12345.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.garvalix.anak12345.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.garvalix.anak12345.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.garvalix.anak12345.AudioCache.broadcast.DELETED");
            filter.addAction("com.garvalix.anak12345.AudioCache.broadcast.LOADED");
            filter.addAction("com.garvalix.anak12345.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.garvalix.anak12345.AudioCache.broadcast.ERROR");

            // An intent with no categories passes the category test anyway; adding the default
            // category also lets broadcasts that carry it match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
                AudioCacheService.registerAppReceiver(this, audioCacheReceiver, filter);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvalix.anak12345.broadcast.STATE_CHANGED");
            filter.addAction("com.garvalix.anak12345.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garvalix.anak12345.broadcast.POSITION_CHANGED");
            filter.addAction("com.garvalix.anak12345.broadcast.TRACK_CHANGED");
            filter.addAction("com.garvalix.anak12345.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                AudioCacheService.registerAppReceiver(this, audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvalix.anak12345.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garvalix.anak12345.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                AudioCacheService.registerAppReceiver(this, ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.garvalix.anak12345.Podcast30644.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garvalix.anak12345.Podcast30644.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garvalix.anak12345.Podcast30644.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garvalix.anak12345.Podcast30644.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garvalix.anak12345.Podcast30644.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                AudioCacheService.registerAppReceiver(this, playlistReceiver, filter);
        }
    }


    /**
     * On return from the background only expandable playlists are refreshed. The manager's stored
     * status decides: a playlist last expanded is expanded again, and a saved one is reloaded with
     * the 24-hour age limit; any other status sends nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.resetInterstitial();

            PlaylistStatus status = Podcast30644_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the scroll row and the player state every time the screen leaves the foreground, then
     * clears retainingConfig.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePreferences();
        retainingConfig = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Tears down in order: an optional save, then the status pass, the audio binding, the
     * adapter's cache index, the cache binding, the four receivers and the cached views. The
     * status pass is cancelled before the services it reads are unbound.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // A save is sent only for expandable playlists, and only when the manager is not already
        // saving or expanding.
        boolean saveNeeded = (playlistExpandable && !Podcast30644_PlaylistManager.isSavingOrExpanding(this));
        if (saveNeeded)
            savePlaylist();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding while only a request is pending also withdraws that request; both flags are
        // cleared so the next onStart binds again.
        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        // The adapter drops its cache index before the cache service is unbound, so it does not
        // keep reading from a service that is going away.
        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        if (adapter != null)
            adapter.setCacheIndex(null);

        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

        if (audioCacheReceiver != null) {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped and the spinner is collapsed; the views are looked up again
        // when needed after the next start.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    /**
     * Cancels a running info fetch and drops the pending item so no new fetch is started for it;
     * the service reference is released as well.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads. The scroll offset is taken from the live dialog view only
     * while the info dialog is showing; otherwise the key is absent and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Written only when present; onCreate's getParcelable then returns null for the missing
        // key, which means no fetch is pending.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastTrackHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshPending);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Puts a playlist built from this screen's id and modes into the manager's static slot, then
     * starts expansion from the resource arrays with a request to save the result to the JSON
     * file. The manager answers with PLAYLIST_EXPANDED or ERROR, which PlaylistManagerReceiver
     * handles, and the refresh spinner stays up until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.garvalix.anak12345.Podcast30644.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast30644_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Podcast30644/podcast_playlist_651337_647135_30644";
        expander.advanceMode = Playlist.AdvanceMode.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = Podcast30644_Episode.class.getName();
        // The slot is filled before the service is started, so it already holds this playlist when
        // the manager handles EXPAND.
        Podcast30644_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.garvalix.anak12345.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast30644_track_files);
        intent.putExtra("com.garvalix.anak12345.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast30644_track_titles);
        intent.putExtra("com.garvalix.anak12345.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast30644_track_descriptions);
        intent.putExtra("com.garvalix.anak12345.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast30644_track_types);
        intent.putExtra("com.garvalix.anak12345.PlaylistManager.extra.FILENAME", "Podcast30644_playlist.json");

        intent.putExtra("com.garvalix.anak12345.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the list adapter on first use; otherwise it hands the existing adapter the current
     * playlist and, when bound, the cache service. It then scrolls to the saved row and, on a
     * fresh start with a bound service, may auto-play track 0.
     */
    private void refreshAdapter() {
        int index;

        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // The cache service may still be null here; cacheConnection passes it to the
                // adapter once it connects.
                EpisodeListAdapter adapter = new EpisodeListAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast30644);
                recyclerView.setAdapter(adapter);

            } else {
                EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null)
                        adapter.setCacheIndex(audioCacheService);
                }
            }

            SharedPreferences prefs;
            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // listIndex is written by savePreferences; with no saved value the list scrolls to
                // row 0.
                index = prefs.getInt("listIndex", 0);

                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(index);
                }
            }

            if (this.firstStart && playlist != null && this.audioService != null) {
                // A stopped service always triggers the first track, and a paused one only when it
                // holds some other playlist.
                if (this.audioService.mayStartPlaylist(playlist)) {
                    // play the first track
                    playTrack(0);
                }
                // Cleared whether or not playback started, so auto-play is tried once per
                // creation.
                firstStart = false;
            }
        }
    }


    /**
     * Opens the episode screen for the tapped row; a negative position is ignored. The playlist is
     * passed through the manager's static slot and only the index travels as an extra. The launch
     * goes through the ad loader, which is given a factory for the intent.
     */
    @Override
    public final void onEpisodeClick(final int pos) {
        if (pos >= 0) {
            // launch the details screen
            Intent intent = new Intent(this, Podcast30644_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX",pos);

            Podcast30644_PlaylistManager.setCurrentPlaylist(this.playlist);

            AdLoader.showInterstitial(this, new LaunchIntentFactory(this, intent));
        }
    }

    /**
     * Marks the row as current, then, when the adapter has an item there and the service is bound,
     * gives the service this playlist and sends a play intent with the row and any remembered
     * position. Without a bound service or an item, only the current index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(this.playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, Podcast30644.this, audioService.getClass());
            intent.putExtra("com.garvalix.anak12345.extra.TRACK_INDEX", index);

            // resume from the position the cache service remembers
            if (audioCacheService != null) {
                // A stored value of 0 or more is sent as SEEK_TO, for example 42000 gives SEEK_TO
                // 42000; a negative value sends no SEEK_TO extra.
                int startPoint = audioCacheService.getIndex(item.uri);
                if (startPoint >= 0) {
                    intent.putExtra("com.garvalix.anak12345.extra.SEEK_TO", startPoint);
                }
            }
            startService(intent);

            this.trackTitleView = null;

            // The play intent is also used as the bind intent when the service is not bound yet,
            // and audioBindRequested is set so onStop unbinds it.
            if (!audioBound) {
                audioBindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }


    /**
     * Brings the given playlist in line with what the service is playing before handing it to the
     * service. If the service holds a different instance that does not match, nothing changes and
     * the service keeps its own. If it matches, the service's current row is carried over and the
     * playback state is copied.
     */
    private void syncPlaylistWithService(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.checkInstances();

                if (!servicePlaylist.equals(this.playlist)) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service's index 3 is kept only if row 3 of its playlist is the
                    // item it reports as current. Otherwise the current item is searched for in
                    // the new playlist, first as an item and then by uri, giving -1 when it is
                    // absent.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the playlist's current row as it was.
                    if (playlist.isValidIndex(index))
                        playlist.setCurrentIndex(index);
                }

                playlist.playbackState = audioService.getPlaybackState();
            }

            // Reached whenever the service is bound and the playlist is non-null, except in the
            // non-matching case that returned above.
            audioService.setPlaylist(playlist);

            audioService.playerType = 2;
        }
    }

    /**
     * Applies a repeat mode to the bound service and to the playlist, and stores its name under
     * REPEAT_MODE in the preferences file named after SoundBoardActivity. When a message is given,
     * it is shown in the reused toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Save repeat mode preference
        SharedPreferences p =
                getSharedPreferences("com.garvalix.anak12345.SoundBoardActivity", MODE_PRIVATE);

        if (p != null) {
            SharedPreferences.Editor ed = p.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                // commit writes the preference synchronously before returning.
                ed.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            if (msg != null && msg.length() > 0) {
                if (toast == null) {
                    toast = Toast
                            .makeText(Podcast30644.this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }

    /**
     * Supplies the shuffle mode copied into every playlist built or loaded here and tested by the
     * shuffle button; the value it returns is SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible and the layout manager
     * gives -1, together with the playlist's playback state name and current row, in this
     * activity's private preferences. refreshAdapter reads listIndex back to restore the scroll
     * position.
     */
    private void savePreferences()
    {
        if (this.layoutManager != null) {
            int selection = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (selection == -1)
                selection = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", selection);

                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    // Menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is either forced into the toolbar with its icon or removed. The refresh
        // item is kept only while refreshPending; its reference is stored so showRefreshProgress
        // can expand it, and a spinner requested earlier is shown at once.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if(showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady)
                showRefreshProgress();
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * The jump-to-current item is visible only when this playlist matches the service's and has a
     * current row. The menu is rebuilt through supportInvalidateOptionsMenu when the service
     * connects or a new playlist arrives.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            if (playlist != null && audioService != null) {
                boolean same = playlist.matches(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();

                item.setVisible(same && index != -1);
            } else {
                item.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. Items that this method does not handle, including repeat choices
     * made without a playlist and both shuffle choices, go on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId())
        {
            // Uses the same rule as onPrepareOptionsMenu: a matching playlist with a current row
            // opens the episode screen, and anything else shows the no-current-track toast.
            case R.id.goto_current_track: {
                if (playlist != null && audioService != null) {
                    boolean same = playlist.matches(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();

                    if (same && index != -1) {
                        // launch the details screen
                        Intent intent = new Intent(this, Podcast30644_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);

                        Podcast30644_PlaylistManager.setCurrentPlaylist(this.playlist);

                        // Started directly, not through the ad loader as a row tap is.
                        this.startActivity(intent);
                    } else {
                        // There is no "current track"
                        Toast.makeText(this,R.string.no_current_track,Toast.LENGTH_LONG).show();
                    }
                } else {
                    // There is no "current track"
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }

            case R.id.preferences:
                this.startActivity(new Intent(this,PodcastPreferences.class));
                handled = true;
                break;

            // Saves the scroll row first, then expands the feed again; the spinner stays up until
            // EXPANDED or an expansion error arrives.
            case R.id.refresh: {
                this.savePreferences();
                expandPlaylist();
                analyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            // Each repeat choice is handled only when a playlist exists; without one it falls
            // through to the base class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share: {
                String msg = "";
                // The share text prefers the service's current title and uri. A title equal to the
                // no_track string is left out, and the activity title is used when nothing else
                // gives text.
                if (audioService != null && audioService.isPrepared()) {
                    // create a "sharable" description of the currently playing track
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track)))
                            msg = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (msg.length() > 0)
                            msg += " ";
                        // Example: now-playing text T gives listening_to filled with T, then a
                        // space and the current item's uri; with no usable title the uri stands
                        // alone.
                        msg += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a prepared service, the playlist's current row is described instead,
                    // through describeItem.
                    msg = describeItem(playlist.getCurrentItem());
                }

                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to,
                            ActivityRegistry.getActivityTitle(this, themeId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT,msg);
                startActivity(intent);

                handled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }

            // Stop goes to the service as an intent; without a bound service nothing is sent, but
            // the item still counts as handled.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True when the service is bound and holds a playlist matching this one. Broadcast handling,
     * the prev and next buttons and the status pass use it to decide whether the service or only
     * the local playlist acts.
     */
    private boolean isPlaylistActive() {
        return (audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Builds a row's context menu from the cache and playback state; each entry uses the row as
     * its item id and an action group id. Remote tracks that are not cached get download, cancel
     * and stream entries; other tracks get play, pause, stop and delete entries. Rewind appears
     * when a live or remembered position exists, and while the cache service is unbound only the
     * header, info and share entries appear.
     */
    @Override
    public final void onContextMenuCreate(final ContextMenu menu, final int row) {
        if (playlist != null && playlist.isValidIndex(row)) {
            AudioItem item = playlist.getItem(row);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_ITEM_TRACK_INFO, row, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.audioCacheService != null) {
                // Items that are remote, not local files and not cached take this branch; every
                // other case takes the else branch below.
                if (item != null && item.isRemote() &&
                        !item.isLocalFile() && !audioCacheService.isCached(item.uri)) {
                    if (showDownloadOptions) {
                        String uri = item.uri;

                        boolean canDownload = false;
                        if (audioCacheService != null) {
                            CacheItem.CacheState cacheState = audioCacheService.getStatus(uri);

                            // Download is offered unless the file is queued, downloading,
                            // downloaded or playing; download-and-play is held back as well while
                            // the file is streaming.
                            if (cacheState == CacheItem.CacheState.QUEUED ||
                                    cacheState == CacheItem.CacheState.DOWNLOADING ||
                                    cacheState == CacheItem.CacheState.DOWNLOADED ||
                                    cacheState == CacheItem.CacheState.PLAYING) {

                                canDownload = false;
                            } else {
                                canDownload = true;
                            }
                        }

                        if (canDownload) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(MENU_GROUP_ITEM_DOWNLOAD_AND_PLAY, row, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(MENU_GROUP_ITEM_DOWNLOAD, row, 0, R.string.audio_context_menu_download);
                        }
                    }

                    String uri = item.uri;
                    // Cancel appears only while the download is active.
                    boolean downloadActive = (audioCacheService != null &&
                            audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING);

                    if (downloadActive) {
                        menu.add(MENU_GROUP_ITEM_CANCEL_DOWNLOAD, row, 0, R.string.audio_context_menu_cancel_download);
                    }

                    uri = item.uri;
                    boolean canStream = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheState cacheState = audioCacheService.getStatus(uri);

                        // Stream is offered unless the item is already streaming, downloading,
                        // downloaded or playing.
                        if (cacheState != CacheItem.CacheState.STREAMING &&
                                cacheState != CacheItem.CacheState.DOWNLOADING &&
                                cacheState != CacheItem.CacheState.DOWNLOADED &&
                                cacheState != CacheItem.CacheState.PLAYING) {

                            canStream = true;
                        } else {
                            canStream = false;
                        }
                    }
                    if (canStream) {
                        menu.add(MENU_GROUP_ITEM_STREAM, row, 0, R.string.audio_context_menu_stream);
                    }

                    // True when this row is the current one of the playlist the service holds; the
                    // playlist itself was checked for null at the top.
                    boolean playingActive = (audioService != null && playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(row));

                    if (playingActive && audioService.isPlaying()) {
                        menu.add(MENU_GROUP_ITEM_PAUSE, row, 0, R.string.audio_context_menu_pause);
                    }
                    // Rewind needs a position above 0: the service's live position when this row
                    // is playing or paused, otherwise the position the cache remembers.
                    if (playingActive && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(MENU_GROUP_ITEM_STOP, row, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(MENU_GROUP_ITEM_REWIND, row, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getIndex(item.uri) > 0) {
                        menu.add(MENU_GROUP_ITEM_REWIND, row, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean playingActive = (audioService != null && playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(row));

                    // This branch reads the state copied onto the playlist by
                    // syncPlaylistWithService, not the service's live state.
                    AudioService.PlaybackState state = playlist.playbackState;
                    // Play is offered unless this very row is playing; pause appears while it is
                    // playing or preparing, and stop appears unless it is stopped.
                    if (!playingActive || state != AudioService.PlaybackState.Playing) {
                        menu.add(MENU_GROUP_ITEM_PLAY, row, 0, R.string.audio_context_menu_play);
                    }
                    if (playingActive) {
                        if (state == AudioService.PlaybackState.Playing ||
                                state == AudioService.PlaybackState.Preparing) {
                            menu.add(MENU_GROUP_ITEM_PAUSE, row, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(MENU_GROUP_ITEM_STOP, row, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(MENU_GROUP_ITEM_REWIND, row, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getIndex(item.uri) > 0) {
                        // the cache service remembers where listening stopped
                        menu.add(MENU_GROUP_ITEM_REWIND, row, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete is offered only for a file the cache holds.
                    if (item != null && audioCacheService.isCached(item.uri)) {
                        menu.add(MENU_GROUP_ITEM_DELETE, row, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_ITEM_SHARE, row, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the row from the item id and the action from the group id. Each known group returns
     * true even when its guard skipped the work; unknown groups and items whose id is -1 go to the
     * base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        boolean handled;

        int row = item.getItemId();
        if (row != -1) {
            int groupId = item.getGroupId();

            switch (groupId) {
                case MENU_GROUP_ITEM_RINGTONE:
                    if (ringtoneEnabled) {
                        // From API 23, setting a device sound first needs the write-settings
                        // grant, asked for through a dialog and the system screen. Otherwise, or
                        // once granted, the storage permission step follows.
                        if (Build.VERSION.SDK_INT >= 23 && !canWriteSettings()) {
                            requestWriteSettingsForRingtone(PERMISSION_REQUEST_RINGTONE, row);
                        } else {
                            requestStorageForRingtone(PERMISSION_REQUEST_RINGTONE, row);
                        }
                    }
                    break;

                case MENU_GROUP_ITEM_NOTIFICATION:
                    if (notificationEnabled) {
                        if (Build.VERSION.SDK_INT >= 23 && !canWriteSettings()) {
                            requestWriteSettingsForRingtone(PERMISSION_REQUEST_NOTIFICATION, row);
                        } else {
                            requestStorageForRingtone(PERMISSION_REQUEST_NOTIFICATION, row);
                        }
                    }
                    break;
                case MENU_GROUP_ITEM_ALARM:
                    if (alarmEnabled) {
                        if (Build.VERSION.SDK_INT >= 23 && !canWriteSettings()) {
                            requestWriteSettingsForRingtone(PERMISSION_REQUEST_ALARM, row);
                        } else {
                            requestStorageForRingtone(PERMISSION_REQUEST_ALARM, row);
                        }
                    }
                    break;

                case MENU_GROUP_ITEM_SHARE:
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(row);
                            if (audioItem != null) {
                                // describeItem gives an empty string only when the item has
                                // neither title nor uri, in which case the activity title is
                                // shared instead.
                                String msg = describeItem(audioItem);
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to,
                                            ActivityRegistry.getActivityTitle(this, themeId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case MENU_GROUP_ITEM_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(row);
                        if (audioItem != null) {
                            audioItem.source.isLiveStream();
                            // Stored before showDialog, because onPrepareDialog for the progress
                            // dialog reads pendingTrackItem to start the fetch.
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                }
                break;

                case MENU_GROUP_ITEM_DELETE: {

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(row);
                        if (audioItem != null) {
                            // A bound cache service deletes the file directly; otherwise a DELETE
                            // intent starts the service, which receives the uri as an extra.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                intent = new Intent("com.garvalix.anak12345.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.garvalix.anak12345.extra.FROM_URI", audioItem.uri);

                                startService(intent);
                            }
                        }
                    }
                }
                break;
                case MENU_GROUP_ITEM_DOWNLOAD_AND_PLAY: {

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(row);
                        // Only remote tracks that are not live streams can be downloaded.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                // The last argument matches the AUTOPLAY extra of the intent path:
                                // true here, false for a plain download. The DOWNLOADED broadcast
                                // handler starts playback when autoplay is set.
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                intent = new Intent("com.garvalix.anak12345.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.garvalix.anak12345.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.garvalix.anak12345.extra.AUTOPLAY", true);

                                startService(intent);
                            }
                            analyticsEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
                case MENU_GROUP_ITEM_CANCEL_DOWNLOAD: {

                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(row);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
                case MENU_GROUP_ITEM_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(row);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                intent = new Intent("com.garvalix.anak12345.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.garvalix.anak12345.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.garvalix.anak12345.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }

                }
                break;
                case MENU_GROUP_ITEM_STREAM: {
                    // Stream and play both go through playTrack, which enables cache use on the
                    // service before sending the play intent.
                    playTrack(row);
                    analyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
                break;
                case MENU_GROUP_ITEM_PLAY: {
                    playTrack(row);

                    analyticsEventName();
                    this.getActivityTitleForAnalytics();

                }
                break;
                case MENU_GROUP_ITEM_PAUSE: {
                    // Pause and stop act only on the row the service is currently playing from
                    // this playlist; other rows are ignored.
                    boolean playingActive = (audioService != null && playlist != null &&
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(row));
                    if (playingActive) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);

                        intent = new Intent(audioService.getPauseAction(), null, Podcast30644.this, audioService.getClass());

                        startService(intent);
                    }
                }
                break;
                case MENU_GROUP_ITEM_STOP: {
                    boolean playingActive = (audioService != null && playlist != null &&
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(row));
                    if (playingActive) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);

                        intent = new Intent(audioService.getStopAction(), null, Podcast30644.this, audioService.getClass());

                        startService(intent);
                    }
                }
                break;

                // Clears a position: a row that is playing seeks to 0 and its remembered position
                // is zeroed, while any other row only has its remembered position zeroed. The list
                // is redrawn when anything was cleared.
                case MENU_GROUP_ITEM_REWIND: {
                    if (audioService != null && playlist != null) {
                        boolean positionCleared;
                        boolean playingActive = (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(row));

                        if (playingActive) {
                            audioService.playerType = 2;
                            audioService.setUseCache(true);

                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setIndex(playlist.getUri(row), 0);
                            positionCleared = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setIndex(playlist.getUri(row), 0);
                            positionCleared = true;
                        } else {
                            positionCleared = false;
                        }

                        if (positionCleared) {
                            // Refresh the list so it shows the new positions
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                }
                break;

                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }


    /**
     * Second step of setting a device sound. With the storage write permission already granted, it
     * sets the sound at once and clears the pending request. Otherwise it requests the permission,
     * first explaining why in a dialog when the system says a rationale is due, and the answer
     * arrives in onRequestPermissionsResult under the same request code.
     */
    private void requestStorageForRingtone(int ringtoneType, int track) {
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = track;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int btn) {
                                switch (btn) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast30644.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    default:
                                    // default sits before BUTTON_NEGATIVE, so any button other
                                    // than OK also drops the request.
                                    case Dialog.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Maps the request code to the service's sound type: 1 gives 1, 2 gives 2 and 3 gives
            // 4.
            switch (ringtoneType) {
                case PERMISSION_REQUEST_RINGTONE:
                    setRingtone(track, RINGTONE_TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION:
                    setRingtone(track, RINGTONE_TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM:
                    setRingtone(track, RINGTONE_TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionType = -1; pendingTrackIndex = -1;
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by button; back or a touch outside
     * goes to the cancel listener instead.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();

    }

    /**
     * Sets the pending track's sound when the first result is a grant; an empty result array means
     * the prompt was dismissed. The pending request is cleared afterwards for every code,
     * including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);

                }
                break;
            }
            case PERMISSION_REQUEST_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);

                }
                break;
            }
            case PERMISSION_REQUEST_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingTrackIndex, RINGTONE_TYPE_ALARM);

                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * First step from API 23: explains the need in a dialog, then opens the system screen where
     * this package's write-settings grant is managed. onActivityResult continues with the storage
     * step when the grant was given.
     */
    private void requestWriteSettingsForRingtone(int ringtoneType, int track) {
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = track;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int btn) {
                        switch (btn) {
                            case Dialog.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.garvalix.anak12345"));

                                startActivityForResult(intent, ACTIVITY_REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            default:
                            case Dialog.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Before API 23 there is no separate write-settings grant, so it is treated as given.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * The settings screen's result code is ignored and the grant is checked directly. A granted
     * return resumes the request when both pending values are set, and a refusal clears them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case ACTIVITY_REQUEST_WRITE_SETTINGS:
                if (canWriteSettings())
                {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1)
                    {

                        requestStorageForRingtone(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Checks, in order, for mounted external storage, a playlist, a valid row, a source that is
     * not live and, for ringtones only, a phone radio, and shows a toast at the first failure.
     * Otherwise it hands the item, the playlist folder and the sound type to SetRingtoneService.
     */
    private void setRingtone(int index, int type) {
        // without external storage the ringtone can't be set
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        }

        if (item != null) {
            if (item.source.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream,ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
            } else {
                TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                // A missing telephony service counts as having a phone; only PHONE_TYPE_NONE
                // counts as none, and that blocks only the ringtone type, not notification or
                // alarm sounds.
                boolean hasPhone = !(telephony != null && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);

                if (!hasPhone && type == RINGTONE_TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.garvalix.anak12345.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.garvalix.anak12345.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.garvalix.anak12345.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);
                }
            }
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the sound types 1, 2 and 4 to their string resources; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        if (type == RINGTONE_TYPE_RINGTONE) {
            return getString(R.string.ringtone);
        } else if (type == RINGTONE_TYPE_NOTIFICATION) {
            return getString(R.string.notification_sound);
        } else if (type == RINGTONE_TYPE_ALARM) {
            return getString(R.string.alarm_sound);
        }
        throw new java.lang.IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Builds "title (artist, album, date) uri" from the parts that aren't empty. With only a title
     * and album it gives "T (B) uri", and with no title just the uri. A non-empty text is then
     * wrapped in listening_to.
     */
    private String describeItem(AudioItem item) {
        String msg;

        if (item != null &&
                item.title != null && item.title.length() > 0)
        {
            msg = item.title;

            String artist = item.artist;
            String album = item.album;
            String date = item.pubDate;

            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasDate = (date != null && date.length() > 0);
            if (hasArtist || hasAlbum || hasDate) {
                msg += " (";
                if (hasArtist) {
                    msg += artist;
                    if (hasAlbum)
                        msg += ", " + album;
                    // Dates are parsed from the item's pubDate and shown with an abbreviated
                    // month.
                    if (hasDate)
                        msg += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), (
                                DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE));
                } else if (hasAlbum) {
                    msg += album;
                    if (hasDate)
                        msg += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), (
                                DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE));
                } else if (hasDate) {
                    msg += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), (
                            DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE));
                }
                msg += ")";
            }
            // The title is non-empty on this path, so the space always separates it from the uri.
            if (msg.length() > 0)
                msg += " ";
            msg += item.uri;
        } else if (item != null &&
                item.uri != null && item.uri.length() > 0)
        {
            // Without a title the uri alone is used, and it is wrapped in listening_to below.
            msg = item.uri;
        } else {
            msg = "";
        }

        if (msg.length() > 0)
            msg = getString(R.string.listening_to,msg);

        return msg;
    }

    // AudioController

    @Override
    public void onClick(View v)
    {
        // Dispatches the music control buttons. Play gives the service this playlist and sends its
        // current row, or 0 without a playlist; pause and stop go straight to the service. Prev
        // and next go to the service only when it holds this playlist and otherwise move the local
        // current row. Repeat cycles through OFF, ONE_TRACK and ALL_TRACKS.
        if (v != null) {
            final int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(this.playlist);

                    audioService.playerType = 2;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.garvalix.anak12345.extra.TRACK_INDEX", playlist==null ? 0 : playlist.getCurrentIndex());
                    intent.putExtra("com.garvalix.anak12345.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    analyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.prev) {
                // When the service plays some other playlist, only this list's highlighted row
                // moves and nothing is sent to the service.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceMode.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String msg = getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String msg = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Example: from ONE_TRACK a press moves to ALL_TRACKS and shows
                // repeating_all_songs; without a playlist the cycle starts as if the mode were
                // OFF.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }

        }
    }

    /**
     * Background pass that reconciles the cache index with the disk and the service. Downloaded
     * entries whose files are missing or unreadable are unmarked, queued entries start downloading
     * when storage is writable, stale PLAYING or STREAMING marks become STOPPED, and the service's
     * current row is marked PLAYING, STREAMING or PAUSED. It reads the activity's playlist and
     * service fields from the worker thread.
     */
    final class CacheStatusTask extends AsyncTask
    {
        public CacheStatusTask() {
            super();
        }

        /**
         * Returns a Boolean telling whether any entry changed, so onPostExecute redraws the list
         * only then; without a playlist or a cache service the pass returns false at once.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (playlist != null && audioCacheService != null) {
                boolean storageReadable = StorageUtils.isExternalStorageReadable();
                boolean storageWritable = StorageUtils.isExternalStorageWritable();

                AudioItem audioItem;

                if (audioService != null) {
                    boolean playlistActive = playlist.matches(audioService.getPlaylist());
                    AudioItem servicePlaylistItem;

                    if (playlistActive) {
                        servicePlaylistItem = audioService.getCurrentItem();
                    } else {
                        // With some other playlist in the service, rows are compared against an
                        // empty item, so none of them matches as the active row.
                        servicePlaylistItem = AudioItem.empty();
                    }

                    int count = playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // Cancellation is checked before each row, so cancel(true) stops the pass
                        // between items.
                        if (isCancelled())
                            break;

                        audioItem = playlist.getItem(i);
                        if (audioItem == null)
                            continue;

                        String uri = audioItem.uri;
                        boolean activeRow = audioItem.isSameItem(servicePlaylistItem);

                        if (audioCacheService.contains(uri)) {
                            CacheItem item = audioCacheService.getItem(uri);
                            if (item.downloaded) {
                                // A downloaded entry is unmarked when storage can't be read, or
                                // when its file is gone from disk.
                                if (!storageReadable || !isCachedOnDisk(uri)) {
                                    audioCacheService.setCached(uri, false);
                                    changed = true;
                                }
                            }

                            CacheItem.CacheState status = item.state;

                            // With writable storage, queued items start downloading when they are
                            // downloadable and not live.
                            if (storageWritable && status == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isRemote() && !audioItem.source.isLiveStream()) {
                                    audioCacheService.download(audioItem.uri, false, false);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING ||
                                    status == CacheItem.CacheState.STREAMING)) {
                                // Example: a row marked PLAYING while the service plays a
                                // different row, or a different playlist, becomes STOPPED.
                                if (!playlistActive || !activeRow) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The active row gets the live state; when the service is neither playing
                        // nor paused, its mark is left as it was.
                        if (playlistActive && activeRow) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (audioService.isPaused()) {
                                audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Mark entries whose files are gone as no longer cached

                    int count = playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled())
                            break;

                        audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            if (audioCacheService.contains(uri)) {
                                CacheItem item = audioCacheService.getItem(uri);
                                if (item.downloaded) {
                                    if (!storageReadable || !isCachedOnDisk(uri)) {
                                        audioCacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The flag is boxed as the task's result object.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            RecyclerView.Adapter adapter;
            Boolean changed = (Boolean) result;

            // A cancelled pass leaves the list alone.
            if (!isCancelled()) {
                if (changed && recyclerView != null) {
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and a file exists at the
     * path the service gives for that uri.
     */
    private boolean isCachedOnDisk (String uri)
    {
        boolean status = false;

        if (audioCacheService != null) {
            if (uri != null && uri.length() > 0) {
                File f = new File(audioCacheService.getFilePath(uri));
                status = f.exists();
            }
        }

        return status;
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise it records the request
     * so onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshProgress() {

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view when the item exists and always clears a deferred request, so a
     * later menu build does not show the spinner again.
     */
    private void hideRefreshProgress() {

        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the manager to load the saved JSON playlist if it is no older than ageLimit
     * milliseconds; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long ageLimit) {
        Intent intent = new Intent("com.garvalix.anak12345.Podcast30644.PlaylistManager.action.LOAD", null, this, Podcast30644_PlaylistManager.class);
        intent.putExtra("com.garvalix.anak12345.PlaylistManager.extra.FILENAME", "Podcast30644_playlist.json");

        intent.putExtra("com.garvalix.anak12345.PlaylistManager.extra.MAX_AGE_MILLISECS",
                ageLimit);

        startService(intent);
    }

    /**
     * Puts this playlist in the manager's static slot before sending SAVE, so the manager has it
     * when it handles the request.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.garvalix.anak12345.Podcast30644.PlaylistManager.action.SAVE", null, this, Podcast30644_PlaylistManager.class);
        intent.putExtra("com.garvalix.anak12345.PlaylistManager.extra.FILENAME", "Podcast30644_playlist.json");

        Podcast30644_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The text is stored even when no title view is found, so it is still saved with the instance
     * state.
     */
    private void setStatusText(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * The time view is looked up once and then reused; blinkTask acts on it only after this lookup
     * has run.
     */
    private void setTimeText(String text) {
        if (this.timeCurrentView == null)
            this.timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * Each run flips the time view between visible and invisible; it does nothing until the view
     * has been looked up.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkState)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and the time text, showing 0:00 when the
     * service reports -1, and reschedules itself every second while the service is playing.
     */
    private Runnable progressUpdater = new Runnable() {
            @Override
            public void run() {
                    if (audioService != null) {
                        if (seekBar != null) {
                            int position = audioService.getCurrentPosition();
                            if (position != -1) {
                                seekBar.setProgress(position);
                                setTimeText(FormatUtils.formatTime(position));
                            } else {
                                seekBar.setProgress(position);
                                setTimeText("0:00");
                            }
                            if (audioService.isPlaying())
                                seekBar.postDelayed(progressUpdater,1000L);
                        }
                    }
            }
    };

    /**
     * Fills the dialog fields from the item and an optional fetch result. Without a result, or
     * with the one DownloadResult.empty gives, the title is the item's own and the stream status
     * text is empty. Otherwise the status text lists the server state (0 reads as offline),
     * current and unique listeners, the peak, the maximum and the bitrate, one per line. Artist,
     * album and year are cleared, which hides their sections.
     */
    private void applyTrackInfo(AudioItem item, DownloadResult result) {
        final String newLine = System.getProperty("line.separator");
        final boolean online = (result != null && result != DownloadResult.empty());

        if (!online || result.getTitle().length() <= 0) {
            trackInfoTitle = item.title;
        } else {
            // Example: item title A and fetched title B give A, two line separators, then B; an
            // empty fetched title leaves just A.
            trackInfoTitle = item.title + newLine + newLine + result.getTitle();
        }

        if (!online) {
            trackInfoShoutcast = "";
        } else {
            trackInfoShoutcast = (
                                  (result.serverStatus == 0 ?
                                          getString(R.string.metadata_status_offline) :
                                          getString(R.string.metadata_status_online)) + newLine +
                                  getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine +
                                  getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
                                  getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
                                  getString(R.string.metadata_bitrate, result.bitrate)
                                  );
        }
        trackInfoArtist =
        trackInfoAlbum =
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True for a non-null uri that differs from lastTrackHtml, false for null or for the stream
     * that failed last; onPrepareDialog fetches only when it is true.
     */
    private boolean isHtmlChanged(String html)
    {
        boolean changed = false;

        if (html != null) {
            changed = true;
            if (html.equals(lastTrackHtml))
                changed = false;
        }

        return changed;
    }

    /**
     * Forgets the finished info fetch and its item, so a restart does not fetch again.
     */
    void clearTrackInfoState() {
        trackInfoTask = null; pendingTrackItem = null;
    }

    /**
     * A new result opens the info view scrolled to the top.
     */
    void refreshTrackInfoView() {
        trackInfoScrollY = 0;
    }

    /**
     * Removes the progress dialog, so the next fetch shows a fresh one.
     */
    void prepareTrackInfoDialog() {
        removeDialog(DIALOG_GETTING_TRACK_INFO);
    }

    /**
     * Every fetch path ends here with the item and its result, which is null when nothing could be
     * read.
     */
    void onTrackInfoLoaded(final AudioItem item, final DownloadResult result)
    {
        // The task and pending item are cleared at once. The dialog work is posted to the main
        // thread, which removes the progress dialog before showing the info dialog.
        trackInfoTask = null; pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    applyTrackInfo(item, result);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isHtmlChanged(item.uri);
                }
            });
        }
    }

    /**
     * Builds the two dialogs by id. The info dialog's view is kept in trackInfoView so
     * onPrepareDialog and onSaveInstanceState can reach its text and scroll views, and OK or
     * cancel clears showingTrackInfo. Cancelling the progress dialog while a fetch runs stops the
     * fetch and removes the dialog, so the next request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;

            case DIALOG_GETTING_TRACK_INFO:

                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null; pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Runs before each showing of a dialog. For the info dialog it writes every field into the
     * view, hiding a section whose text is empty, and restores the description scroll. For the
     * progress dialog it starts the fetch for pendingTrackItem: a live stream is fetched remotely
     * unless it failed last time, an asset track is read through an asset file descriptor, and
     * anything else is fetched by uri.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView lbl;

                lbl = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (lbl != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        lbl.setText(trackInfoTitle);
                    } else {
                        // A missing or empty title shows the track_has_no_title text instead of a
                        // blank label.
                        lbl.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = null, line = null;
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                lbl = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (lbl != null) {
                        lbl.setText(trackInfoArtist);
                        lbl.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (lbl != null) lbl.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                lbl = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (lbl != null) {
                        lbl.setText(trackInfoAlbum);
                        lbl.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (lbl != null) lbl.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                lbl = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (lbl != null) {
                        lbl.setText(trackInfoYear);
                        lbl.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (lbl != null) lbl.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                lbl = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (lbl != null) {
                        lbl.setText(trackInfoShoutcast);
                        lbl.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (lbl != null) lbl.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                lbl = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (lbl != null) {
                        lbl.setText(trackInfoDescription);
                        lbl.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {

                            Runnable runner = new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            };

                            // Posted so the scroll runs after the view has been laid out and the
                            // saved offset can be reached.
                            scrollView.post(runner);
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (lbl != null) lbl.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingTrackItem;

            if (item != null) {
                if (item.source.isLiveStream()) {
                    boolean fetch = isHtmlChanged(item.uri);

                    if (fetch) {
                        pendingTrackItem = item;

                        BackgroundTaskListener listener = new BackgroundTaskListener() {
                            @Override
                            public void onTaskDone(DownloadResult result) {
                                // remember the stream that gave no metadata so it isn't fetched again
                                if (result == null) {
                                    lastTrackHtml = item.uri;
                                }
                                onTrackInfoLoaded(item, result);
                            }
                        };

                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        // metadata for this stream could not be fetched before
                        onTrackInfoLoaded(item, DownloadResult.empty());
                    }
                } else {
                    pendingTrackItem = item;

                    BackgroundTaskListener listener = new BackgroundTaskListener() {
                        @Override
                        public void onTaskDone(DownloadResult result) {
                            onTrackInfoLoaded(item, result);
                        }
                    };

                    if (item.isAsset()) {
                        AssetTrackInfoLoader task = new AssetTrackInfoLoader(listener);
                        trackInfoTask = task;
                        try {
                            String uri = item.uri;
                            String folder = playlist.folder;
                            // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null
                            // or empty folder leaves the uri unchanged.
                            String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // A missing asset still ends the wait: a null result is posted. The
                            // progress dialog closes; the info dialog shows the item's own fields.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onTrackInfoLoaded(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        UrlTrackInfoTask task = new UrlTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With nothing pending, the progress dialog is removed in a posted step that runs
                // after the current show call returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Binds once until onStop clears the flags, sending the START action and player type 2 with
     * the bind intent.
     */
    private void bindAudioService() {
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.garvalix.anak12345.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.garvalix.anak12345.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * On connect it keeps the service and reconciles the playlists: a non-empty matching service
     * playlist replaces this one and is given to the adapter, and an empty or missing one is
     * replaced by this playlist. A non-matching one is left alone. The status pass then restarts
     * and the menu is rebuilt.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // A null from get() leaves audioService null, which skips the playlist work below.
            audioService = (AudioService) ((ServiceBinder)binder).serviceReference.get();
            audioBound = true;

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        // Adopting the service's instance makes the equals test in
                        // syncPlaylistWithService hold on later syncs.
                        playlist = servicePlaylist;

                        audioService.playerType = 2;
                        audioService.setUseCache(true);

                        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);

                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                }

                startCacheStatusTask();


                // The first-start auto-play of track 0 happens at most once; refreshAdapter shares
                // the flag and the rule that only a stopped service, or one paused on some other
                // playlist, starts it.
                if (firstStart) {
                    if (audioService.mayStartPlaylist(playlist)) {
                        playTrack(0);
                    }
                    firstStart = false;
                }
            }

            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioBound = false;
        }

    };

    /**
     * On connect it points the cache service at this screen's index file, turns on cache use when
     * the service plays this playlist, gives the adapter the index and restarts the status pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            // The file is switched before the status pass starts, so the pass reads this screen's
            // entries; the LOADED broadcast for this file triggers another pass.
            audioCacheService.switchFile(CACHE_FILENAME);
            if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()))
                audioService.setUseCache(true);

            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheIndex(audioCacheService);

            startCacheStatusTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The adapter loses its cache index, so it stops reading from the disconnected
            // service.
            cacheBound = false;
            audioCache = null;
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setCacheIndex(null);
        }
    };

    /**
     * A new task is created on every call and the earlier one is cancelled, so cacheTask holds the
     * only pass, which is the one onStop cancels.
     */
    private void startCacheStatusTask() {
        if (cacheTask != null)
            cacheTask.cancel(true);
        cacheTask = new CacheStatusTask();
        if (cacheTask != null)
            cacheTask.execute();
    }
}
