/*
 * Shows a podcast's episode list and drives its playback through a bound AudioService and its
 * downloads through a bound AudioCacheService. The playlist is either built straight from resource
 * arrays or, when those arrays mark it as expandable, loaded and expanded by the
 * Podcast30642_PlaylistManager service, which answers with broadcasts. onStart binds both services
 * and registers four receivers, and onStop unbinds and unregisters them, so service and broadcast
 * state only exist between those two calls. When a service connects, its callback reconciles this
 * screen's playlist with the player's and starts a CacheStatusTask that brings each row's cache
 * state in line with storage and the player. Context menus carry the action in the item's group id
 * and the row in its item id. Track details come from a two-dialog flow: progress dialog 3 starts
 * the fetch and info dialog 2 shows the result.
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
import java.util.Date;

public class Podcast30642 extends AndromoActivity implements View.OnClickListener,
    EpisodeListAdapter.OnEpisodeClickListener, EpisodeListAdapter.OnContextMenuCreateListener,
    PlaylistAdapterBase.OnPlaylistItemListener, PlaylistAdapterBase.OnPlaylistChangeListener {
    /**
     * The list shown by the adapter and handed to the player. It is replaced when the playlist
     * manager broadcasts a loaded or expanded playlist, and by the player's own instance when
     * onServiceConnected finds that the two match, so that index and playback state follow what is
     * really playing.
     */
    private Playlist playlist;
    private AudioService audioService;
    /**
     * Set only by onServiceConnected and cleared by onStop or onServiceDisconnected. Together with
     * audioBindRequested it tells onStop whether unbindService is needed.
     */
    private boolean audioServiceBound = false;
    /**
     * Set before bindService is called, so bindPlayer and playTrack do not issue a second bind
     * while the first connection is still pending.
     */
    private boolean audioBindRequested = false;
    private AudioCacheService cacheService;
    /**
     * Same pair of flags as for the player, guarding the cache service bind in onStart and the
     * unbind in onStop.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * The four receivers are non-null only between onStart and onStop. The null checks in onStart
     * prevent double registration, and onStop unregisters and nulls each one.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    
    /**
     * True when Playlist.isExpandable reports that the resource arrays need expanding. In that
     * case the playlist comes from the manager service and is saved again in onStop, and the
     * refresh menu item is kept. The value is kept in the saved state so a recreated activity that
     * finds the manager busy can reuse it.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Static, so the value is shared by every instance of this screen. It gates the download
     * entries that onContextMenuCreate adds for remote tracks.
     */
    private static boolean downloadEnabled = true; // disallow download when !downloadEnabled
	/**
	 * One checker shared by every instance. It answers isParentReachable for the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * These three flags gate context groups 1 to 3 in onContextItemSelected. While they are false,
     * those groups are consumed without any action.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
	/**
	 * Gates both the share entry (group 4) that onContextMenuCreate adds and its handler.
	 */
	private boolean shareEnabled = true; // disallow share mode when !shareEnabled
	/**
	 * When false, onCreateOptionsMenu removes the share item. When true, the item is pinned to the
	 * toolbar with its icon.
	 */
	private boolean shareMenuVisible = true;

    /**
     * -1 until onCreate fills it from ActivityRegistry. The share handlers use it to look up the
     * screen title when they have no track text.
     */
    int themeId = -1;

    /**
     * True while info dialog 2 is showing. It is saved across recreation so onPrepareDialog can
     * refill the dialog, and cleared by the dialog's OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * Records a spinner request made before the refresh menu item existed. onCreateOptionsMenu
     * replays it, and show or hide clear it.
     */
    private boolean refreshProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
     * playlists.
     */
    private boolean needRefresh;
    /**
     * The sound type (1 ringtone, 2 notification, 3 alarm) and the row waiting behind a permission
     * step. Both hold -1 when nothing is pending, and every exit path of the permission flow
     * resets them.
     */
    private int requestCode = -1;
    private int pendingTrackIndex = -1;
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * The track whose details are being fetched. It is saved as a parcelable so that a recreated
     * activity restoring dialog 3 can start the fetch again from onPrepareDialog.
     */
    AudioItem pendingTrack;
    /**
     * The running detail fetch. It is cancelled by onDestroy and by cancelling the progress
     * dialog, and cleared when a result arrives.
     */
    AsyncTask trackInfoTask;
    /**
     * The last message passed to showStatus. It is saved so onCreate can show it again after
     * recreation.
     */
    private String statusText;
    /**
     * The texts shown by info dialog 2. onTrackInfoReady fills them, and they are saved in the
     * bundle so the dialog can be rebuilt after rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog. onSaveInstanceState reads it from the live view,
     * onPrepareDialog restores it, and a new result resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * A URI compared by hasNewHtml. A live stream whose URI equals it gets an empty result at once
     * instead of a remote fetch.
     */
    volatile String lastBadHtml;
    /**
     * Views looked up lazily on first use. onStop nulls the title and seek bar, and playTrack
     * nulls the title, so the next use looks them up again.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Flipped by every run of blinkTask, so the time label alternates between visible and
     * invisible.
     */
    private boolean labelBlinkOn = false;
    private View infoDialogView;
    /**
     * Created when the activity is constructed, so it posts to the main thread. Track-info results
     * and deferred dialog removal go through it.
     */
    private final Handler handler = new Handler();
    /**
     * One toast reused by setRepeatMode, so quick taps replace its text instead of stacking new
     * toasts.
     */
    private Toast toast = null;
    /**
     * When true, the first track starts once both the playlist and the player are available.
     * updateList and onServiceConnected each clear it after acting on it. onCreate starts it at
     * false.
     */
    private boolean pendingPlay;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayMode playerMode = PlayMode.STREAM;
    private boolean configChanging;
    private int rotation = -1;
    private int toolbarColor;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheIndex cacheIndex;

    /**
     * The refresh item from the options menu, or null when the menu has not been created yet or
     * needRefresh removed the item. showRefreshProgress and hideRefreshProgress act on it.
     */
    private MenuItem refreshMenuItem;

    /**
     * Reachability is answered by the shared static checker for the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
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
    
    /**
     * Parent class names come from the activity_000_classes string array.
     */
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
        return getString(R.string.Podcast30642_activity_title);
    }

    /**
     * The screen's layout is audio_main, and onCreate inflates the music controls into its stub.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the views and restores saved state. It then either asks the manager service for an
     * expandable playlist or builds a fixed playlist straight from the resource arrays and
     * attaches the adapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast30642_activity_title);

        // The music controls are inflated from the stub; onClick handles their buttons.
        android.view.ViewStub controls = (android.view.ViewStub) findViewById(R.id.music_controls);
        // The stub must be inflated before the loop, because the control buttons exist only after
        // inflation and findViewById would return null for them before that.
        controls.setLayoutResource(R.layout.music_controls);
        controls.inflate();
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            findViewById(id).setOnClickListener(this);
        }
        
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // Vertical list. updateList later scrolls it to the saved "listIndex".
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 is the unset marker, so a value already set is not looked up again.
        if (themeId == -1) {
            themeId = ActivityRegistry.getActivityIndex(this);
        }

        // True while track info is being shown or fetched.
        boolean trackInfoPending = false;
        // The keys read here match those written by onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            // An info fetch that was still running, or an info dialog that was open, counts as
            // pending. Either one makes the load below pass a max age of 0 instead of one day.
            trackInfoPending = (pendingTrack != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                showStatus(statusText);
            }
            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingPlay = false;
        // If the manager is already loading or expanding, its PLAYLIST_LOADED or PLAYLIST_EXPANDED
        // broadcast will deliver the playlist, so no new request is sent.
        if (!Podcast30642_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30642_track_types, R.array.Podcast30642_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, the age limit that loadPlaylist sends to
                // the manager with the LOAD request.
                long maxAge = 24L * 60L * 60L * 1000L; // One day, in milliseconds.
                if (showingTrackInfo || trackInfoPending) {
                    maxAge = 0L;
                }

                // The answer arrives through PlaylistManagerReceiver. A PLAYLIST_NOT_LOADED answer
                // turns into a full expansion.
                loadPlaylist(maxAge);
            } else {
                // A fixed playlist is built from the file, title, description and type arrays,
                // using manual advance, repeat off and the episode activity's class name.
                // updateList then creates the adapter for it.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Podcast30642/podcast_playlist_651337_647135_30642";
                Playlist.PlaylistExpander builder = expander.fromResources(this, R.array.Podcast30642_track_files,
                    R.array.Podcast30642_track_titles, R.array.Podcast30642_track_descriptions, R.array.Podcast30642_track_types);
                builder.advanceMode = Playlist.AdvanceMode.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.className = "com.garvalix.anak12345.Podcast30642_Episode";
                playlist = builder.build();
                
                updateList();
            }
        } else {
            // On a fresh start the expandable flag is worked out here. After recreation the
            // restored values of playlistExpandable and needRefresh are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30642_track_types, R.array.Podcast30642_track_files);
                needRefresh = playlistExpandable;
            }

            // While an expansion is running, the spinner is shown, or marked pending until the
            // menu exists.
            if (Podcast30642_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation is read from the default display, and a null display leaves it at -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * A color of -1 is ignored, so the previous toolbar color is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
        }
    }
    
    /**
     * Yields "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * The repeat mode applied to each playlist the manager delivers.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }
    
    /**
     * Reads the play mode, binds the player and the cache service, and registers the four
     * receivers through AudioCacheService.registerAppReceiver. Each step is guarded, so a second
     * onStart without an onStop in between adds nothing.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayMode(this);
        bindPlayer();
        
        // The cache service is bound with BIND_AUTO_CREATE, so it is created if it is not already
        // running. cacheConnection then switches it to this screen's cache file.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent cacheIntent = new Intent("com.garvalix.anak12345.AudioCache.action.START", null, this, AudioCacheService.class);
            if (cacheIntent != null) {
                bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Cache broadcasts: download finished, status change, already cached, deleted, index
        // loaded, cancelled and error.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvalix.anak12345.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.garvalix.anak12345.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.garvalix.anak12345.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.garvalix.anak12345.AudioCache.broadcast.DELETED");
            filter.addAction("com.garvalix.anak12345.AudioCache.broadcast.LOADED");
            filter.addAction("com.garvalix.anak12345.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.garvalix.anak12345.AudioCache.broadcast.ERROR");
            // The receivers listen only for intents in the default category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                AudioCacheService.registerAppReceiver(this, cacheReceiver, filter);
            }
        }
        
        // Player broadcasts. AudioServiceReceiver acts on them only while this playlist is the one
        // playing.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvalix.anak12345.broadcast.STATE_CHANGED");
            filter.addAction("com.garvalix.anak12345.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garvalix.anak12345.broadcast.POSITION_CHANGED");
            filter.addAction("com.garvalix.anak12345.broadcast.TRACK_CHANGED");
            filter.addAction("com.garvalix.anak12345.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                AudioCacheService.registerAppReceiver(this, audioServiceReceiver, filter);
            }
        }
        
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvalix.anak12345.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garvalix.anak12345.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                AudioCacheService.registerAppReceiver(this, ringtoneReceiver, filter);
            }
        }

        // Playlist manager answers for this screen's actions: loaded, not loaded, saved, expanded
        // and error.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvalix.anak12345.Podcast30642.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garvalix.anak12345.Podcast30642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garvalix.anak12345.Podcast30642.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garvalix.anak12345.Podcast30642.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garvalix.anak12345.Podcast30642.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                AudioCacheService.registerAppReceiver(this, playlistReceiver, filter);
            }
        }
    }
    
    /**
     * Receivers are unregistered while the activity is stopped, so on return the manager's status
     * is read directly. EXPANDED starts another expansion, SAVED reloads with a one-day age limit,
     * and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.resetInterstitial();

            PlaylistStatus playlistStatus = Podcast30642_PlaylistManager.getStatus(this);
            // The PlaylistManager might have finished working while this app was stopped (in the background).
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60L * 60L * 1000L);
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
     * Runs on every pause, so the scroll position and playback state survive the activity going
     * away.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configChanging = false; // if it wasn't updated by onRetainCustomNonConfigurationInstance().
    }

    @Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * Saves an expandable playlist unless the manager is saving or expanding it already. It then
     * cancels the cache pass, unbinds both services, and unregisters every receiver.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Saving while the manager is still saving or expanding is skipped, so the manager's own
        // work is not written over by a second SAVE request.
        if (playlistExpandable && !Podcast30642_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        
        // Cancelling here stops a background pass that would otherwise keep using services which
        // are about to be unbound.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        
        if (audioServiceBound || audioBindRequested) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindRequested = false;
        }

        // The adapter drops its cache index before the cache service is unbound, so rows no longer
        // read from it.
        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        if (adapter != null) adapter.setCacheIndex(null);

        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }
        
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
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
        
        // These are looked up again on next use. This also makes progressUpdater stop rescheduling
        // itself.
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner and clears any pending request, since a restart checks the manager
        // status again.
        hideRefreshProgress();
    }

    /**
     * Cancels a running info fetch, so its result is never delivered to a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
    }
    
    /**
     * Marks that the activity is being recreated for a configuration change. onPause sets the flag
     * back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() { // AKA onRetainNonConfigurationInstance()
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Writes the keys that onCreate reads back. The track is written only when a fetch is pending.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) outState.putParcelable("GettingTrackInfo", pendingTrack);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
        // The scroll offset is taken from the live dialog only while it is showing. Otherwise the
        // last stored value is written, or nothing is written at all.
        if (showingTrackInfo && infoDialogView != null) {
            View scrollview = infoDialogView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and to save it to the same
     * JSON file afterwards. The result comes back as PLAYLIST_EXPANDED, or as ERROR with status
     * ERROR_EXPANDING, and either one hides the spinner shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.garvalix.anak12345.Podcast30642.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast30642_PlaylistManager.class);
        Playlist playlist;
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Podcast30642/podcast_playlist_651337_647135_30642";
        expander.advanceMode = Playlist.AdvanceMode.MANUAL;
        expander.shuffleMode = getShuffleMode();

        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = "com.garvalix.anak12345.Podcast30642_Episode";
        // This builder is given an id and modes but no resource arrays. The arrays travel in the
        // intent below instead.
        playlist = expander.build();
        
        // The configured playlist is published through the manager's static holder before the
        // EXPAND request is sent.
        Podcast30642_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.garvalix.anak12345.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast30642_track_files);
        intent.putExtra("com.garvalix.anak12345.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast30642_track_titles);
        intent.putExtra("com.garvalix.anak12345.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast30642_track_descriptions);
        intent.putExtra("com.garvalix.anak12345.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast30642_track_types);
        intent.putExtra("com.garvalix.anak12345.PlaylistManager.extra.FILENAME", "Podcast30642_playlist.json");
        intent.putExtra("com.garvalix.anak12345.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshProgress();
    }
    
    // updateList() is the only place that calls recyclerView.setAdapter(), so do all the adapter initialization in here too.

    private void updateList() {
        // The first call creates the adapter with whatever cacheService is set at that moment,
        // which may still be null. Later calls swap in the current playlist, and the cache as well
        // once it is bound.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                EpisodeListAdapter adapter = new EpisodeListAdapter(this, this, this, playlist,
                    cacheService, R.layout.podcast_list_row_podcast30642);
                recyclerView.setAdapter(adapter);
            } else {
                EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (cacheService != null) {
                        adapter.setCacheIndex(cacheService);
                    }
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // Defaults to row 0 when nothing has been saved yet. savePlaybackState writes this
                // key on every pause.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending play is cleared whether or not it happens. mayStartPlaylist lets the
            // player refuse, and if it does, index 0 is not started.
            if (pendingPlay && playlist != null && audioService != null) {
                if (audioService.mayStartPlaylist(playlist)) {
                    playTrack(0);
                }
                pendingPlay = false;
            }
        }
    }
    
    /**
     * Opens the episode screen for the tapped row. Negative positions such as
     * RecyclerView.NO_POSITION are ignored. The playlist goes through the manager's static holder,
     * and the launch passes through the interstitial ad loader.
     */
    @Override
    public final void onEpisodeClick(int position) { // an episode was tapped
        if (position >= 0) {
            Intent intent = new Intent(this, Podcast30642_Episode.class);
            if (intent != null) {
	            // CLEAR_TOP reuses an episode screen that is already in the stack instead of
	            // stacking a new one.
	            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            
	            intent.putExtra("TRACK_INDEX", position);
	
	            Podcast30642_PlaylistManager.setCurrentPlaylist(playlist);
	            
                LaunchIntentFactory launchIntentFactory = new LaunchIntentFactory(this, intent);
                AdLoader.showInterstitial(this, launchIntentFactory);
            }
        }
    }
    
    private CacheStatusTask cacheStatusTask;

    /**
     * Runs once the player is bound. It reconciles the two playlists, starts a cache status pass,
     * plays any pending track, and refreshes the options menu.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder boundService) {
            ServiceBinder serviceBinder = (ServiceBinder) boundService;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            audioServiceBound = true;
            
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the player has no tracks, it receives this list. If it holds a matching list,
                // this screen adopts the player's instance so the current index and state follow
                // playback. If it holds a different list, the player is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                } else {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A new pass runs now that a player exists, so the current row can be marked as
                // playing, streaming or paused.
                startCacheStatusTask();
                
                if (pendingPlay) {
                    playTrack(0);
                    pendingPlay = false;
                }
            }
            
            // Re-runs onPrepareOptionsMenu, so the go-to-current-track item reflects the player.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
        }
    };
    
    /**
     * Once the cache service is bound, it is switched to this screen's "Podcast30642_cache.dat"
     * file before anything reads from it. The adapter then receives it and a status pass runs.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder boundService) {
            ServiceBinder serviceBinder = (ServiceBinder) boundService;
            cacheService = (AudioCacheService) serviceBinder.serviceReference.get();

            cacheBound = true;
            cacheService.switchFile("Podcast30642_cache.dat");
            
            // The player is told to use the cache only when it is playing this screen's list.
            if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
                audioService.setUseCache(true);
            }
            
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setCacheIndex(cacheService);
            
            startCacheStatusTask();
        }

        // Drops the cache from the adapter, so rows stop showing download state from a service
        // that is gone.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheIndex = null;
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setCacheIndex(null);
        }
    };

    /**
     * True only with a bound cache, a non-empty URI and a file that exists at the path the cache
     * service gives for it.
     */
    private boolean cachedFileExists(String fileUri) {
        return cacheService != null && fileUri != null && fileUri.length() > 0
            && new File(cacheService.getFilePath(fileUri)).exists();
    }

    /**
     * A new pass is started on every call and the earlier one is cancelled, so cacheStatusTask holds
     * the only pass, which is the one onStop cancels.
     */
    private void startCacheStatusTask() {
        if (cacheStatusTask != null) cacheStatusTask.cancel(true);
        cacheStatusTask = new CacheStatusTask();
        if (cacheStatusTask != null) cacheStatusTask.execute();
    }

    /**
     * Background pass that corrects cache entries for every row and returns a Boolean that is true
     * when it wrote anything. onPostExecute refreshes the list only in that case. Each loop checks
     * isCancelled, so startCacheStatusTask and onStop can stop it between rows.
     */
    final class CacheStatusTask extends AsyncTask {
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean downloadsChanged = false;

            if (playlist != null && cacheService != null) {
                // Readable storage is needed for a downloaded entry to stay valid. Writable
                // storage is needed before queued downloads may start.
                boolean storageAvailable = StorageUtils.isExternalStorageReadable();
                boolean autoDownload = StorageUtils.isExternalStorageWritable();

                if (audioService != null) {
                    boolean playlistPlaying = playlist.matches(audioService.getPlaylist());
                    // When another playlist is playing, an empty item stands in for the current
                    // track. Rows are treated as current only when playlistPlaying is true as
                    // well.
                    AudioItem currentTrack = (playlistPlaying) ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track == null) continue;
                        String fileName = track.uri;
                        boolean isCurrentTrack = track.isSameItem(currentTrack);

                        if (cacheService.contains(fileName)) {
                            CacheItem cacheItem = cacheService.getItem(fileName);
                            // An entry marked downloaded loses that mark when storage cannot be
                            // read or its file is gone, for example after the file was removed
                            // outside the app.
                            if (cacheItem.downloaded && !(storageAvailable && cachedFileExists(fileName))) {
                                cacheService.setCached(fileName, false);
                                downloadsChanged = true;
                            }
                            CacheItem.CacheState cacheStatus = cacheItem.state;
                            // Queued items start downloading only when storage is writable,
                            // and only for remote tracks that are not live streams.
                            if (autoDownload && cacheStatus == CacheItem.CacheState.QUEUED) {
                                if (track.isRemote() && !track.source.isLiveStream()) {
                                    cacheService.download(track.uri, false, false);
                                }
                            } else if (cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING) {
                                if (!playlistPlaying || !isCurrentTrack) {
                                    cacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
                                    downloadsChanged = true;
                                }
                            }
                        }
                        
                        // The current row takes its state from the player: STREAMING when
                        // streaming, PLAYING otherwise, PAUSED when paused. When the player is
                        // neither playing nor paused, the row is left unchanged. Each write counts
                        // as a change, even when it repeats the old state.
                        if (playlistPlaying && isCurrentTrack) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheService.setStatus(fileName, CacheItem.CacheState.STREAMING);
                                    downloadsChanged = true;
                                } else {
                                    cacheService.setStatus(fileName, CacheItem.CacheState.PLAYING);
                                    downloadsChanged = true;
                                }
                            } else if (audioService.isPaused()) {
                                cacheService.setStatus(fileName, CacheItem.CacheState.PAUSED);
                                downloadsChanged = true;
                            }
                        }
                    }
                } else {
                    // With no player bound, only the downloaded-file check runs, since there is no
                    // current track to mark.
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track == null) continue;
                        String fileName = track.uri;
                        
                        if (cacheService.contains(fileName) && cacheService.getItem(fileName).downloaded
                            && !(storageAvailable && cachedFileExists(fileName))) {
                            cacheService.setCached(fileName, false);
                            downloadsChanged = true;
                        }
                    }
                }
            }
            return downloadsChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled pass is not applied, because a newer pass or onStop has taken over.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
    
    /**
     * True when the player is bound and holds a list that matches this screen's list.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null &&
            playlist.matches(audioService.getPlaylist()));
    }
    
    /**
     * Each run flips the time label between visible and invisible, using labelBlinkOn as the
     * phase.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (labelBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                labelBlinkOn = !labelBlinkOn;
            }
        }
    });
    
    /**
     * Copies the player position into the seek bar and time label, then posts itself again after
     * 1000 ms while the player is playing. It stops once playback stops or the seek bar has been
     * nulled by onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    
                    // A position of -1 means the player has none. The label then reads "0:00"
                    // instead of a formatted time.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(FormatUtils.formatTime(currentPosition));
                        }
                    } else {
                        seekBar.setProgress(currentPosition);
                        
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    
    /**
     * Starts a row through the player. It marks the row as current, hands the list to the player
     * and sends a play intent with the index. Without an adapter or a bound player, only the index
     * changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        EpisodeListAdapter adapter = ((EpisodeListAdapter) recyclerView.getAdapter());

        AudioItem track = (adapter != null) ? adapter.getItem(trackIndex) : null;

        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
            Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            if (audioIntent != null) {
                audioIntent.putExtra("com.garvalix.anak12345.extra.TRACK_INDEX", trackIndex);

                if (cacheService != null) {
                    // The cache keeps a resume position for each URI, and a negative value means
                    // none is stored. The rewind action writes 0, so the next play sends SEEK_TO
                    // 0.
                    int seekPos = cacheService.getIndex(track.uri);
                    if (seekPos >= 0) audioIntent.putExtra("com.garvalix.anak12345.extra.SEEK_TO", seekPos);
                }

                startService(audioIntent);

                // Forces showStatus to look the title view up again.
                trackTitleView = null;
                // The play intent doubles as the bind intent, so the player is bound here too if
                // it was not bound yet.
                if (!audioServiceBound) {
                    audioBindRequested = true;
                    bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }
    
    /**
     * Applies a repeat mode to the player and the playlist, and stores its name under REPEAT_MODE
     * in the shared preferences file named "com.garvalix.anak12345.SoundBoardActivity". commit
     * writes the value before returning. A toast is shown only for a non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("com.garvalix.anak12345.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }
    
    /**
     * Yields SEQUENTIAL, because the local starts out non-null. The builders and
     * PlaylistManagerReceiver stamp this value onto each playlist.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode activeShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (activeShuffleMode == null) {
            if (playlist != null) {
                activeShuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                activeShuffleMode = audioService.getShuffleMode();
            } else {
                activeShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        
        return activeShuffleMode;
    }
    
    /**
     * Stores the first fully visible row, with NO_POSITION counted as 0. When a playlist exists,
     * it also stores the playback state name and the current index in the activity's private
     * preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
            
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor prefsEdit = prefs.edit();
                if (prefsEdit != null) {

                    prefsEdit.putInt("listIndex", listIndex);
    
                    if (playlist != null) {
                        prefsEdit.putString("playerState", playlist.playbackState.name());
                        prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
    
                    prefsEdit.commit();
                }
            }
        }
    }
    
    /**
     * Keeps the share item pinned when shareMenuVisible is true and removes it otherwise. The
     * refresh item is kept only when needRefresh is true, and it is remembered so a spinner
     * requested earlier can be shown on it now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * The go-to-current-track item is visible only when the player holds this list and the
     * playlist has a current index other than -1.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            if (playlist != null && audioService != null) {
                boolean playlistPlaying = playlist.matches(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                item.setVisible((playlistPlaying && trackIndex != -1));
            } else {
                item.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Items handled here set processed. Anything left unprocessed, including the repeat items when
     * there is no playlist, goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
        // The scroll position is saved first, so updateList can scroll back to it once the
        // expanded playlist arrives.
        case R.id.refresh: {
                processed = true;

                savePlaybackState();
                expandPlaylist();
                
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;
        case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            }
            break;
        case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
            break;
        case R.id.repeat_mode_off: {
                if (playlist != null) {
                    processed = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
            }
            break;
        case R.id.repeat_mode_single: {
                if (playlist != null) {
                    processed = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
            }
            break;
        case R.id.repeat_mode_all: {
                if (playlist != null) {
                    processed = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
            }
            break;
        // With a prepared player, the text is listening_to with the player's now-playing text,
        // unless that text equals no_track, followed by a space and the URI. For example, text
        // "Show" and URI "x.mp3" give the listening_to text for "Show", then " x.mp3". Otherwise
        // the playlist's current item is used, and an empty result falls back to the screen title.
        case R.id.share: {
                String nowPlaying = "";
    
                if (audioService != null && audioService.isPrepared()) {
                    String streamTitle = audioService.getNowPlayingText();
                    if (streamTitle != null && streamTitle.length() > 0 && !streamTitle.equals(getString(R.string.no_track))) {
                        nowPlaying += getString(R.string.listening_to, streamTitle);
                    }
    
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null) {
                        String fileName = currentTrack.uri;
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += fileName;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentTrack = playlist.getCurrentItem();
                    nowPlaying += buildNowPlayingText(currentTrack);
                }
                
                if (nowPlaying.length() == 0) {
                    String productName = ActivityRegistry.getActivityTitle(this, themeId);
                    nowPlaying = getString(R.string.listening_to, productName);
                }
                
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                
                startActivity(sendIntent);
                processed = true;
            }
            break;
        case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                if (intent != null) {
                    startActivity(intent);
                }
                processed = true;
            }
            break;
        // A stop intent is sent only when the player is bound, but the item counts as handled
        // either way.
        case R.id.stop: {
                if ((audioService != null)) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
            }
            break;
        // Uses the same test as onPrepareOptionsMenu. Unlike onEpisodeClick, it starts the episode
        // screen directly, without the interstitial.
        case R.id.goto_current_track: {
                if (playlist != null && audioService != null) {
                    boolean playlistPlaying = playlist.matches(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    
                    if (playlistPlaying && trackIndex != -1) {
                        Intent intent = new Intent(this, Podcast30642_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    
                        intent.putExtra("TRACK_INDEX", trackIndex);
    
                        Podcast30642_PlaylistManager.setCurrentPlaylist(playlist);
    
                        startActivity(intent);
                    } else {
                    	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                processed = true;
            }
            break;
        }
        
        return processed || super.onOptionsItemSelected(item);
    }
    
    /**
     * Builds the row's menu. Each entry's group id names the action and its item id carries the
     * row, which onContextItemSelected reads back. Without a bound cache service, only track info
     * and share are offered.
     */
    @Override
    public final void onContextMenuCreate(ContextMenu menu, int position) {
        if ((playlist != null && playlist.isValidIndex(position))) {
            AudioItem track = playlist.getItem(position);

            if (track != null) {
                menu.setHeaderTitle(track.title);
                // Group 6 opens the track info dialogs.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            if (cacheService != null) {
                // Remote tracks that are neither local files nor cached get the download and
                // streaming entries. Every other track gets the play and delete entries below.
                if (track != null && (track.isRemote() && !track.isLocalFile() && !cacheService.isCached(track.uri))) {
                    if (downloadEnabled) {
                        CacheItem.CacheState downloadState = cacheService.getStatus(track.uri);
                        // Download is offered only when the track is not already queued,
                        // downloading, downloaded or playing.
                        boolean downloadable = (downloadState != CacheItem.CacheState.QUEUED
                            && downloadState != CacheItem.CacheState.DOWNLOADING
                            && downloadState != CacheItem.CacheState.DOWNLOADED
                            && downloadState != CacheItem.CacheState.PLAYING);
                        if (downloadable) {
                            // While the track is streaming, only the plain download is offered,
                            // not download-and-play.
                            if (cacheService.getStatus(track.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                        
                    if (cacheService.getStatus(track.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    
                    CacheItem.CacheState streamState = cacheService.getStatus(track.uri);
                    // Stream is offered unless the track is already streaming, downloading,
                    // downloaded or playing.
                    boolean streamable = (streamState != CacheItem.CacheState.STREAMING
                        && streamState != CacheItem.CacheState.DOWNLOADING
                        && streamState != CacheItem.CacheState.DOWNLOADED
                        && streamState != CacheItem.CacheState.PLAYING);
                    if (streamable) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }

                    boolean playlistSelected = (audioService != null && playlist.matches(audioService.getPlaylist()));
                    // A row counts as selected only when the player holds this list and the row is
                    // the list's current index. This also means audioService is non-null below.
                    boolean trackSelected = (playlistSelected) ? playlist.isCurrentIndex(position) : false;
                    
                    if (trackSelected && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    
                    if (trackSelected && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        // Rewind is offered for the current track when the player's position is
                        // past 0. For any other row, it is offered when the cache holds a resume
                        // position above 0.
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getIndex(track.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean playlistSelected = (audioService != null && playlist.matches(audioService.getPlaylist()));
                    boolean trackSelected = (playlistSelected) ? playlist.isCurrentIndex(position) : false;

                    // This branch reads the playlist's stored playback state, not the player's.
                    AudioService.PlaybackState playbackState = playlist.playbackState;
                    // Play is offered unless this row is selected and already playing.
                    if (!trackSelected || (playbackState != AudioService.PlaybackState.Playing)) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    
                    if (trackSelected) {
                        // A track that is preparing can be paused as well.
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getIndex(track.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete is offered only when the cache reports the track as cached.
                    if (track != null && cacheService.isCached(track.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Acts on the entries built by onContextMenuCreate. Every known group marks the item as
     * handled even when its guard blocks any action, and unknown groups go straight to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean processed;
        // The item id is the row position set in onContextMenuCreate. -1 means the item did
        // not come from that menu.
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
            // Setting a sound needs WRITE_SETTINGS first. Without it, handleWriteSettingsAction
            // sends the user to the system settings screen, and onActivityResult continues to the
            // storage step.
            case 1: // Set as ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        handleStorageAction(1, index);
                    } else {
                        handleWriteSettingsAction(1, index);
                    }
                }
                break;
            case 2: // Set as notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleStorageAction(2, index);
                    } else {
                        handleWriteSettingsAction(2, index);
                    }
                }
                break;
            case 3: // Set as alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleStorageAction(3, index);
                    } else {
                        handleWriteSettingsAction(3, index);
                    }
                }
                break;
            // The text is built by buildNowPlayingText. When that text is empty, the screen title
            // is used instead.
            case 4: // Share
                if (shareEnabled) {
                    Intent shareIntent = null;
                    
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            String nowPlaying = buildNowPlayingText(selectedItem);
                            
                            if (nowPlaying.length() == 0) {
                                String productName = ActivityRegistry.getActivityTitle(this, themeId);
                                nowPlaying = getString(R.string.listening_to, productName);
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                // Get info
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        track.source.isLiveStream();
                        // pendingTrack must be set before showDialog(3), because onPrepareDialog
                        // for dialog 3 reads it to start the fetch.
                        pendingTrack = track;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if ((selectedItem != null && selectedItem.isRemote())
                        && (!selectedItem.source.isLiveStream())) {
                        // With the cache bound, the download is started directly. Otherwise a
                        // DOWNLOAD intent carries the URI and AUTOPLAY true.
                        // AudioCacheServiceReceiver reads AUTOPLAY from the DOWNLOADED broadcast
                        // to start playback.
                        if (cacheService != null) {
                            cacheService.download(selectedItem.uri, false, true);
                        } else {
                            Intent downloadIntent = new Intent("com.garvalix.anak12345.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            if (downloadIntent != null) {
                                downloadIntent.putExtra("com.garvalix.anak12345.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.garvalix.anak12345.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                        }
                        
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                // Download
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if ((selectedItem != null && selectedItem.isRemote())
                        && (!selectedItem.source.isLiveStream())) {
                        // Same as group 11 but with AUTOPLAY false, so the finished download does
                        // not start playing.
                        if (cacheService != null) {
                            cacheService.download(selectedItem.uri, false, false);
                        } else {
                            Intent downloadIntent = new Intent("com.garvalix.anak12345.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            if (downloadIntent != null) {
                                downloadIntent.putExtra("com.garvalix.anak12345.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.garvalix.anak12345.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;
            case 13:
                // Cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            case 14:
                // Stream
                playTrack(index);
                
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15: // Play
                playTrack(index);
                
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause is sent only when the row is the current track of the list the player holds.
            case 16: // Pause
                if (audioService != null && playlist != null) {
                    boolean playlistSelected = playlist.matches(audioService.getPlaylist());
                    boolean trackSelected = (playlistSelected && playlist.isCurrentIndex(index));
                    
                    if (playlistSelected && trackSelected) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case 17:
                // Stop
                if (audioService != null && playlist != null) {
                    boolean playlistSelected = playlist.matches(audioService.getPlaylist());
                    boolean trackSelected = (playlistSelected && playlist.isCurrentIndex(index));
                    
                    if (playlistSelected && trackSelected) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case 18:
                // Rewind
                if (audioService != null && playlist != null) {
                    // For the current track, the player seeks to 0 and the stored resume position
                    // is reset as well. For any other row, only the stored position is reset, so
                    // the next playTrack sends SEEK_TO 0. The list is refreshed so the rewind
                    // entry and row state update.
                    boolean rewound = false;
                    boolean playlistSelected = playlist.matches(audioService.getPlaylist());
                    boolean trackSelected = (playlistSelected && playlist.isCurrentIndex(index));
                    
                    if (playlistSelected && trackSelected) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        audioService.seekTo(0);
                        if (cacheService != null) cacheService.setIndex(playlist.getUri(index), 0);
                        rewound = true;
                    } else if (cacheService != null) {
                        cacheService.setIndex(playlist.getUri(index), 0);
                        rewound = true;
                    }
                    
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            // With the cache bound, the file is deleted directly. Otherwise a DELETE intent with
            // the URI is sent. The DELETED broadcast then shows a toast when the URI belongs to
            // this playlist.
            case 19:
                // Delete downloaded file
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(selectedItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.garvalix.anak12345.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            if (deleteIntent != null) {
                                deleteIntent.putExtra("com.garvalix.anak12345.extra.FROM_URI", selectedItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                }
                break;
            // Unknown groups return the superclass result directly and never set processed.
            default:
                return super.onContextItemSelected(item);
            }
            processed = true;
        } else {
            processed = super.onContextItemSelected(item);
        }
        
        return processed;
    }
    
    /**
     * Equal to the ringtone type 1, so the REQUEST_WRITE_STORAGE case in
     * onRequestPermissionsResult handles a ringtone request.
     */
    static final int REQUEST_WRITE_STORAGE = 1;

    /**
     * type (1 ringtone, 2 notification, 3 alarm) doubles as the permission request code, so
     * onRequestPermissionsResult can map the answer back to a sound type. The chosen type and row
     * are kept in requestCode and pendingTrackIndex across the dialog and the permission prompt.
     * -1 in both means nothing is pending.
     */
    private void handleStorageAction(int type, int index) {
        requestCode = type;
        pendingTrackIndex = index;
        
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            // Explain to the user why we need to write files.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // OK requests the permission using the stored requestCode, which is the sound
                // type. Cancel, any other button, or dismissing the dialog clears the pending
                // pair.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast30642.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    Podcast30642.this.requestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Podcast30642.this.requestCode = -1;
                                Podcast30642.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            Podcast30642.this.requestCode = -1;
                            Podcast30642.this.pendingTrackIndex = -1;
                        }
                    });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
            // With the permission already granted, the sound is set at once and the pending pair
            // is cleared.
            case 1:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            requestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    
    /**
     * One click listener serves both buttons and tells them apart by the which argument. The
     * cancel listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String dialogMessage, DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Podcast30642.this)
            .setMessage(dialogMessage)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog alertDialog = dialogBuilder.create();
        if (alertDialog != null) {
            alertDialog.show();
        }
    }

    /**
     * The request code is the sound type, 1 to 3. Empty or denied grant results set nothing. The
     * pending pair is cleared afterwards on every path, including codes passed on to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
        case REQUEST_WRITE_STORAGE:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission was granted.
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission was granted.
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission was granted.
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        this.requestCode = -1;
        this.pendingTrackIndex = -1;
    }
    
    /**
     * Activity-result code for the system write-settings screen. It is kept apart from the
     * permission codes 1 to 3.
     */
    static final int REQUEST_WRITE_SETTINGS = 50;
    
    /**
     * Stores the type and row, explains the need, and on OK opens the system write-settings screen
     * for this package. onActivityResult checks again on return and continues to
     * handleStorageAction.
     */
    private void handleWriteSettingsAction(int type, int index) {
        requestCode = type;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri packageUri = Uri.parse("package:com.garvalix.anak12345");
                        permissionIntent.setData(packageUri);
                        startActivityForResult(permissionIntent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Podcast30642.this.requestCode = -1;
                        Podcast30642.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    Podcast30642.this.requestCode = -1;
                    Podcast30642.this.pendingTrackIndex = -1;
                }
            });
    }
    
    /**
     * Before Android M, no runtime WRITE_SETTINGS check exists, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        
        return canWrite;
    }
    
    /**
     * Forgets the finished info fetch and its track, so a restart does not fetch again.
     */
    void clearPendingTrack() {
        trackInfoTask = null;
        pendingTrack = null;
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
     * Clears the fetch state, then posts the UI work to the main-thread handler. It builds the
     * title as the item title, two line separators and the result title. For example, "Ep 1" and
     * "Live" give "Ep 1", a blank line, then "Live". A non-empty result adds a server block of
     * five lines: status, listeners, peak, max and bitrate. Artist, album and year are blanked, so
     * those sections hide in dialog 2.
     */
    void onTrackInfoReady(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // Compared by reference with DownloadResult.empty(). An absent or empty result
                    // gives only the item title and no server block.
                    if (result != null && result != DownloadResult.empty()) {
                        String sysLine = System.getProperty("line.separator");

                        if (result.getTitle().length() > 0) {
                            trackInfoTitle = item.title + sysLine + sysLine + result.getTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A serverStatus other than 0 reads as online. Exactly 0 reads as offline.
                        String serverMessage = (result.serverStatus != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);

                        trackInfoShoutcast = serverMessage + sysLine
                            + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + sysLine
                            + getString(R.string.metadata_peak_listeners, result.peakListeners) + sysLine
                            + getString(R.string.metadata_max_listeners, result.maxListeners) + sysLine
                            + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }
    
    /**
     * True for a non-null URI that differs from lastBadHtml. A null URI gives false.
     */
    private boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }
    
    /**
     * Dialog 2 inflates the info layout and keeps it in infoDialogView, where onPrepareDialog and
     * onSaveInstanceState can reach it. Dialog 3 is an indeterminate progress dialog; cancelling
     * it stops the fetch and removes the dialog so the next showDialog(3) builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        LayoutInflater inflater;
        switch (id) {
        case 2:
            inflater = LayoutInflater.from(this);
            infoDialogView = inflater.inflate(R.layout.audio_track_info, null);
            
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setView(infoDialogView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Cleared so that a recreated activity does not show the dialog again.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            break;
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrack = null;
                        removeDialog(3);
                    }
                }
            });
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }
    
    /**
     * Runs on every showDialog, including dialogs restored after recreation. For dialog 2 it fills
     * the sections. For dialog 3 it starts the fetch, so a restored progress dialog resumes the
     * work described by pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        if (id == 2) {
            if (showingTrackInfo && infoDialogView != null) {
                TextView titleText;
                ScrollView scrollview;
                View headingView;
                View lineView;
                TextView infoText;

                titleText = (TextView) infoDialogView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows track_has_no_title instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                headingView = infoDialogView.findViewById(R.id.artist_heading);
                lineView = infoDialogView.findViewById(R.id.artist_line);
                infoText = (TextView) infoDialogView.findViewById(R.id.artist_text);
                // Each section's heading, rule and text are shown only when its value is
                // non-empty. Otherwise all three are GONE, leaving no gap.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (infoText != null) {
                        infoText.setText(trackInfoArtist);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (infoText != null) infoText.setVisibility(View.GONE);
                }
                
                headingView = infoDialogView.findViewById(R.id.album_heading);
                lineView = infoDialogView.findViewById(R.id.album_line);
                infoText = (TextView) infoDialogView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (infoText != null) {
                        infoText.setText(trackInfoAlbum);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (infoText != null) infoText.setVisibility(View.GONE);
                }

                headingView = infoDialogView.findViewById(R.id.year_heading);
                lineView = infoDialogView.findViewById(R.id.year_line);
                infoText = (TextView) infoDialogView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (infoText != null) {
                        infoText.setText(trackInfoYear);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (infoText != null) infoText.setVisibility(View.GONE);
                }
                
                headingView = infoDialogView.findViewById(R.id.shoutcast_heading);
                lineView = infoDialogView.findViewById(R.id.shoutcast_line);
                infoText = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (infoText != null) {
                        infoText.setText(trackInfoShoutcast);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (infoText != null) infoText.setVisibility(View.GONE);
                }
                
                headingView = infoDialogView.findViewById(R.id.description_heading);
                lineView = infoDialogView.findViewById(R.id.description_line);
                infoText = (TextView) infoDialogView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (infoText != null) {
                        infoText.setText(trackInfoDescription);
                        infoText.setVisibility(View.VISIBLE);
                        
                        scrollview = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            final ScrollView scrollView = scrollview;
                            // The scroll is posted so it runs after layout, once the description
                            // has a height to scroll through.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    int y = Podcast30642.this.trackInfoScrollY;
                                    scrollView.scrollTo(0, y);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (infoText != null) infoText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // A live stream gets a remote fetch unless its URI equals lastBadHtml, in which case
            // an empty result is delivered at once. Other tracks are read from an asset or a URL.
            final AudioItem track = pendingTrack;
            if (track != null) {
                if (track.source.isLiveStream()) {
                    if (hasNewHtml(track.uri)) {
                        pendingTrack = track;
                        BackgroundTaskListener listener = new BackgroundTaskListener() {
                            @Override
                            public final void onTaskDone(DownloadResult result) {
                                onTrackInfoReady(track, result);
                            }
                        };
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(track.uri);
                    } else {
                        DownloadResult empty = DownloadResult.empty();
                        onTrackInfoReady(track, empty);
                    }
                } else {
                    pendingTrack = track;
                    BackgroundTaskListener listener = new BackgroundTaskListener() {
                        @Override
                        public final void onTaskDone(DownloadResult result) {
                            onTrackInfoReady(track, result);
                        }
                    };

                    if (track.isAsset()) {
                        AssetTrackInfoLoader assetTask = new AssetTrackInfoLoader(listener);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = track.uri;
                            String folder = playlist.folder;
                            // Uses folder/file when the playlist has a folder. For example, folder
                            // "audio" and file "ep1.mp3" give "audio/ep1.mp3".
                            String assetPath = (folder != null && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                            AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
                            assetTask.execute(descriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        onTrackInfoReady(track, DownloadResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        UrlTrackInfoTask remoteInfoTask = new UrlTrackInfoTask(listener);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(track.uri);
                    }
                }
            } else if (handler != null) {
                // Without a pending track, the restored progress dialog is removed in a posted
                // runnable rather than during preparation.
                handler.post(new Runnable() { // Defer dialog action
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * On return from the write-settings screen, the permission is checked again. If it was granted
     * and a request is pending, the flow continues to the storage permission; if not, the pending
     * pair is cleared. The superclass sees every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
        case REQUEST_WRITE_SETTINGS:
            if (canWriteSettings()) {
                if (this.requestCode != -1 && this.pendingTrackIndex != -1) {
                    handleStorageAction(this.requestCode, this.pendingTrackIndex);
                }
            } else {
                this.requestCode = -1;
                this.pendingTrackIndex = -1;
            }
            break;
        default:
            break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Sets a row as a system sound. It needs mounted external storage, a playlist and a valid
     * index. Live streams are refused, and a ringtone needs a phone. The work is then handed to
     * SetRingtoneService together with the item, the playlist folder and the type.
     */
    private void setAsSound(int itemIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selectedItem = (playlist.isValidIndex(itemIndex)) ? playlist.getItem(itemIndex) : null;

                if (selectedItem != null) {
                    if (selectedItem.source.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // hasPhone is false only when a TelephonyManager exists and reports
                        // PHONE_TYPE_NONE. A missing manager counts as a phone.
                        boolean hasPhone = !(telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);

                        // A ringtone can't be set on a device without telephony.
                        if (!hasPhone && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.garvalix.anak12345.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.garvalix.anak12345.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.garvalix.anak12345.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String soundName = getSoundName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundName), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Maps the three RingtoneManager types to their labels and throws for any other value.
     * setAsSound is called only with those three.
     */
    private String getSoundName(int type) {
        String soundName;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            soundName = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            soundName = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            soundName = getString(R.string.alarm_sound);
            break;
        default:
        	throw new IllegalArgumentException("Invalid type: " + type);
        }
        return soundName;
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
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
     * Builds "title (album, artist, date) uri" and wraps it in listening_to. For example, title
     * "Ep 1", album "A", artist "B", no date and uri "u.mp3" give "Ep 1 (A, B) u.mp3". Without a
     * title, only the URI is used; without either, the text is empty.
     */
    private String buildNowPlayingText(AudioItem track) {
        String nowPlaying = "";
        if (track != null) {
            String trackTitle = track.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                nowPlaying = trackTitle;

                String trackAlbum = track.album;
                String trackArtist = track.artist;
                String trackDate = track.pubDate;
                boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean hasDate = (trackDate != null && trackDate.length() > 0);
                // The parentheses appear only when album, artist or date is present. The parts are
                // joined with ", ", and the date is parsed by DateParser and shown with an
                // abbreviated month.
                if (hasAlbum || hasArtist || hasDate) {
                    nowPlaying += " (";
                    if (hasAlbum) {
                        nowPlaying += trackAlbum;
                        if (hasArtist) {
                            nowPlaying += ", " + trackArtist;
                        }
                        if (hasDate) {
                            Date date = DateParser.parse(trackDate);
                            nowPlaying += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_MONTH);

                        }
                    } else if (hasArtist) {
                        nowPlaying += trackArtist;
                        if (hasDate) {
                            Date date = DateParser.parse(trackDate);
                            nowPlaying += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (hasDate) {
                        Date date = DateParser.parse(trackDate);
                        nowPlaying += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_ABBREV_MONTH);
                    }
                    nowPlaying += ")";
                }

                if (nowPlaying.length() > 0) {
                    nowPlaying += " ";
                }
                nowPlaying += track.uri;
            } else {
                String fileName = track.uri;
                if (fileName != null && fileName.length() > 0) {
                    nowPlaying = track.uri;
                }
            }
        }
        
        // A non-empty text is wrapped in listening_to, and an empty text is returned as it is, so
        // callers can fall back to the screen title.
        String msg = (nowPlaying.length() > 0) ? getString(R.string.listening_to, nowPlaying) : nowPlaying;
        return msg;
    }

    /**
     * Handles the control buttons. Play starts the player at the playlist's current index, or at 0
     * without a playlist. Prev and next go to the player when it holds this list, and otherwise
     * only move the local index and refresh the rows. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS,
     * then back to OFF, with a toast for each step.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();

            if (viewId == R.id.play) {
                if ((audioService != null)) {
                    // The player receives this list before the play intent, so TRACK_INDEX refers
                    // to this list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int startTrackIndex = ((playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.garvalix.anak12345.extra.TRACK_INDEX", startTrackIndex);
                    intent.putExtra("com.garvalix.anak12345.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if ((audioService != null)) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if ((audioService != null)) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlaylistActive())  {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistActive())  {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String msg = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String msg = getString(R.string.audio_shuffle_is_off);
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Without a playlist the cycle starts from OFF, so the first tap selects
                // ONE_TRACK. That mode is still stored in preferences and sent to a bound player.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                if (repeatMode != null) {
                    switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        this.setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        this.setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        this.setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it records the
     * request, and onCreateOptionsMenu replays it.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressPending = false;
        } else {
            refreshProgressPending = true;
        }
    }

    /**
     * The pending request is cleared even when there is no menu item to collapse.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressPending = false;
    }

    // Hands the new playlist to the player, keeping the current track index in step with the player's track.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // When the player already holds this screen's own instance, the index is left as it is.
        // Otherwise a non-matching player list makes the method return without handing over the
        // new list. For a matching list, the player's current item is found in the new list, first
        // by indexOf and then by URI. For example, an episode added at the top moves the playing
        // item from index 3 to 4.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkInstances();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    // The player's own index is trusted only when it points at the item the player
                    // is actually playing.
                    if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            serviceIndex = newPlaylist.indexOf(track);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(track.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // The player's playback state is copied, so rows and menus show the real state for
                // the new instance.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's playlist, apply the repeat and shuffle modes,
     * sync it with the player and refresh the list. LOADED also saves the playlist, and EXPANDED
     * hides the spinner. NOT_LOADED starts an expansion. An ERROR carrying ERROR_EXPANDING hides
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.garvalix.anak12345.Podcast30642.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced. It is true when the player has no
                // list or holds one matching the old list, and in that case the player is given
                // the new list below.
                boolean serviceTracks = (audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast30642_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);
                   
                    updateList();
                    savePlaylist();

                    if (serviceTracks) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }                    
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.garvalix.anak12345.Podcast30642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.garvalix.anak12345.Podcast30642.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceTracks = (audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast30642_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    updateList();
                        
                    if (serviceTracks) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }                    
                    
                    supportInvalidateOptionsMenu();
                }

                hideRefreshProgress();
            } else if ("com.garvalix.anak12345.Podcast30642.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.garvalix.anak12345.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
     * Ignores every broadcast unless the player holds this screen's list. STATE_CHANGED refreshes
     * the rows, POSITION_CHANGED moves the seek bar and time label, and ERROR shows the message in
     * the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistActive()) {
                if ("com.garvalix.anak12345.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.garvalix.anak12345.extra.STATE");
                    intent.getIntExtra("com.garvalix.anak12345.extra.PLAYER_TYPE", 0);
                    
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else if ("com.garvalix.anak12345.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing SEEK_POSITION extra reads as position 0.
                        int currentPosition = intent.getIntExtra("com.garvalix.anak12345.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(currentPosition);
                        
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(FormatUtils.formatTime(currentPosition));
                        }
                    }
                } else if ("com.garvalix.anak12345.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else if ("com.garvalix.anak12345.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.garvalix.anak12345.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.garvalix.anak12345.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        showStatus(errorMessage);
                    }
                }
            }
        }
    }
    
    /**
     * Not limited to the playing list. Status changes refresh the rows. A finished or
     * already-cached download with AUTOPLAY starts the matching row. A deletion of one of this
     * list's files shows a toast. A load of this screen's cache file starts another status pass.
     * Errors show a toast.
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
                String fileName = intent.getStringExtra("com.garvalix.anak12345.extra.FROM_URI");
                if ((fileName != null && fileName.length() > 0)) {
                    int trackIndex = -1;
                    if (playlist != null) {
                        // URIs that are not in this playlist give -1, and those broadcasts are
                        // ignored.
                        trackIndex = playlist.indexOfUri(fileName);
                    }
                    
                    if (trackIndex != -1) {
                        if (intent.getBooleanExtra("com.garvalix.anak12345.extra.AUTOPLAY", false)) {
                            if (audioService != null) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setUseCache(true);
                            }
                            // Uses the fixed play action and AudioService class instead of the
                            // bound instance, so playback can start before the player is bound.
                            // bindPlayer then binds it.
                            Intent audioIntent = new Intent("com.garvalix.anak12345.audio.action.PLAY", null, Podcast30642.this, AudioService.class);
                            if (audioIntent != null) {
                                audioIntent.putExtra("com.garvalix.anak12345.extra.TRACK_INDEX", trackIndex);
                                audioIntent.putExtra("com.garvalix.anak12345.extra.PLAYER_TYPE", 2);
                                startService(audioIntent);
                                bindPlayer();
                            }
                        }
                    }
                }
            } else if ("com.garvalix.anak12345.AudioCache.broadcast.DELETED".equals(action)) {
                String fileName = intent.getStringExtra("com.garvalix.anak12345.extra.FROM_URI");
                if ((fileName != null && fileName.length() > 0)) {
                    int trackIndex = -1;
                    if (playlist != null) {
                        trackIndex = playlist.indexOfUri(fileName);
                    }
                    
                    if (trackIndex != -1) {
                        Toast.makeText(Podcast30642.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.garvalix.anak12345.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.garvalix.anak12345.extra.FILENAME");
                // Only this screen's cache file triggers a pass, since loads of other files do not
                // affect these rows.
                if (fileName != null && fileName.equals("Podcast30642_cache.dat")) {
                    startCacheStatusTask();
                    
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.garvalix.anak12345.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.garvalix.anak12345.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.garvalix.anak12345.extra.ERROR_MESSAGE");
                if ((errorMessage != null && errorMessage.length() > 0)) {
                    Toast.makeText(Podcast30642.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    
    /**
     * Asks the manager to load the saved JSON playlist, passing the age limit. The answer comes as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver turns the latter into an expansion.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.garvalix.anak12345.Podcast30642.PlaylistManager.action.LOAD", null, this, Podcast30642_PlaylistManager.class);
        intent.putExtra("com.garvalix.anak12345.PlaylistManager.extra.FILENAME", "Podcast30642_playlist.json");
        intent.putExtra("com.garvalix.anak12345.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }
    
    /**
     * Publishes the current playlist through the manager's static holder, then sends SAVE with the
     * same JSON file name that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.garvalix.anak12345.Podcast30642.PlaylistManager.action.SAVE", null, this, Podcast30642_PlaylistManager.class);
        intent.putExtra("com.garvalix.anak12345.PlaylistManager.extra.FILENAME", "Podcast30642_playlist.json");
        Podcast30642_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    /**
     * The message is stored first, so it survives recreation even when the title view cannot be
     * found.
     */
    private void showStatus(String msg) {
        statusText = msg;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(msg);
        }
    }
    
    /**
     * Binds with the START action and player type 2. The two flags make repeated calls harmless
     * until onStop or the connection resets them.
     */
    private void bindPlayer() {
        if (!audioServiceBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent audioIntent = new Intent("com.garvalix.anak12345.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.garvalix.anak12345.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }
}
