/*
 * Podcast episode list screen that keeps a Playlist in step with a bound AudioService, which plays
 * audio, and a bound AudioCacheService, which holds downloads and saved positions, and shows the
 * list through an EpisodeListAdapter. onCreate either builds the list at once from resource arrays
 * or asks Podcast24644_PlaylistManager to load it from Podcast24644_playlist.json; a
 * PLAYLIST_NOT_LOADED answer leads to an expand request. The manager's answers return as
 * broadcasts to PlaylistManagerReceiver, which swaps in the new list, syncs it to the service and
 * redraws the rows. onStart binds both services and registers four receivers, and onStop saves the
 * list, cancels the CacheSyncTask, unbinds the services and unregisters the receivers. The
 * playlist, audioService and cacheService fields are shared by the connections, receivers, menus
 * and the background sync pass, and most uses check them for null because either service may not
 * be bound yet.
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
import android.support.v4.view.MenuItemCompat;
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

/**
 * The activity passes itself as the click listener for the player buttons in onCreate, and three
 * times as a listener to the EpisodeListAdapter it builds in refreshAdapter.
 */
public class Podcast24644
        extends AndromoActivity
        implements View.OnClickListener,
        EpisodeListAdapter.OnEpisodeClickListener,
        EpisodeListAdapter.OnContextMenuCreateListener,
        PlaylistAdapterBase.OnPlaylistItemListener,
        PlaylistAdapterBase.OnPlaylistChangeListener {

    /**
     * -1 means the index has not been looked up yet; onCreate fills it from ActivityRegistry, and
     * the share actions use it to fetch the activity title when a track gives no share text.
     */
    int themeIndex = -1;

    // action bar
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // permissions
    private int pendingRequest = -1;
    /**
     * Together with pendingRequest above, this carries a ringtone request across the
     * write-settings screen and the permission dialog. pendingRequest holds the context menu group
     * (1 ringtone, 2 notification, 3 alarm) and this holds the playlist index; -1 in either means
     * nothing is pending, and each path that ends or refuses a request resets both.
     */
    private int pendingTrackIndex = -1;

    // player attributes
    private PlayMode playerMode = PlayMode.STREAM;
    /**
     * The list the rows show. It is null until onCreate builds it or a PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED broadcast delivers it, and the audio connection may replace it with the
     * service's own copy when that copy matches.
     */
    private Playlist playlist;

    /**
     * One Toast is kept and reused by setRepeatMode, so repeated taps on the repeat indicator
     * change the text of the same toast instead of queueing new ones.
     */
    private Toast toast = null;

    // colors
    private String statusText;
    /**
     * Set by onToolbarSwatchReady, which leaves it unchanged when the swatch reports -1.
     */
    private int swatchColor;
    private int toolbarTint = 0xdfffffff;
    private int headerColor = 0xdfffffff;

    // flags
    private boolean audioBound = false;
    /**
     * audioBinding is set before bindService is called and audioBound once the connection arrives;
     * bindAudioService checks both so a second start or a download autoplay does not bind twice,
     * and onStop unbinds if either is set.
     */
    private boolean audioBinding = false;

    /**
     * Same pair as the audio flags, for the cache service binding made in onStart and released in
     * onStop.
     */
    private boolean cacheBound;
    private boolean cacheBinding;

    /**
     * These three flags gate context menu groups 1, 2 and 3 in onContextItemSelected; while a flag
     * is false, selecting that group does nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    /**
     * Gates the Share context item (group 4) in both onContextMenuCreate and
     * onContextItemSelected.
     */
    private boolean shareEnabled = true;
    /**
     * Static and shared by every instance; gates the download items in onContextMenuCreate.
     */
    private static boolean downloadEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share item is kept and pinned as an
     * always-shown action or removed.
     */
    private boolean shareMenuVisible = true;

    // services
    private AudioService audioService;
    /**
     * Set when the cache connection arrives. The same object is handed to the adapter as its
     * CacheIndex, and the context menu, playTrack and the sync task read cache states and saved
     * positions from it.
     */
    private AudioCacheService cacheService;
    // handler for some timed GUI updates
    private final Handler handler = new Handler();

    // UI widgets
    private TextView currentTimeView;
    /**
     * Read by progressTask and by the POSITION_CHANGED handler, both of which skip their updates
     * while it is null; onStop clears it.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by setStatusText. onStop and playTrack set it to null so the next status
     * text finds the view again.
     */
    private TextView trackTitleView;

    // blink (for current time display)
    private boolean blinkOn = false;

    // recycler view fields
    protected RecyclerView recycler;
    /**
     * Used by refreshAdapter to scroll to the saved "listIndex" and by savePreferences to read the
     * first fully visible row.
     */
    protected LinearLayoutManager layoutManager;

    // MenuItem for refresh action
    private MenuItem refreshItem;

    // cache index
    private CacheIndex cacheIndex;

    // receiver to handle broadcasts from audio service
    private AudioServiceReceiver audioReceiver;

    // receiver to handle broadcasts from audio cache service
    private AudioCacheServiceReceiver cacheReceiver;

    // item for which we want info
    private AudioItem pendingItem;

    // timed updates of the playback position display
    private BlinkTimer blinkTask;
    /**
     * Built in the constructor; see the runnable there for how it reposts itself.
     */
    private Runnable progressTask;

    // screen rotation tracking
    private int rotation = -1;

    // true if configuration is changing, e.g. rotating
    private boolean configChanging;

    // recevier for SetRingtoneService broadcasts
    private SetRingtoneReceiver ringtoneReceiver;

    // receiver for PlaylistManager broadcasts
    private PlaylistManagerReceiver playlistReceiver;

    // conditions
    private boolean playlistExpandable;
    /**
     * When true, the first point where both the playlist and the audio service exist (the audio
     * connection or refreshAdapter) starts track 0 and clears it. onCreate clears it on every
     * create.
     */
    private boolean pendingPlay;
    /**
     * Set by armRefresh when a refresh was asked for before the refresh menu item existed;
     * onCreateOptionsMenu then starts the progress display. It is saved in the instance state so
     * the request survives a rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * True only for an expandable playlist; onCreateOptionsMenu keeps the refresh menu item only
     * while this is true.
     */
    private boolean needRefreshAction;

    // cache sync task
    private CacheSyncTask cacheSyncTask;

    // show track info
    boolean showingTrackInfo;

    // View for TrackInfo dialog.
    private View trackInfoView;

    /**
     * The texts shown in the track info dialog (dialog 2). onTrackInfoReady fills them,
     * onPrepareDialog shows each non-empty one, and onSaveInstanceState stores them so the dialog
     * can be filled again after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoMetadata;
    String trackInfoDescription;

    /**
     * Compared by isNewHtml; a URL equal to it is not fetched again for live stream info. It is
     * saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * The running track info fetch, if any. Cancelling the progress dialog or destroying the
     * activity cancels it, and clearPendingTrack or onTrackInfoReady forget it once it is done.
     */
    AsyncTask pendingTask;

    // Defines callbacks for service binding, passed to bindService()
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Runs when bindService succeeds. It stores the service, decides whose playlist wins,
        // starts a cache sync pass and handles a deferred play request, then asks for the options
        // menu to be rebuilt.
        @Override
        public final void onServiceConnected(
                ComponentName className,
                IBinder service
        ) {
            // The service returns a ServiceBinder that holds a reference to it; the result of
            // get() is checked for null below before the playlist work.
            ServiceBinder binder = (ServiceBinder) service;

            audioService = (AudioService) binder.serviceReference.get();
            audioBound = true;

            // Nothing about the playlist is decided until both the list and the service exist; if
            // the list arrives later, PlaylistManagerReceiver hands it over through
            // syncServicePlaylist instead.
            if ((playlist != null) && (audioService != null)) {
                // Prefer the service's copy of the same play list and
                // update the adapter with it.
                Playlist currentPlaylist = audioService.getPlaylist();

                // A non-empty service list that matches ours is adopted, so the adapter shows the
                // service's current index and state. A non-empty list that differs is left playing
                // and is not replaced.
                if ((currentPlaylist != null) && (currentPlaylist.size() != 0)) {
                    // A matching list is adopted so the rows show the service's current index and
                    // playback state rather than a stale local copy.
                    if (playlist.matches(currentPlaylist)){
                        playlist = currentPlaylist;

                        // 2 is the podcast player type, as the PLAYER_TYPE extras elsewhere in
                        // this class mark it; each path that hands this screen's list to the
                        // service sets it.
                        audioService.playerType = 2;

                        // Lets the service play from the cache service's downloaded files.
                        audioService.setUseCache(true);

                        EpisodeListAdapter adapter =
                                (EpisodeListAdapter) recycler.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    // Hand our play list to the service.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                }

                // Cache entry states such as PLAYING or STREAMING depend on what the service is
                // doing, so a sync pass is started now that the service is known.
                startCacheSyncTask();

                // Consumes a deferred play request once the service can receive it.
                if (pendingPlay) {
                    playTrack(0);

                    pendingPlay = false;
                }
            }

            // goto_current_track is visible only when the service holds a matching list, so the
            // menu is prepared again now that audioService is set.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(
                ComponentName className
        ) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy sets it to null.
            audioBound = false;
        }
    };

    // Defines callbacks for service binding, passed to bindService()
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(
                ComponentName className,
                IBinder service
        ) {
            // Same binder pattern as the audio connection.
            ServiceBinder binder = (ServiceBinder) service;

            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // Points the cache service at this screen's own cache file; the LOADED handler in
            // AudioCacheServiceReceiver reacts only to this same file name.
            cacheService.switchFile("Podcast24644_cache.dat");

            // If the service already plays this screen's list, it is allowed to use cached files
            // now that the cache exists.
            if (audioService != null) {
                if ((playlist != null) && playlist.matches(audioService.getPlaylist())) {
                    audioService.setUseCache(true);
                }
            }

            EpisodeListAdapter adapter =
                    (EpisodeListAdapter) recycler.getAdapter();

            if (adapter != null) {
                // The adapter reads per-row download and position state from the cache service.
                adapter.setCacheIndex(cacheService);
            }

            // Re-checks cached files and states now that cache entries can be read.
            startCacheSyncTask();
        }

        @Override
        public void onServiceDisconnected(
                ComponentName className
        ) {
            // cacheIndex is cleared and passed to the adapter, so the rows stop reading from a
            // service that is gone.
            cacheBound = false;
            cacheIndex = null;

            EpisodeListAdapter adapter =
                    (EpisodeListAdapter) recycler.getAdapter();

            if (adapter != null) {
                adapter.setCacheIndex(cacheIndex);
            }
        }
    };

    // constructor
    public Podcast24644() {
        // Builds the two timed runnables here, because both capture this instance's fields.
        super();

        // Each run flips the current time view: a run with blinkOn false hides it and sets blinkOn
        // true, and the next run shows it and sets blinkOn false again, so alternate runs make the
        // time blink.
        Runnable blinkTaskRunner =
                new Runnable() {
                    @Override
                    public final void run() {
                        if (currentTimeView != null) {
                            if (blinkOn) {
                                currentTimeView.setVisibility(View.VISIBLE);
                            } else {
                                currentTimeView.setVisibility(View.INVISIBLE);
                            }

                            blinkOn = !blinkOn;
                        }
                    }
                };

        // The timing of the blink is left to BlinkTimer; this class only supplies the toggle.
        blinkTask = new BlinkTimer(blinkTaskRunner);

        // Copies the service's playback position into the seek bar and time text, then reposts
        // itself one second later while the service is still playing.
        progressTask =
                new Runnable() {
                    @Override
                    public final void run() {
                        // -1 stands for "no position" as reported by getCurrentPosition.
                        int position = -1;

                        if (audioService != null) {
                            if (seekBar != null) {
                                position = audioService.getCurrentPosition();

                                if (position != -1) {
                                    // A valid position is shown both on the seek bar and as
                                    // formatted time; the time view is found lazily because it may
                                    // not have been looked up yet.
                                    seekBar.setProgress(position);

                                    if (currentTimeView == null) {
                                        currentTimeView = (TextView) findViewById(R.id.time_current);
                                    }

                                    if (currentTimeView != null) {
                                        currentTimeView.setText(FormatUtils.formatTime(position));
                                    }
                                } else {
                                    // With no position the seek bar gets -1 and the time reads
                                    // "0:00".
                                    seekBar.setProgress(position);

                                    if (currentTimeView == null) {
                                        currentTimeView = (TextView) findViewById(R.id.time_current);
                                    }

                                    if (currentTimeView != null) {
                                        currentTimeView.setText("0:00");
                                    }
                                }

                                // The task stops reposting itself once playback is paused or
                                // stopped, so it has to be posted again to resume updates.
                                if (audioService.isPlaying()) {
                                    // Not finished playing; post the seek bar updater again.
                                    seekBar.postDelayed(progressTask, 1000L);
                                }
                            }
                        }
                    }
                };
    }


    @Override
    protected boolean isParentReachable() {
        // parentChecker is static and shared by every instance; "material" is passed to it as
        // given.
        return parentChecker.isParentReachable(this, "material");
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
        // The possible parent activities come from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast24644_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Order matters: the player controls must be inflated before their listeners are set, and the
     * recycler and layout manager must exist before refreshAdapter runs in the non-expandable
     * branch below.
     */
    @Override
    public void onCreate(
            Bundle savedInstanceState
    ) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast24644_activity_title);

        // The music controls are inflated from the stub; onClick handles their buttons.
        android.view.ViewStub controls = (android.view.ViewStub) findViewById(R.id.music_controls);
        // A ViewStub needs its layout resource set before inflate, otherwise it has nothing to
        // inflate.
        controls.setLayoutResource(R.layout.music_controls);
        controls.inflate();
        // The six player buttons all route to onClick, which tells them apart by view id.
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            findViewById(id).setOnClickListener(this);
        }

        // Fixed size lets RecyclerView skip re-measuring itself when rows change; the layout
        // manager is kept in a field for scroll save and restore.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Only looked up once per instance.
        if (themeIndex == -1) {
            themeIndex = ActivityRegistry.getActivityIndex(this);
        }

        // Restores the dialog and refresh state saved by onSaveInstanceState; each key string must
        // match the one used there.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoMetadata = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0, the top, when no scroll position was saved.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // Puts a saved status or error text back into the title view.
            if (statusText != null) {
                setStatusText(statusText);
            }

            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable=
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // pendingPlay starts cleared on every create.
        pendingPlay = false;

        // When the manager is not already busy, this screen decides how to get its list; when the
        // manager is busy, only the flags are restored and any running expansion is shown in the
        // refresh item.
        if (!Podcast24644_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable is decided from the track types and track files arrays; expandable lists
            // come from the manager, the others are built right here.
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Podcast24644_track_types, R.array.Podcast24644_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // One day is 1 × 24 × 3600 × 1000 = 86,400,000 ms. When a track info dialog is
                // showing or an info fetch was pending, 0 is passed instead.
                long maxAge =
                        (
                                (! showingTrackInfo) &&
                                        (pendingItem == null)
                        ) ? (1 * 24 * 3600 * 1000) : (0); // one day

                // The answer comes back as a broadcast: PLAYLIST_LOADED replaces the list,
                // PLAYLIST_NOT_LOADED starts expandPlaylist.
                loadPlaylist(maxAge);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays, so
                // the adapter can be set up at once.
                Playlist.PlaylistExpander expander;

                expander = new Playlist.PlaylistExpander(this);
                // The same playlist id is used in expandPlaylist.
                expander.playlistId = "Podcast24644/podcast_playlist_651337_647135_24644";

                expander =
                        expander
                                .fromResources(
                                        this,
                                        R.array.Podcast24644_track_files,
                                        R.array.Podcast24644_track_titles,
                                        R.array.Podcast24644_track_descriptions,
                                        R.array.Podcast24644_track_types
                                );

                // Manual advance, the current shuffle mode and repeat off are the settings each
                // new list gets here and in expandPlaylist.
                expander.advanceMode = Playlist.AdvanceMode.MANUAL;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.className = "com.garvalix.anak12345.Podcast24644_Episode";

                // refreshAdapter creates the adapter on the first call, so the rows appear as soon
                // as the list is built.
                playlist = expander.build();

                refreshAdapter();
            }
        } else {
            // After recreation the flags come from the bundle; only a fresh create computes them
            // here.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Podcast24644_track_types, R.array.Podcast24644_track_files);

                needRefreshAction = playlistExpandable;
            }

            // Shows the refresh progress, or remembers to show it once the menu exists.
            if (Podcast24644_PlaylistManager.isExpanding(this)) {
                armRefresh();
            }
        }

        // While this screen is in front, the volume keys change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad goes into the contentAdLayout container.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm =
                (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();

        // getDefaultDisplay can return null, in which case rotation stays -1.
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    @Override
    protected void onToolbarSwatchReady(
            int swatchColor,
            int swatchSecondary
    ) {
        // -1 means no swatch color; the earlier value is kept.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
        }
    }

    private static String analyticsEventName() {
        return ("Podcast".toLowerCase() + "_event");
    }

    /**
     * Reads the play mode, binds both services and registers the four receivers. Each receiver is
     * created only when its field is null, and onStop sets each back to null, so every start
     * registers them once.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayMode(this);

        bindAudioService();

        // The binding flag is set before bindService so a second onStart before the connection
        // arrives does not bind again.
        if ((! cacheBound) && (! cacheBinding)) {
            cacheBinding = true;

            bindService(
                    new Intent(
                            "com.garvalix.anak12345.AudioCache.action.START",
                            null,
                            this,
                            AudioCacheService.class
                    ),
                    cacheConnection,
                    Context.BIND_AUTO_CREATE
            );
        }

        // The cache receiver hears download, status, cache, delete, load, cancel and error
        // broadcasts; CATEGORY_DEFAULT is added to each filter.
        if (cacheReceiver == null) {
            IntentFilter cacheIntentFilter =
                    new IntentFilter("com.garvalix.anak12345.AudioCache.broadcast.DOWNLOADED");

            cacheIntentFilter.addAction("com.garvalix.anak12345.AudioCache.broadcast.STATUS_CHANGE");
            cacheIntentFilter.addAction("com.garvalix.anak12345.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheIntentFilter.addAction("com.garvalix.anak12345.AudioCache.broadcast.DELETED");
            cacheIntentFilter.addAction("com.garvalix.anak12345.AudioCache.broadcast.LOADED");
            cacheIntentFilter.addAction("com.garvalix.anak12345.AudioCache.broadcast.CANCELLED");
            cacheIntentFilter.addAction("com.garvalix.anak12345.AudioCache.broadcast.ERROR");
            cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();

            if (cacheReceiver != null) {
                AudioCacheService.registerAppReceiver(this, cacheReceiver, cacheIntentFilter);
            }
        }

        // Audio broadcasts are handled only while the service holds a list matching this screen's
        // list; see AudioServiceReceiver.
        if (audioReceiver == null) {
            IntentFilter audioIntentFilter =
                    new IntentFilter("com.garvalix.anak12345.broadcast.STATE_CHANGED");

            audioIntentFilter.addAction("com.garvalix.anak12345.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.garvalix.anak12345.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.garvalix.anak12345.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.garvalix.anak12345.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                AudioCacheService.registerAppReceiver(this, audioReceiver, audioIntentFilter);
            }
        }

        // Ringtone results come from SetRingtoneService after setAsSound starts it.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.garvalix.anak12345.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.garvalix.anak12345.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                AudioCacheService.registerAppReceiver(this, ringtoneReceiver, intentFilter);
            }
        }

        // Load, save, expand and error answers from the playlist manager for this screen.
        if (playlistReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.garvalix.anak12345.Podcast24644.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.garvalix.anak12345.Podcast24644.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.garvalix.anak12345.Podcast24644.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.garvalix.anak12345.Podcast24644.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.garvalix.anak12345.Podcast24644.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                AudioCacheService.registerAppReceiver(this, playlistReceiver, intentFilter);
            }
        }
    }

    /**
     * For an expandable list, coming back to the screen re-reads the manager's status: EXPANDED
     * expands again, SAVED reloads the saved list with a one-day limit, and other states do
     * nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.resetInterstitial();

            PlaylistStatus status = Podcast24644_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist((1 * 24 * 3600 * 1000)); // one day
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

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list position and playback state each time the screen is paused, so
        // refreshAdapter can scroll back to it.
        savePreferences();

        configChanging = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Releases what onStart acquired, in this order: save the list, cancel the sync pass, unbind
     * audio, detach the adapter from the cache, unbind the cache, unregister the receivers, drop
     * view references and collapse the refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding; expandPlaylist asks the manager to
        // save after expanding.
        if (playlistExpandable) {
            if (!Podcast24644_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The sync pass reads fields that are about to be cleared, so it is cancelled first.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds if a binding was requested even if the connection never arrived, and resets both
        // flags so onStart binds again.
        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }

        // The adapter drops its cache index before the cache service is unbound, so the rows stop
        // reading from it.
        EpisodeListAdapter adapter =
                (EpisodeListAdapter) recycler.getAdapter();

        if (adapter != null) {
            adapter.setCacheIndex(null);
        }

        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }

        // unregister broadcast receivers
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Both views are looked up again when they are next needed.
        trackTitleView = null;

        seekBar = null;

        // Collapses the refresh progress and forgets any deferred progress request.
        cancelRefresh();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // An info fetch still running is cancelled so it does not call back into a destroyed
        // screen.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag again.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(
            Bundle outState
    ) {
        super.onSaveInstanceState(outState);

        // Stored only when present; on restore a missing key yields null.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The info dialog's scroll offset is read from the live view only while the dialog is
        // showing; otherwise the last stored trackInfoScrollY is not written.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();

                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoMetadata);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // The refresh, expandable and status values let onCreate rebuild the menu and title text
        // without asking the manager again.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(
            Bundle savedInstanceState
    ) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays. It seeds the manager
     * with an empty list carrying the playlist id and modes, passes the array ids and file name,
     * asks for a save afterwards, and shows refresh progress. The answer arrives as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent(
                        "com.garvalix.anak12345.Podcast24644.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Podcast24644_PlaylistManager.class
                );

        Playlist.PlaylistExpander expander;

        expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Podcast24644/podcast_playlist_651337_647135_24644";
        expander.advanceMode = Playlist.AdvanceMode.MANUAL;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = "com.garvalix.anak12345.Podcast24644_Episode";

        // The shell list is given to the manager before the service is started.
        Podcast24644_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra(
                "com.garvalix.anak12345.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast24644_track_files
        );

        intent.putExtra(
                "com.garvalix.anak12345.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast24644_track_titles
        );

        intent.putExtra(
                "com.garvalix.anak12345.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast24644_track_descriptions
        );

        intent.putExtra(
                "com.garvalix.anak12345.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast24644_track_types
        );

        intent.putExtra(
                "com.garvalix.anak12345.PlaylistManager.extra.FILENAME",
                "Podcast24644_playlist.json"
        );

        // The manager is asked to save the expanded list itself, which is why onStop skips its own
        // save while an expansion runs.
        intent.putExtra("com.garvalix.anak12345.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Shows refresh progress, or remembers to show it once the menu exists.
        armRefresh();
    }

    /**
     * Creates the adapter on the first call and afterwards swaps the list and cache index into it,
     * then scrolls to the saved row and runs a deferred play if the service is ready.
     */
    private void refreshAdapter() {
        if (recycler != null) {
            // set list adapter
            if (recycler.getAdapter() == null) {
                // The activity is passed three times as the listeners the adapter calls;
                // cacheService may still be null here, in which case the cache connection sets it
                // on the adapter later.
                recycler.setAdapter(
                        new EpisodeListAdapter(
                                this,
                                this,
                                this,
                                playlist,
                                cacheService,
                                R.layout.podcast_list_row_podcast24644
                        )
                );
            } else {
                EpisodeListAdapter adapter =
                        (EpisodeListAdapter) recycler.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);

                    if (cacheService != null) {
                        adapter.setCacheIndex(cacheService);
                    }
                }
            }

            // "listIndex" is written by savePreferences; with no saved value the list scrolls to
            // row 0.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // pendingPlay is cleared only once both the list and the service exist, and the
            // service may refuse through mayStartPlaylist; a refused start is dropped, not
            // retried.
            if (pendingPlay) {
                if ((playlist != null) && (audioService != null)) {
                    if (audioService.mayStartPlaylist(playlist)) {
                        playTrack(0);
                    }

                    pendingPlay = false;
                }
            }
        }
    }

    /**
     * A tap on a row opens the episode screen for that index; negative indexes are ignored. The
     * list goes to the episode screen through the manager's static current playlist, not in the
     * intent, and CLEAR_TOP reuses an episode screen already on the stack. The launch is routed
     * through AdLoader, which gets a factory for the intent.
     */
    @Override
    public final void onEpisodeClick(
            int trackIndex
    ) {
        if (trackIndex >= 0) {
            Intent intent =
                    new Intent(
                            Podcast24644.this,
                            Podcast24644_Episode.class
                    );

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(
                    "TRACK_INDEX",
                    trackIndex
            );

            Podcast24644_PlaylistManager.setCurrentPlaylist(playlist);

            AdLoader.showInterstitial(this, new LaunchIntentFactory(this, intent));
        }
    }

    /**
     * Starts the given track: sets the list's current index, hands the list to the service, starts
     * the play action with the index and any saved position, and binds if needed. If the adapter,
     * the item or the service is missing, only the list's current index changes.
     */
    private void playTrack(int trackIndex) {
        AudioItem item;

        // Update the playlist
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        EpisodeListAdapter adapter =
                (EpisodeListAdapter) recycler.getAdapter();

        if (adapter != null) {
            // The adapter supplies the AudioItem for the index; it returns null for a missing
            // item, which stops the play below.
            item = adapter.getItem(trackIndex);
        } else {
            item = null;
        }

        if ((item != null) && (audioService != null)) {
            // hand our play list to the service
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;

            audioService.setUseCache(true);

            Intent intent =
                    new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass()
                    );

            intent.putExtra("com.garvalix.anak12345.extra.TRACK_INDEX", trackIndex);

            if (cacheService != null) {
                // resume from the position saved in the cache
                int seekTo = cacheService.getIndex(item.uri);

                if (seekTo >= 0) {
                    intent.putExtra("com.garvalix.anak12345.extra.SEEK_TO", seekTo);
                }
            }

            startService(intent);
            // Forces setStatusText to look up the title view again.
            trackTitleView = null;

            // Binding with the play intent lets the screen receive the service reference even when
            // playback is started before the first bind completed.
            if (! audioBound) {
                audioBinding = true;

                bindService(
                        intent,
                        audioConnection,
                        Context.BIND_AUTO_CREATE
                );
            }
        }
    }

    /**
     * Applies the repeat mode to the service and the local list, stores it, and shows the message
     * if one is given; the menu items pass null and get no toast.
     */
    private void setRepeatMode(
            Playlist.RepeatMode repeatMode,
            String toastMessage
    ) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // update repeat mode in SharedPreferences
        SharedPreferences prefs =
                getSharedPreferences(
                        "com.garvalix.anak12345.SoundBoardActivity",
                        Context.MODE_PRIVATE
                );

        // Stored under REPEAT_MODE as the enum name, in the shared file
        // com.garvalix.anak12345.SoundBoardActivity rather than this activity's own preferences.
        // commit writes synchronously.
        if (prefs != null) {
            // The mode is stored under "REPEAT_MODE" as the enum name; commit writes
            // synchronously.
            SharedPreferences.Editor prefsEdit = prefs.edit();

            if (prefsEdit != null) {
                prefsEdit.putString("REPEAT_MODE", repeatMode.name());
                prefsEdit.commit();
            }
        }

        // show the new mode
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            if ((toastMessage != null) && (toastMessage.length() > 0)) {
                // The toast is created once with empty text and its text is replaced on later
                // calls.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(toastMessage);
                    toast.show();
                }
            }
        }
    }

    /**
     * Supplies the shuffle mode used for new lists in onCreate, expandPlaylist and
     * PlaylistManagerReceiver, and read by the shuffle indicator in onClick.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode;

        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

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
     * Stores the list position, playback state and current track in this activity's own
     * preferences. With rows 3 and 4 on screen and only row 4 fully visible, "listIndex" becomes
     * 4.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            // store preferences (list position)

            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // no fully visible item
            if (firstVisibleIndex == -1) {
                // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible,
                // for example on an empty list; 0 is stored instead.
                firstVisibleIndex = 0;
            }

            SharedPreferences prefs =
                    getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor prefsEdit = prefs.edit();

                if (prefsEdit != null) {
                    prefsEdit.putInt("listIndex", firstVisibleIndex);

                    if (playlist != null) {
                        // playbackState is saved by enum name.
                        prefsEdit.putString("playerState", playlist.playbackState.name());
                        // playbackState is saved by enum name, and the current index may be -1
                        // when no track is selected.
                        prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEdit.commit();
                }
            }
        }
    }

    /**
     * Inflates the podcast menu, then keeps or removes the share and refresh items according to
     * the flags.
     */
    @Override
    public boolean onCreateOptionsMenu(
            Menu menu
    ) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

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

        // Refresh the playlist
        if (needRefreshAction) {
            // The refresh item is kept so armRefresh and cancelRefresh can expand and collapse it;
            // a refresh that was armed before the menu existed is started now.
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                armRefresh();
            }
        } else {
            // With no refresh item, armRefresh and cancelRefresh only change
            // startProgressWhenReady.
            refreshItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(
            Menu menu
    ) {
        // The "go to current track" item is shown only when the service holds a list matching this
        // one and the list has a current track (index not -1).
        MenuItem item = menu.findItem(R.id.goto_current_track);

        if (item != null) {
            if ((playlist != null) && (audioService != null)) {
                boolean same = playlist.matches(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();

                item.setVisible((same) && (currentTrack != -1));
            } else {
                item.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(
            MenuItem item
    ) {
        // Each case sets retVal; cases that leave it false fall through to the superclass handler
        // at the end.
        boolean retVal;

        switch (item.getItemId()) {
            // Uses the same test as onPrepareOptionsMenu and shows no_current_track if it fails,
            // since the menu may be stale.
            case R.id.goto_current_track: {
                if ((playlist != null) && (audioService != null)) {
                    boolean same = playlist.matches(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();

                    if (same && (currentTrack != -1)) {
                        Intent intent = new Intent(this, Podcast24644_Episode.class);

                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);

                        // The episode screen takes its list from the manager's static current
                        // playlist, so that is set before starting it.
                        Podcast24644_PlaylistManager.setCurrentPlaylist(playlist);

                        startActivity(intent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }

                retVal = true;
            }
            break;

            case R.id.preferences: {
                Intent intent =
                        new Intent(
                                this,
                                PodcastPreferences.class
                        );

                startActivity(intent);

                retVal = true;
            }
            break;

            case R.id.refresh: {
                // The list position is saved first so the rebuilt list scrolls back to the same
                // row.
                savePreferences();

                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();

                retVal = true;
            }
            break;

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    // null means no toast, unlike the repeat indicator button.
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    retVal = true;
                } else {
                    retVal = false;
                }
            }
            break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    retVal = true;
                } else {
                    retVal = false;
                }
            }
            break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    retVal = true;
                } else {
                    retVal = false;
                }
            }
            break;

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                retVal = false;
            }
            break;

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;

                retVal = false;
            }
            break;

            // Builds share text from the best source available: the service's now-playing text
            // plus the current URI while the service is prepared; otherwise the local list's
            // current item through describeTrack; otherwise the activity title. For example,
            // now-playing "Ep 5" with URI "u" gives the listening_to text for "Ep 5", a space,
            // then "u".
            case R.id.share: {
                String trackText;

                trackText = "";

                if ((audioService != null) && (audioService.isPrepared())) {
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null) {
                        // The no_track placeholder is not treated as a title.
                        if ((trackTitle.length() > 0) &&
                                (!(trackTitle.equals(getString(R.string.no_track))))) {
                            trackText = getString(R.string.listening_to, trackTitle);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null) {
                        if (trackText.length() > 0) {
                            trackText += " ";
                        }

                        trackText += currentItem.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem currentItem = playlist.getCurrentItem();

                        trackText = describeTrack(currentItem);
                    }
                }

                // With no track text, the share falls back to listening_to with the activity
                // title.
                if (trackText.length() == 0) {
                    trackText =
                            ActivityRegistry.getActivityTitle(this, themeIndex);

                    trackText =
                            getString(R.string.listening_to, trackText);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);

                startActivity(shareIntent);

                retVal = true;
            }
            break;

            case R.id.stop: {
                if (audioService != null) {
                    // Stop is sent as a service intent so the service handles it like its other
                    // commands.
                    startService(
                            new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            )
                    );
                }

                retVal = true;
            }
            break;

            default:
                retVal = false;
                break;
        }

        // Anything not handled here, including unknown ids, goes to the superclass.
        if (!retVal) {
            retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }

    /**
     * True only when the service holds a list that matches this one. It routes prev and next and
     * filters audio broadcasts.
     */
    private boolean isPlayingThisPlaylist() {
        return (
                (audioService != null) &&
                        (playlist != null) &&
                        playlist.matches(audioService.getPlaylist())
        );
    }

    /**
     * Builds the row menu. Each item's group id is the action and its item id is the playlist
     * index, which onContextItemSelected reads back. An invalid index gives an empty menu; without
     * a cache service only Info and Share can appear.
     */
    @Override
    public final void onContextMenuCreate(
            ContextMenu contextMenu,
            int index
    ) {
        if ((playlist != null) && (playlist.isValidIndex(index))) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Info (group 6) is offered only when the row has an item.
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (cacheService != null) {
                // Online media is a remote, non-local item that is not yet cached; these rows
                // offer download, cancel and stream actions, while cached or local rows offer play
                // and delete instead.
                boolean onlineMedia =
                        (
                                (item != null) &&
                                        item.isRemote() &&
                                        !item.isLocalFile() &&
                                        !cacheService.isCached(item.uri)
                        );

                if (onlineMedia) {
                    if (downloadEnabled) {
                        CacheItem.CacheState downloadState = cacheService.getStatus(item.uri);

                        // Downloads are offered only when the entry is not QUEUED, DOWNLOADING,
                        // DOWNLOADED or PLAYING. A STOPPED entry gets both Download and Play and
                        // Download; a STREAMING entry gets only Download.
                        boolean canDownload =
                                (downloadState != CacheItem.CacheState.QUEUED) &&
                                        (downloadState != CacheItem.CacheState.DOWNLOADING) &&
                                        (downloadState != CacheItem.CacheState.DOWNLOADED) &&
                                        (downloadState != CacheItem.CacheState.PLAYING);

                        if (canDownload) {
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                contextMenu.add(
                                        11,
                                        index,
                                        0,
                                        R.string.audio_context_menu_download_and_play
                                );
                            }

                            contextMenu.add(
                                    12,
                                    index,
                                    0,
                                    R.string.audio_context_menu_download
                            );
                        }
                    }

                    // Cancel appears only while the entry is DOWNLOADING.
                    if (cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                        // download in progress
                        contextMenu.add(
                                13,
                                index,
                                0,
                                R.string.audio_context_menu_cancel_download
                        );
                    }

                    CacheItem.CacheState streamState = cacheService.getStatus(item.uri);

                    // Stream is offered unless the entry is already STREAMING, DOWNLOADING,
                    // DOWNLOADED or PLAYING.
                    boolean canStream =
                            (streamState != CacheItem.CacheState.STREAMING) &&
                                    (streamState != CacheItem.CacheState.DOWNLOADING) &&
                                    (streamState != CacheItem.CacheState.DOWNLOADED) &&
                                    (streamState != CacheItem.CacheState.PLAYING);

                    if (canStream) {
                        contextMenu.add(
                                14,
                                index,
                                0,
                                R.string.audio_context_menu_stream
                        );
                    }

                    // The row is the service's current track only if the service holds a matching
                    // list and the row's index is the list's current index.
                    boolean sameTrack =
                            (
                                    (audioService != null) &&
                                            playlist.matches(audioService.getPlaylist()) &&
                                            playlist.isCurrentIndex(index)
                            );

                    // For online rows pause, stop and rewind ask the service directly, not
                    // playlist.playbackState.
                    if (sameTrack && audioService.isPlaying()) {
                        contextMenu.add(
                                16,
                                index,
                                0,
                                R.string.audio_context_menu_pause
                        );
                    }

                    // For the current track rewind depends on the live position; for other rows it
                    // depends on the saved position in the cache, so a track paused midway can be
                    // rewound without playing it.
                    if (sameTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        contextMenu.add(
                                17,
                                index,
                                0,
                                R.string.audio_context_menu_stop
                        );

                        if (audioService != null &&
                                audioService.getCurrentPosition() > 0) {
                            // current track is not at beginning
                            contextMenu.add(
                                    18,
                                    index,
                                    0,
                                    R.string.audio_context_menu_rewind
                            );
                        }
                    } else if (cacheService.getIndex(item.uri) > 0) {
                        // track is not at beginning
                        contextMenu.add(
                                18,
                                index,
                                0,
                                R.string.audio_context_menu_rewind
                        );
                    }
                } else {
                    // Cached or local items take their state from playlist.playbackState, which
                    // syncServicePlaylist copies from the service.
                    boolean sameTrack =
                            (
                                    (audioService != null) &&
                                            playlist.matches(audioService.getPlaylist()) &&
                                            playlist.isCurrentIndex(index)
                            );

                    // Read once here and used by the three checks below.
                    AudioService.PlaybackState audioPlayerState =
                            playlist.playbackState;

                    // Play is offered unless this row is the current track and already Playing.
                    if (
                            !sameTrack ||
                                    (audioPlayerState != AudioService.PlaybackState.Playing)
                            ) {
                        contextMenu.add(
                                15,
                                index,
                                0,
                                R.string.audio_context_menu_play
                        );
                    }

                    if (sameTrack) {
                        // Pause is offered while the current track is Playing or Preparing.
                        if (
                                (audioPlayerState == AudioService.PlaybackState.Playing) ||
                                        (audioPlayerState == AudioService.PlaybackState.Preparing)
                                ) {
                            contextMenu.add(
                                    16,
                                    index,
                                    0,
                                    R.string.audio_context_menu_pause
                            );
                        }

                        // Stop is offered for the current track in every state except Stopped.
                        if (audioPlayerState != AudioService.PlaybackState.Stopped) {
                            contextMenu.add(
                                    17,
                                    index,
                                    0,
                                    R.string.audio_context_menu_stop
                            );
                        }

                        if (audioService != null &&
                                audioService.getCurrentPosition() > 0) {
                            // current track is not at beginning
                            contextMenu.add(
                                    18,
                                    index,
                                    0,
                                    R.string.audio_context_menu_rewind
                            );
                        }
                    } else if (cacheService.getIndex(item.uri) > 0) {
                        // track is not at beginning
                        contextMenu.add(
                                18,
                                index,
                                0,
                                R.string.audio_context_menu_rewind
                        );
                    }

                    // Only cached items can have their file deleted.
                    if ((item != null) && (cacheService.isCached(item.uri))) {
                        // item is in the cache
                        contextMenu.add(
                                19,
                                index,
                                0,
                                R.string.audio_context_menu_delete
                        );
                    }
                }
            }

            // Share is added for every valid row, whatever the cache state.
            if (shareEnabled) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches a row menu choice by group id, using the item id as the playlist index. Handled
     * groups return true; unknown groups and a -1 id go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(
            MenuItem item
    ) {
        int index;
        boolean retVal;

        // The item id carries the play list index set in onContextMenuCreate; -1 goes to the
        // superclass.
        index = item.getItemId();

        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Ringtone groups check WRITE_SETTINGS first and storage second. Each step
                    // keeps the group and index in pendingRequest and pendingTrackIndex for the
                    // callbacks.
                    if (ringtoneEnabled) {
                        // Setting a sound needs two grants in order: WRITE_SETTINGS first, then
                        // storage. Without WRITE_SETTINGS the settings screen is opened and
                        // onActivityResult continues with the storage step.
                        if (canWriteSettings()) {
                            // Set the ringtone for all phone calls.
                            requestStoragePermission(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                    }

                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            // Set the notification sound.
                            requestStoragePermission(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                    }

                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            // Set the alarm sound.
                            requestStoragePermission(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }

                    break;

                // Shares describeTrack text for the chosen row, or the activity title through
                // listening_to when that text is empty; a missing item or list shows an error
                // toast instead.
                case 4: // SHARE
                    if (shareEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);

                            if (selectedItem != null) {
                                String trackText = describeTrack(selectedItem);

                                if (trackText.length() == 0) {
                                    trackText =
                                            ActivityRegistry.getActivityTitle(this, themeIndex);

                                    trackText =
                                            getString(R.string.listening_to, trackText);
                                }

                                shareIntent =
                                        new Intent(Intent.ACTION_SEND);

                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG
                            ).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }

                    break;

                // Only records the item and shows the progress dialog; onPrepareDialog for dialog
                // 3 starts the actual fetch.
                case 6: // GET INFO
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);

                        if (selectedItem != null) {
                            selectedItem.source.isLiveStream();
                            pendingItem = selectedItem;

                            showDialog(3);
                        }
                    }

                    break;

                // Only remote on-demand items are downloaded. With a bound cache service the
                // download call is made directly, its third argument matching the AUTOPLAY extra
                // of the intent path; otherwise an intent is sent. A DOWNLOADED or
                // ALREADY_IN_CACHE broadcast carrying AUTOPLAY true then starts playback in
                // AudioCacheServiceReceiver.
                case 11: // Download and Play (ON-DEMAND AUDIO ONLY)
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);

                        if ((selectedItem != null) &&
                                selectedItem.isRemote() &&
                                !selectedItem.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(
                                        selectedItem.uri,
                                        false,
                                        true
                                );
                            } else {
                                // not bound to cache service; send intent
                                Intent intent =
                                        new Intent(
                                                "com.garvalix.anak12345.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class
                                        );

                                intent.putExtra(
                                        "com.garvalix.anak12345.extra.FROM_URI",
                                        selectedItem.uri
                                );

                                intent.putExtra(
                                        "com.garvalix.anak12345.extra.AUTOPLAY",
                                        true
                                );

                                startService(intent);
                            }

                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }

                    break;

                // Same as group 11 but without autoplay, so the file is only stored.
                case 12: // Download (ON-DEMAND AUDIO ONLY)
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);

                        if ((selectedItem != null) &&
                                selectedItem.isRemote() &&
                                !selectedItem.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(
                                        selectedItem.uri,
                                        false,
                                        false
                                );
                            } else {
                                // not bound to cache service; send intent
                                Intent intent =
                                        new Intent(
                                                "com.garvalix.anak12345.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class
                                        );

                                intent.putExtra(
                                        "com.garvalix.anak12345.extra.FROM_URI",
                                        selectedItem.uri
                                );

                                intent.putExtra(
                                        "com.garvalix.anak12345.extra.AUTOPLAY",
                                        false
                                );

                                startService(intent);
                            }
                        }
                    }

                    break;

                case 13: // Cancel download
                    // Cancelling needs a bound cache service; there is no intent fallback here.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem selectedItem = playlist.getItem(index);

                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }

                    break;

                case 14: // Stream
                    // Stream and Play both go through playTrack; the service uses the cache when
                    // the file is there.
                    playTrack(index);

                    analyticsEventName();
                    getActivityTitleForAnalytics();

                    break;

                case 15:
                    playTrack(index);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause is sent only if the row is still the service's current track, since
                    // the menu may be out of date when the choice arrives.
                    if ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist())) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;

                        audioService.setUseCache(true);

                        startService(
                                new Intent(
                                        audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass()
                                )
                        );
                    }
                    break;

                case 17:
                    // Same current-track check as pause, for stop.
                    if ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist())) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;

                        audioService.setUseCache(true);

                        startService(
                                new Intent(
                                        audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass()
                                )
                        );
                    }

                    break;

                case 18:
                    // The labelled block sets rewound exactly once. The current track is seeked to
                    // 0 in the service and its saved cache position reset; any other row only has
                    // its saved position set to 0, which needs the cache service. With neither,
                    // nothing changes.
                    if ((audioService != null) && (playlist != null)) {
                        boolean rewound;

                        rewind:
                        {
                            boolean isCurrentTrack =
                                    ((playlist.matches(audioService.getPlaylist())) &&
                                            playlist.isCurrentIndex(index));

                            if (isCurrentTrack) {
                                audioService.playerType = 2;

                                audioService.setUseCache(true);

                                audioService.seekTo(0);

                                if (cacheService != null) {
                                    cacheService.setIndex(playlist.getUri(index), 0);
                                }

                                rewound = true;
                                break rewind;
                            } else if (cacheService != null) {
                                cacheService.setIndex(playlist.getUri(index), 0);

                                rewound = true;
                                break rewind;
                            }

                            rewound = false;
                        }

                        // The rows are redrawn so the rewind option and position display reflect
                        // the new saved position.
                        if (rewound) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);

                        if (selectedItem != null) {
                            // Deletes through the bound service if present, else by intent; the
                            // DELETED broadcast then shows a toast.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(selectedItem.uri);
                            } else {
                                // not bound to cache service; send intent
                                Intent intent =
                                        new Intent(
                                                "com.garvalix.anak12345.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class
                                        );

                                intent.putExtra(
                                        "com.garvalix.anak12345.extra.FROM_URI",
                                        selectedItem.uri
                                );

                                startService(intent);
                            }
                        }
                    }

                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            retVal = true;
        } else {
            retVal = super.onContextItemSelected(item);
        }

        return retVal;
    }

    /**
     * Checks storage permission for a sound request. If it is granted, the sound is set at once
     * and the pending values cleared. If not, the user either sees an explanation dialog first or
     * gets the system request straight away; the result arrives in onRequestPermissionsResult with
     * request code 1, 2 or 3.
     */
    private void requestStoragePermission(
            int requestCode,
            int index
    ) {
        pendingRequest = requestCode;
        pendingTrackIndex = index;

        if (
                ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
                ) {
            if (
                    ActivityCompat.shouldShowRequestPermissionRationale(
                            this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                    ) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(
                                    DialogInterface dialog,
                                    int which
                            ) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequest still holds the requestCode stored above,
                                        // so the result comes back under the same group number.
                                        ActivityCompat.requestPermissions(
                                                Podcast24644.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequest
                                        );
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Refusing the explanation forgets the request.
                                        pendingRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(
                                    DialogInterface dialog
                            ) {
                                pendingRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode
                );
            }
        } else {
            // The group number picks the sound type: 1 ringtone, 2 notification, 3 alarm.
            switch (requestCode) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * the dialog calls the cancel listener instead.
     */
    private void showPermissionDialog(
            String dialogText,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener
    ) {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(dialogText);
        builder.setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener);
        builder.create().show();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        // Request codes 1 to 3 are the sound groups; the track index comes from pendingTrackIndex,
        // because the callback carries only the code.
        switch (requestCode) {
            case 1:
                // grantResults is empty when the request was interrupted, so the length is checked
                // before reading the first result.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending values are cleared after any result, granted or not.
        pendingRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the user to allow changing system settings. OK opens the system write-settings screen
     * for this package with request code 50, and onActivityResult continues the request from
     * there.
     */
    private void requestWriteSettings(
            final int requestCode,
            int index
    ) {
        pendingRequest = requestCode;
        pendingTrackIndex = index;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(
                            DialogInterface dialog,
                            int which
                    ) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // For the system Settings app to open and
                                // display the appropriate permission screen:
                                Intent intent =
                                        new Intent(
                                                Settings.ACTION_MANAGE_WRITE_SETTINGS
                                        );

                                intent.setData(
                                        Uri.parse(
                                                "package:com.garvalix.anak12345"
                                        )
                                );

                                // request code 50: write settings
                                startActivityForResult(
                                        intent,
                                        50
                                );
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(
                            DialogInterface dialog
                    ) {
                        pendingRequest = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Before Android 6.0 (API 23) there is no runtime grant for writing system settings, so it
     * counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * Forgets the finished info fetch and its item, so a restart does not fetch again.
     */
    void clearPendingTrack() {
        pendingTask = null;
        pendingItem = null;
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
    void resetTrackInfoSpinner() {
        removeDialog(3);
    }

    /**
     * Called when an info fetch finishes, possibly off the main thread, so the work is posted to
     * the handler. It clears the pending fetch, removes the progress dialog, builds title and
     * metadata text and shows the info dialog.
     */
    void onTrackInfoReady(
            final AudioItem item,
            final DownloadResult result
    ) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);

                            // A null or empty result gives just the item title and empty metadata,
                            // which hides the metadata section in onPrepareDialog.
                            if ((result == null) || (result == DownloadResult.empty())) {
                                trackInfoTitle = item.title;
                                trackInfoMetadata = "";
                            } else {
                                String newline = System.getProperty("line.separator");

                                // A fetched title goes after two line separators: item "Radio"
                                // with result title "Song" gives "Radio", a blank line, then
                                // "Song".
                                if (result.getTitle().length() > 0) {
                                    trackInfoTitle = item.title + newline + newline + result.getTitle();
                                } else {
                                    trackInfoTitle = item.title;
                                }

                                // Metadata starts with online when serverStatus is non-zero and
                                // offline when it is 0, followed by the listener counts, peak,
                                // maximum and bitrate, one per line.
                                trackInfoMetadata =
                                        (
                                                (result.serverStatus != 0) ?
                                                        (getString(R.string.metadata_status_online)) :
                                                        (getString(R.string.metadata_status_offline))
                                        ) +
                                                newline +
                                                getString(
                                                        R.string.metadata_current_listeners,
                                                        result.currentListeners,
                                                        result.uniqueListeners
                                                ) +
                                                newline +
                                                getString(
                                                        R.string.metadata_peak_listeners,
                                                        result.peakListeners
                                                ) +
                                                newline +
                                                getString(
                                                        R.string.metadata_max_listeners,
                                                        result.maxListeners
                                                ) +
                                                newline +
                                                getString(
                                                        R.string.metadata_bitrate,
                                                        result.bitrate
                                                );
                            }

                            // Artist, album and year are emptied so their sections are hidden;
                            // only the description comes from the item.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;

                            // showingTrackInfo lets onPrepareDialog fill the dialog and is saved
                            // so the dialog comes back after recreation.
                            showingTrackInfo = true;

                            showDialog(2);

                            isNewHtml(item.uri);
                        }
                    }
            );
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml.
     */
    private boolean isNewHtml(
            String url
    ) {
        return ((url != null) && !(url.equals(lastBadHtml)));
    }

    /**
     * Dialog 2 is the track info view and dialog 3 is the progress spinner shown while info is
     * fetched; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(
            int dialogID
    ) {
        ProgressDialog progressDialog;
        Dialog dialog;

        switch (dialogID) {
            case 2:
                LayoutInflater inflater =
                        LayoutInflater.from(this);

                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info, null);

                dialog =
                        new android.support.v7.app.AlertDialog.Builder(this)
                                .setView(trackInfoView)
                                .setPositiveButton(
                                        android.R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public final void onClick(DialogInterface dialog, int which) {
                                                // Closing the dialog either way clears the flag so
                                                // it is not reopened after recreation.
                                                showingTrackInfo = false;
                                            }
                                        }
                                ).setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }
                        ).create();

                break;

            case 3:
                progressDialog =
                        new ProgressDialog(this);

                dialog = progressDialog;

                progressDialog.setMessage(
                        getString(R.string.getting_track_info)
                );

                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                // Cancelling the spinner cancels the fetch and removes the dialog;
                                // with no fetch running, the cancel has no further effect here.
                                if (pendingTask != null) {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingItem = null;

                                    removeDialog(3);
                                }
                            }
                        }
                );

                break;

            default:
                dialog =
                        super.onCreateDialog(dialogID);

                break;
        }

        return dialog;
    }

    /**
     * Runs every time a dialog is shown. For dialog 2 it fills the info view from the trackInfo
     * fields; for dialog 3 it starts the fetch, so each showing of the spinner starts a new fetch.
     */
    @Override
    protected void onPrepareDialog(
            int dialogID,
            Dialog dialog
    ) {
        TextView infoTextView;
        AudioItem item;

        super.onPrepareDialog(dialogID, dialog);

        if (dialogID == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                infoTextView =
                        (TextView)
                                trackInfoView.findViewById(R.id.title_text);

                if (infoTextView != null) {
                    // An empty or missing title shows the track_has_no_title text instead.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        infoTextView.setText(trackInfoTitle);
                    } else {
                        infoTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingTextView =
                        trackInfoView.findViewById(R.id.artist_heading);

                View artistLine =
                        trackInfoView.findViewById(R.id.artist_line);

                TextView artistTextView =
                        (TextView)
                                trackInfoView.findViewById(R.id.artist_text);

                // Each section is a heading, a divider line and a text view; all three are shown
                // when the text is non-empty and removed from layout (GONE) otherwise. Album,
                // year, metadata and description below follow the same pattern.
                if (
                        (trackInfoArtist != null) &&
                                (trackInfoArtist.length() > 0)
                        ) {
                    if (artistHeadingTextView != null) {
                        artistHeadingTextView.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingTextView != null) {
                        artistHeadingTextView.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingTextView =
                        trackInfoView.findViewById(R.id.album_heading);

                View albumLine =
                        trackInfoView.findViewById(R.id.album_line);

                TextView albumTextView =
                        (TextView)
                                trackInfoView.findViewById(R.id.album_text);

                if (
                        (trackInfoAlbum != null) &&
                                (trackInfoAlbum.length() > 0)
                        ) {
                    if (albumHeadingTextView != null) {
                        albumHeadingTextView.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingTextView != null) {
                        albumHeadingTextView.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingTextView =
                        trackInfoView.findViewById(R.id.year_heading);

                View yearLine =
                        trackInfoView.findViewById(R.id.year_line);

                TextView yearTextView =
                        (TextView)
                                trackInfoView.findViewById(R.id.year_text);

                if (
                        (trackInfoYear != null) &&
                                (trackInfoYear.length() > 0)
                        ) {
                    if (yearHeadingTextView != null) {
                        yearHeadingTextView.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingTextView != null) {
                        yearHeadingTextView.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingTextView =
                        trackInfoView.findViewById(R.id.shoutcast_heading);

                View shoutcastLine =
                        trackInfoView.findViewById(R.id.shoutcast_line);

                TextView shoutcastTextView =
                        (TextView)
                                trackInfoView.findViewById(R.id.shoutcast_text);

                if (
                        (trackInfoMetadata != null) &&
                                (trackInfoMetadata.length() > 0)
                        ) {
                    if (shoutcastHeadingTextView != null) {
                        shoutcastHeadingTextView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoMetadata);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingTextView != null) {
                        shoutcastHeadingTextView.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingTextView =
                        trackInfoView.findViewById(R.id.description_heading);

                View descriptionLine =
                        trackInfoView.findViewById(R.id.description_line);

                TextView descriptionTextView =
                        (TextView)
                                trackInfoView.findViewById(R.id.description_text);

                if (
                        (trackInfoDescription != null) &&
                                (trackInfoDescription.length() > 0)
                        ) {
                    if (descriptionHeadingTextView != null) {
                        descriptionHeadingTextView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a post so it runs after the new
                        // text has been laid out; scrolling before that would have nothing to
                        // scroll.
                        final ScrollView scroll =
                                (ScrollView)
                                        trackInfoView.findViewById(R.id.scrollview);

                        if (scroll != null) {
                            scroll.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            scroll.scrollTo(
                                                    0, trackInfoScrollY
                                            );
                                        }
                                    }
                            );
                        }
                    }
                } else {
                    if (descriptionHeadingTextView != null) {
                        descriptionHeadingTextView.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogID == 3) {
            // Dialog 3 takes the item chosen by the Info menu item; without one, an error runnable
            // is posted.
            item = pendingItem;

            if (item != null) {
                // Live streams are fetched from the stream URL only when it differs from
                // lastBadHtml; otherwise onTrackInfoReady gets an empty result at once, which
                // shows the dialog with the title only.
                if (item.source.isLiveStream()) {
                    // live stream

                    liveStream:
                    {
                        // Fetch only for a URL other than lastBadHtml; otherwise report an empty
                        // result at once.
                        if (isNewHtml(item.uri)) {
                            // The task's result goes to the callback object built with this screen
                            // and the item.
                            RemoteTrackInfoTask task =
                                    new RemoteTrackInfoTask(new Podcast24644_DownloadCallback(this, item));

                            pendingItem = item;
                            pendingTask = task;
                            task.execute(item.uri);

                            break liveStream;
                        }

                        // not new HTML
                        onTrackInfoReady(item, DownloadResult.empty());
                    }
                } else {
                    // on-demand media
                    pendingItem = item;

                    Podcast24644_TrackInfoCallback listener =
                            new Podcast24644_TrackInfoCallback(this, item);

                    // A bundled asset is opened by its path inside the assets, prefixed with the
                    // playlist folder when that is non-empty: folder "pod" and URI "a.mp3" open
                    // "pod/a.mp3".
                    if (item.isAsset()) {
                        AssetTrackInfoLoader task;

                        // bundled asset
                        task = new AssetTrackInfoLoader(listener);

                        pendingTask = task;

                        try {
                            String uri = item.uri;
                            String playlistFolder = playlist.folder;

                            if ((playlistFolder != null) && (!("".equals(playlistFolder)))) {
                                uri = playlistFolder + "/" + uri;
                            }

                            task.execute(
                                    getAssets().openFd(uri)
                            );
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch is forgotten and a runnable
                            // is posted with the item instead.
                            e.printStackTrace();

                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(
                                        new Podcast24644_TrackInfoRunnable(this, item)
                                );
                            }
                        }
                    } else {
                        // Any other on-demand item is fetched from its URI.
                        UrlTrackInfoTask task = new UrlTrackInfoTask(listener);

                        pendingTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                if (handler != null) {
                    // No item to fetch: an error runnable is posted to the handler.
                    handler.post(
                            new Podcast24644_TrackInfoErrorRunnable(this)
                    );
                }
            }
        }
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings. If writing is
     * now allowed, the pending request moves on to the storage permission step; otherwise it is
     * dropped.
     */
    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data
    ) {
        // request code 50: write settings
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequest != -1) && (pendingTrackIndex != -1)) {
                    requestStoragePermission(pendingRequest, pendingTrackIndex);
                }
            } else {
                pendingRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // ringtoneType is RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION
    // or TYPE_ALARM; index is the play list index of the track.
    private void setAsSound(
            int index,
            int ringtoneType
    ) {
        AudioItem item;

        // Setting a sound needs mounted external storage; otherwise a toast names the sound type
        // that could not be set.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }

                if (item != null) {
                    // Live streams cannot become sounds; the toast names the sound type.
                    if (item.source.isLiveStream()) { // live stream
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(ringtoneType)
                                ),
                                Toast.LENGTH_LONG
                        ).show();
                    } else {
                        TelephonyManager telephonyManager =
                                (TelephonyManager)
                                        getSystemService(
                                                Context.TELEPHONY_SERVICE
                                        );

                        boolean hasPhone;

                        // hasPhone is true when there is no TelephonyManager or its phone type is
                        // not NONE. Only ringtones need a phone; notification and alarm sounds are
                        // set on any device.
                        hasPhone =
                                !((telephonyManager != null) &&
                                        (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE));

                        if (hasPhone || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                            // SetRingtoneService gets the item, the playlist folder and the type,
                            // and reports back with RINGTONE_SET or ERROR broadcasts.
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra(
                                    "com.garvalix.anak12345.SetRingtoneService.AUDIO_ITEM",
                                    item
                            );

                            intent.putExtra(
                                    "com.garvalix.anak12345.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder
                            );

                            intent.putExtra(
                                    "com.garvalix.anak12345.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType
                            );

                            startService(intent);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(ringtoneType)
                    ),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(
            int ringtoneType
    ) {
        String typeName;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException(
                        "Invalid type: " +
                                ringtoneType
                );
        }

        return typeName;
    }

    /**
     * Builds share text: the title, an optional part in brackets with album, artist and
     * abbreviated date, then the URI, all passed through listening_to. Title "Episode 1", album
     * "Show", artist "Host", no date and uri "ep1.mp3" give "Episode 1 (Show, Host) ep1.mp3".
     * Without a title only the URI is used; with neither, the text is empty.
     */
    private String describeTrack(
            AudioItem item
    ) {
        String trackName, artist, album, publicationDate;
        boolean hasTitle, hasArtist, hasAlbum, hasPublicationDate;

        if (item != null) {
            // Builds the text in trackName step by step; the result is wrapped in listening_to
            // only at the end and only when non-empty.
            trackName = item.title;

            hasTitle = ((trackName != null) && (trackName.length() > 0));

            if (hasTitle) {
                album = item.album;

                hasAlbum = ((album != null) && (album.length() > 0));

                artist = item.artist;

                hasArtist = ((artist != null) && (artist.length() > 0));

                publicationDate = item.pubDate;

                hasPublicationDate =
                        (
                                (publicationDate != null) &&
                                        (publicationDate.length() > 0)
                        );

                if (
                        (hasAlbum || hasArtist || hasPublicationDate)
                        ) {
                    // The bracket part lists whichever of album, artist and date exist, separated
                    // by commas.
                    trackName += " (";

                    if (hasAlbum) {
                        trackName += album;

                        if (hasArtist) {
                            trackName += ", " + artist;
                        }

                        if (hasPublicationDate) {
                            // The date text is parsed with DateParser and formatted as an
                            // abbreviated date without a time.
                            trackName +=
                                    ", " +
                                            DateUtils.formatDateTime(
                                                    this,
                                                    DateParser.parse(publicationDate).getTime(),
                                                    DateUtils.FORMAT_ABBREV_ALL |
                                                            DateUtils.FORMAT_SHOW_DATE
                                            );
                        }
                    } else if (hasArtist) {
                        trackName += artist;

                        if (hasPublicationDate) {
                            trackName +=
                                    ", " +
                                            DateUtils.formatDateTime(
                                                    this,
                                                    DateParser.parse(publicationDate).getTime(),
                                                    DateUtils.FORMAT_ABBREV_ALL |
                                                            DateUtils.FORMAT_SHOW_DATE
                                            );
                        }
                    } else if (hasPublicationDate) {
                        // With only a date, it is written right after the opening bracket:
                        // "Episode 1 (date) ep1.mp3".
                        trackName +=
                                DateUtils.formatDateTime(
                                        this,
                                        DateParser.parse(publicationDate).getTime(),
                                        DateUtils.FORMAT_ABBREV_ALL |
                                                DateUtils.FORMAT_SHOW_DATE
                                );
                    }

                    trackName += ")";
                }

                if (trackName.length() > 0) {
                    trackName += " ";
                }

                trackName += item.uri;
            } else {
                // Without a title the URI alone is used, and an empty or missing URI leaves the
                // text empty, so no listening_to text is produced.
                trackName = item.uri;

                if ((trackName == null) || (trackName.length() <= 0)) {
                    // item has no valid title or URI
                    trackName = "";
                } else {
                    trackName = item.uri;
                }
            }
        } else {
            trackName = "";
        }

        return (trackName.length() > 0) ? getString(R.string.listening_to, trackName) : trackName;
    }

    /**
     * Handles the player buttons registered in onCreate, telling them apart by view id.
     */
    @Override
    public void onClick(
            View view
    ) {
        if (view != null) {
            int viewId = view.getId();

            // Play hands this screen's list to the service and starts the list's current index, or
            // index 0 without a list. Unlike playTrack it does not bind the service or add a saved
            // position.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent intent =
                            new Intent(
                                    audioService.getPlayAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            );

                    intent.putExtra(
                            "com.garvalix.anak12345.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0
                    );

                    intent.putExtra(
                            "com.garvalix.anak12345.extra.PLAYER_TYPE",
                            2 /* podcast player */
                    );

                    startService(intent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(
                            new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            )
                    );
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(
                            new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            )
                    );
                }
            } else if (viewId == R.id.prev) {
                // While the service plays this list, previous is sent to the service; otherwise
                // only the local list's current index moves and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    startService(
                            new Intent(
                                    audioService.getPreviousAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            )
                    );
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recycler.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else if (viewId == R.id.next) {
                // Same as previous: the service moves when it plays this list, otherwise the local
                // list advances manually.
                if (isPlayingThisPlaylist()) {
                    startService(
                            new Intent(
                                    audioService.getNextAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            )
                    );
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recycler.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode;
                String shuffleMessage;

                if (currentShuffleMode() ==
                        Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    shuffleMessage = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    shuffleMessage = getString(R.string.audio_shuffle_is_off);
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Each tap moves the repeat mode one step in the cycle OFF, ONE_TRACK, ALL_TRACKS
                // and back to OFF, with a toast; without a list the mode counts as OFF, so the tap
                // sets ONE_TRACK.
                Playlist.RepeatMode repeatMode;

                repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song)
                        );

                        break;

                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs)
                        );

                        break;

                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off)
                        );

                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu item exists; otherwise sets
     * startProgressWhenReady so onCreateOptionsMenu expands it later.
     */
    private void armRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action view if there is one and clears any deferred progress request.
     */
    private void cancelRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Sends a LOAD request for Podcast24644_playlist.json with the given maximum age in
     * milliseconds; PlaylistManagerReceiver handles the answer.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent =
                new Intent(
                        "com.garvalix.anak12345.Podcast24644.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Podcast24644_PlaylistManager.class
                );

        intent.putExtra(
                "com.garvalix.anak12345.PlaylistManager.extra.FILENAME",
                "Podcast24644_playlist.json"
        );

        intent.putExtra(
                "com.garvalix.anak12345.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge
        );

        startService(intent);
    }

    /**
     * The manager saves whatever list it holds as current, so this screen's list is set there
     * before the SAVE request.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent(
                        "com.garvalix.anak12345.Podcast24644.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Podcast24644_PlaylistManager.class
                );

        intent.putExtra(
                "com.garvalix.anak12345.PlaylistManager.extra.FILENAME",
                "Podcast24644_playlist.json"
        );

        Podcast24644_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * The text is kept in statusText so onSaveInstanceState can store it and onCreate can show it
     * again.
     */
    private void setStatusText(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView =
                    (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Binds with a START intent marked as podcast player type; the binding flag blocks a second
     * bind while one is in flight.
     */
    private void bindAudioService() {
        if ((! audioBound) && (! audioBinding)) {
            audioBinding = true;

            Intent audioIntent = new Intent(
                    "com.garvalix.anak12345.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );

            audioIntent.putExtra(
                    "com.garvalix.anak12345.extra.PLAYER_TYPE",
                    2 /* podcast player */
            );

            bindService(
                    audioIntent,
                    audioConnection,
                    Context.BIND_AUTO_CREATE
            );
        }
    }

    // Hands a newly loaded play list to the audio service, keeping the
    // service's current track selected if it plays the same list.
    private void syncServicePlaylist(
            Playlist newPlaylist
    ) {
        // Does nothing until both the service and the new list exist.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.checkInstances();

                // When the service's list is the playlist object itself, the index work is
                // skipped and only the player state is copied below.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service's current index is used as is when it still points at the item
                    // the service is playing. If it is -1 or points elsewhere, the playing item is
                    // looked up in the new list, first by item and then by URI. For example, a
                    // stale index 3 with the playing item now at 5 in the new list selects 5.
                    int currentIndex = servicePlaylist.getCurrentIndex();

                    if ((currentIndex == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);

                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 (item not found) leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Copy the service's playback state, because the rows and the context menu read
                // playlist.playbackState rather than asking the service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // The new list replaces the service's list in every case that reaches this line,
            // including when the service had no list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * A new pass is started on every call and the earlier one is cancelled, so cacheSyncTask holds
     * the only pass, which is the one onStop cancels.
     */
    private void startCacheSyncTask() {
        // Cancelling the earlier pass stops its loop at the next isCancelled check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }

        cacheSyncTask = new CacheSyncTask();

        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * Background pass that checks every playlist entry against the cache service: it marks missing
     * downloaded files as not cached, restarts queued downloads, and sets PLAYING, STREAMING,
     * PAUSED or STOPPED states to match the service. It returns whether anything changed, and
     * onPostExecute redraws the rows only then.
     */
    final class CacheSyncTask
            extends AsyncTask {

        CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(
                Object[] params
        ) {
            CacheItem item;
            String itemKey;
            boolean fileMissing;
            boolean changed, storageReadable, storageWritable, playlistPlaying, isCurrentTrack;
            AudioItem audioItem, currentAudioItem;
            CacheItem.CacheState downloadingState;

            changed = false;

            // get copy of the current synch status of all cache items
            if ((playlist != null) && (cacheService != null)) {
                // When storage is unavailable, storageReadable is false and fileMissing becomes
                // true for every downloaded entry. All of them are then marked as not cached.
                storageReadable = StorageUtils.isExternalStorageReadable();

                // Queued entries are restarted only while storage is writable; otherwise they
                // stay QUEUED.
                storageWritable = StorageUtils.isExternalStorageWritable();

                // With an audio service, playback states are updated too; without one, the loop
                // below only checks for missing files.
                if (audioService != null) {
                    playlistPlaying = playlist.matches(audioService.getPlaylist());

                    // For a different list the current item is AudioItem.empty(). playlistPlaying
                    // is false in that case too, so no entry is treated as the playing one.
                    currentAudioItem =
                            playlistPlaying ?
                                    (audioService.getCurrentItem()) :
                                    (AudioItem.empty());

                    // The loop checks isCancelled before each entry, so onStop or a newer pass
                    // ends it early.
                    for (int i = 0, size = playlist.size(); (i < size) && (!isCancelled()); i++) {
                        audioItem = playlist.getItem(i);

                        if (audioItem != null) {
                            itemKey = audioItem.uri;

                            // Compared against the service's current item, or against
                            // AudioItem.empty() when the service plays another list.
                            isCurrentTrack = audioItem.isSameItem(currentAudioItem);

                            if (cacheService.contains(itemKey)) {
                                item = cacheService.getItem(itemKey);

                                // A downloaded entry whose file is gone, or any downloaded entry
                                // while storage is not readable, is marked as not cached.
                                if (item.downloaded) {
                                    // make sure the audio file still exists
                                    fileMissing =
                                            !(
                                                    (storageReadable) &&
                                                            (cacheService != null) &&
                                                            (itemKey != null) &&
                                                            (itemKey.length() > 0) &&
                                                            (new File(
                                                                    cacheService.getFilePath(itemKey)
                                                            )).exists()
                                            );

                                    if (fileMissing) {
                                        // The file was deleted.
                                        cacheService.setCached(itemKey, false);

                                        changed = true;
                                    }
                                }

                                downloadingState = item.state;

                                // A queued entry is handed to the downloader again only for remote
                                // on-demand audio and only while storage is writable; live streams
                                // are never downloaded here.
                                if (storageWritable && (downloadingState == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isRemote()) {
                                        if (!(audioItem.source.isLiveStream())) {
                                            // On-demand audio.
                                            cacheService.download(
                                                    audioItem.uri,
                                                    false,
                                                    false
                                            );
                                        }
                                    }
                                } else {
                                    // A PLAYING or STREAMING entry that is no longer the service's
                                    // current track is set to STOPPED.
                                    if ((downloadingState == CacheItem.CacheState.PLAYING) || (downloadingState == CacheItem.CacheState.STREAMING)) {
                                        if ((!playlistPlaying) || (!isCurrentTrack)) {
                                            cacheService.setStatus(itemKey, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }

                            // The service's current item gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; in any other state it is left as it is.
                            if (playlistPlaying && isCurrentTrack) {
                                // This is the currently playing audio item
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(itemKey, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        cacheService.setStatus(itemKey, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(itemKey, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    for (int i = 0, size = playlist.size(); (i < size) && (!isCancelled()); i++) {
                        audioItem = playlist.getItem(i);

                        if (audioItem != null) {
                            itemKey = audioItem.uri;

                            if (cacheService.contains(itemKey)) {
                                item = cacheService.getItem(itemKey);

                                if (item.downloaded) {
                                    // make sure the audio file still exists
                                    fileMissing =
                                            !(
                                                    (storageReadable) &&
                                                            (cacheService != null) &&
                                                            (itemKey != null) &&
                                                            (itemKey.length() > 0) &&
                                                            (new File(
                                                                    cacheService.getFilePath(itemKey)
                                                            )).exists()
                                            );

                                    if (fileMissing) {
                                        // The file was deleted.
                                        cacheService.setCached(itemKey, false);

                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Wrapped as an Object because this AsyncTask uses raw types.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(
                Object result
        ) {
            RecyclerView.Adapter adapter;
            Boolean cacheChanged;

            cacheChanged = (Boolean) result;

            // Cancelled or unchanged passes leave the rows alone.
            if (!isCancelled() && cacheChanged && (recycler != null)) {
                adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the audio service's broadcasts and ignores them all unless the service holds a list
     * matching this screen's list.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(
                Context context,
                Intent intent
        ) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                // A state change redraws every row so play and pause indicators match the service.
                if ("com.garvalix.anak12345.broadcast.STATE_CHANGED".equals(action)) {
                    String audioPlayerState =
                            intent.getStringExtra("com.garvalix.anak12345.extra.STATE");

                    int audioPlayerType =
                            intent.getIntExtra("com.garvalix.anak12345.extra.PLAYER_TYPE", 0);

                    RecyclerView.Adapter adapter = recycler.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.garvalix.anak12345.broadcast.POSITION_CHANGED".equals(action)) {
                    // The broadcast position updates the seek bar and time text even when
                    // progressTask is not running.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra(
                                "com.garvalix.anak12345.extra.SEEK_POSITION",
                                0
                        );

                        seekBar.setProgress(seekPosition);

                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }

                        if (currentTimeView != null) {
                            currentTimeView.setText(
                                    FormatUtils.formatTime(seekPosition)
                            );
                        }
                    }
                } else if ("com.garvalix.anak12345.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.garvalix.anak12345.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else if ("com.garvalix.anak12345.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title text and is kept for the saved state.
                    String errorText =
                            intent.getStringExtra(
                                    "com.garvalix.anak12345.extra.ERROR_MESSAGE"
                            );

                    if (errorText != null) {
                        setStatusText(errorText);
                    }
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts: status changes redraw rows, downloads may autoplay,
     * deletions and errors show toasts, and a finished load of this screen's cache file starts a
     * sync pass.
     */
    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(
                Context context,
                Intent intent
        ) {
            int playlistIndex;
            String downloadedURL;
            RecyclerView.Adapter adapter;
            String intentAction;

            intentAction = intent.getAction();

            // A status change for any entry redraws all rows.
            if ("com.garvalix.anak12345.AudioCache.broadcast.STATUS_CHANGE".equals(intentAction)) {
                adapter = recycler.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (
                    "com.garvalix.anak12345.AudioCache.broadcast.DOWNLOADED".equals(intentAction) ||
                    "com.garvalix.anak12345.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intentAction)
                    ) {
                // A finished or already-cached download with AUTOPLAY true is played if its URI is
                // in this list. The list is handed to the service when bound, a PLAY intent with
                // the index is sent, and the service is bound if it is not yet.
                downloadedURL =
                        intent.getStringExtra("com.garvalix.anak12345.extra.FROM_URI");

                if ((downloadedURL != null) && (downloadedURL.length() > 0)) {
                    playlistIndex =
                            (playlist != null) ?
                                    (playlist.indexOfUri(downloadedURL)) :
                                    (-1);

                    if (playlistIndex != -1) {
                        boolean autoplay =
                                intent.getBooleanExtra(
                                        "com.garvalix.anak12345.extra.AUTOPLAY",
                                        false
                                );

                        if (autoplay) {
                            if (audioService != null) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setUseCache(true);
                            }

                            Intent playIntent =
                                    new Intent(
                                            "com.garvalix.anak12345.audio.action.PLAY",
                                            null,
                                            Podcast24644.this,
                                            AudioService.class
                                    );

                            playIntent.putExtra(
                                    "com.garvalix.anak12345.extra.TRACK_INDEX",
                                    playlistIndex
                            );

                            playIntent.putExtra(
                                    "com.garvalix.anak12345.extra.PLAYER_TYPE",
                                    2 /* podcast player */
                            );

                            startService(playIntent);

                            bindAudioService();
                        }
                    }
                }
            } else if ("com.garvalix.anak12345.AudioCache.broadcast.DELETED".equals(intentAction)) {
                // The deleted URI is looked up so the toast is shown only for items in this
                // screen's list.
                downloadedURL =
                        intent.getStringExtra("com.garvalix.anak12345.extra.FROM_URI");

                if ((downloadedURL != null) && (downloadedURL.length() > 0)) {
                    if (playlist != null) {
                        playlistIndex = playlist.indexOfUri(downloadedURL);

                        if (playlistIndex != -1) {
                            Toast.makeText(
                                    Podcast24644.this,
                                    R.string.downloaded_file_deleted,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                }
            } else if ("com.garvalix.anak12345.AudioCache.broadcast.LOADED".equals(intentAction)) {
                // Only the LOADED broadcast for Podcast24644_cache.dat starts a sync and redraws;
                // loads of other cache files are ignored.
                String filename =
                        intent.getStringExtra(
                                "com.garvalix.anak12345.extra.FILENAME"
                        );

                if (filename != null) {
                    if (filename.equals("Podcast24644_cache.dat")) {
                        // Cache has been loaded; sync it with the play list.
                        startCacheSyncTask();

                        adapter = recycler.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.garvalix.anak12345.AudioCache.broadcast.CANCELLED".equals(intentAction)) {
                ;
            } else if ("com.garvalix.anak12345.AudioCache.broadcast.ERROR".equals(intentAction)) {
                // Cache errors with a non-empty message are shown as a long toast.
                String cacheError =
                        intent.getStringExtra(
                                "com.garvalix.anak12345.extra.ERROR_MESSAGE"
                        );

                if ((cacheError != null) && (cacheError.length() > 0)) {
                    Toast.makeText(
                            Podcast24644.this,
                            cacheError,
                            Toast.LENGTH_LONG
                    ).show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();

            if ("com.garvalix.anak12345.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // no action needed
            } else if ("com.garvalix.anak12345.SetRingtoneService.ERROR".equals(action)) {
                // no action needed
            }
        }
    }

    /**
     * Applies the playlist manager's answers. Loaded and expanded lists replace the local list,
     * reset repeat to OFF, are synced to the service and shown. A failed load triggers an
     * expansion, and an expansion error collapses the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(
                Context context,
                Intent intent
        ) {
            boolean same;
            String statusValue;
            String intentAction = intent.getAction();

            if ("com.garvalix.anak12345.Podcast24644.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                // The status name is turned back into a PlaylistStatus; valueOf throws
                // IllegalArgumentException for a name that is not a constant.
                statusValue =
                        intent.getStringExtra("com.garvalix.anak12345.PlaylistManager.extra.STATUS");

                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);

                    switch (status) {
                        case ERROR_EXPANDING:
                            cancelRefresh();

                            break;

                        default:
                            break;
                    }
                }
            } else if ("com.garvalix.anak12345.Podcast24644.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
                // nothing to do
            } else if ("com.garvalix.anak12345.Podcast24644.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Computed before the list is replaced, against the old list: true when the
                // service has no list or plays one matching the old list.
                same = (audioService != null)
                        && (
                                (audioService.getPlaylist() == null)
                                ||
                                (
                                        audioService.getPlaylist().matches(playlist)
                                )
                );

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                // The loaded list is picked up from the manager's static current playlist; a null
                // result changes nothing.
                Playlist newPlaylist = Podcast24644_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Repeat is reset to OFF and shuffle taken from currentShuffleMode for each
                    // new list.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is synced before refreshAdapter, so the adapter gets a list
                    // whose current index and playback state already match the service.
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    // The loaded list is saved back through the manager right away.
                    savePlaylist();

                    // If the service was idle or playing the old list, it now gets the new list as
                    // well.
                    if (same) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.garvalix.anak12345.Podcast24644.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // No usable saved list: rebuild it by expansion.
                expandPlaylist();
            } else if ("com.garvalix.anak12345.Podcast24644.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // Same handover as PLAYLIST_LOADED, without a save, because the expand request
                // asked the manager to save after expanding.
                same = (audioService != null)
                        && (
                                (audioService.getPlaylist() == null)
                                ||
                                (
                                        audioService.getPlaylist().matches(playlist)
                                )
                );

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist newPlaylist = Podcast24644_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    // If the service was playing the old list, give it the new one.
                    if (same) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // The refresh progress is collapsed after every expansion answer, even when no
                // list came back.
                cancelRefresh();
            }
        }
    }
}
