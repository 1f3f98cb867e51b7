/*
 * Shows a fixed list of audio tracks in a RecyclerView and drives a bound AudioService by sending
 * it play, pause, stop, next and previous intents. It keeps the seek bar, time labels, title and
 * play/pause buttons in step with the service's broadcasts. When the playlist cannot be expanded,
 * onCreate builds it straight from resource arrays. Otherwise a playlist manager service loads,
 * expands and saves it as a JSON file, and the result comes back as a broadcast plus a static
 * current playlist. The service is bound and the receivers are registered in onStart, and both are
 * undone in onStop, so audioService may be null or stale between those calls. Context menus set
 * ringtone, notification or alarm sounds after write-settings and storage permission steps, and
 * open a track-info dialog filled by background tasks.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Audio251200 extends AndromoActivity
                       implements View.OnClickListener
                                , EpisodeListAdapter.OnEpisodeClickListener
                                , EpisodeListAdapter.OnContextMenuCreateListener
                                , PlaylistAdapterBase.OnPlaylistItemListener
                                , PlaylistAdapterBase.OnPlaylistChangeListener
{
	private static boolean sFlag = true;
	/**
	 * One checker shared by every instance; isParentReachable asks it about the "material" parent.
	 */
	private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

	/**
	 * Stays -1 until onCreate looks the activity up in ActivityRegistry. The share actions pass it
	 * to getActivityTitle for their fallback text.
	 */
	int themeIndex = -1;
	
	/**
	 * Set only by onToolbarSwatchReady when a real color arrives, and then painted behind the
	 * music controls.
	 */
	private int toolbarColor;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The list shown by the adapter. onServiceConnected and the manager broadcasts can replace it
	 * with the service's playlist or the manager's playlist, so it may be the very object the
	 * service plays from.
	 */
	private Playlist playlist;
	/**
	 * Holds 1, 2 or 3 for ringtone, notification or alarm, and -1 when nothing is pending. The
	 * same value serves as the permission request code, which lets onRequestPermissionsResult map
	 * the answer back.
	 */
	private int pendingRingtoneType = -1;
	/**
	 * Playlist index of the track waiting for a permission answer, or -1. Both pending fields are
	 * set and cleared together.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Inflated by onCreateDialog(2) and kept so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;

	/**
	 * Vertical offset of the info dialog's ScrollView. It is saved with the instance state and
	 * applied again when the description is shown.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	/**
	 * Multi-line server status block built by setTrackInfoText, or empty for a plain track; an
	 * empty value hides its section of the dialog.
	 */
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
	 * across recreation and compared with the no_track string when playback stops.
	 */
	private String statusText;
	
	/**
	 * Set in onCreateOptionsMenu only while the refresh action is kept; null before the menu
	 * exists or when refresh was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the menu existed, so onCreateOptionsMenu can start it
	 * once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True for expandable playlists, so the options menu keeps the refresh item.
	 */
	private boolean needRefreshAction;
	
	/**
	 * True while the info dialog is open; the dialog's OK and cancel clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Track whose info is being fetched. It is saved as a Parcelable so a recreated activity can
	 * resume the fetch through dialog 3.
	 */
	AudioItem pendingItem;
	/**
	 * Running info task; cancelled by dialog 3's cancel listener and by onDestroy.
	 */
	AsyncTask pendingTask;
	/**
	 * Compared with a track URI by isTrackChanged and saved under the key "LastBad7Html". It is
	 * volatile because callbacks may touch it from other threads.
	 */
	volatile String lastBadHtml;
	
	private CacheSyncTask cacheSyncTask;
	private CacheIndex cacheIndex;
	
	/**
	 * The play and pause views are found lazily and cached; updatePlayPauseButtons keeps exactly
	 * one of the two visible.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView totalTimeView;
	private TextView currentTimeView;
	/**
	 * Cleared in onStop and playTrack so the next updateSeekBar fetches the title from the service
	 * again.
	 */
	private TextView trackTitleView;
	/**
	 * Cleared in onStop, which makes a still-queued progressUpdater run do nothing.
	 */
	private SeekBar seekBar;
	
	/**
	 * Read again in every onStart from PodcastPreferences.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	
	private boolean playlistExpandable;
	/**
	 * True only when the activity was created without saved state, and cleared after the first
	 * auto-play decision, whether in refreshPlaylistAdapter or onServiceConnected.
	 */
	private boolean freshStart;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in each onPause.
	 */
	private boolean retainInstance;
	
	/**
	 * Both colors start at the same translucent white until applyToolbarColor recomputes them.
	 * activeColor tints enabled controls; dimmedColor tints shuffle and repeat while they are off.
	 */
	private int activeColor = 0xdfffffff;
	private int dimmedColor = 0xdfffffff;
	
	/**
	 * serviceBound turns true only when the connection arrives. bindRequested turns true as soon
	 * as bindService is called, so onStart never binds twice while a bind is still pending.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * These flags decide which context-menu entries onContextMenuCreate adds and which
	 * onContextItemSelected acts on, and whether the toolbar share action is shown.
	 */
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;
	
	/**
	 * Visibility of the current-time label on the next blink tick; the blink runnable flips it
	 * each time.
	 */
	private boolean blinkVisible = false;
	
	/**
	 * Created while the activity is constructed, so its posts run on the main thread; background
	 * callbacks use it to reach the UI.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Display rotation recorded at creation.
	 */
	private int lastRotation = -1;
	
	
	@Override
	protected boolean isParentReachable() {
		return parentHelper.isParentReachable(this, "material");
	}

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
       // Parent activity class names come from the activity_000_classes string array.
       return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio251200_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

	/**
	 * Builds the controls, restores saved state, then gets a playlist in one of three ways. It may
	 * build one from resources, ask the manager to load one, or wait for a load or expansion
	 * already under way. Finally it sets volume routing, the ad and colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Audio251200_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

        if (viewStub != null) {
			// With NO_ID the inflated root keeps the id declared in the music_controls layout
			// instead of taking the stub's id.
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// Set up button listeners
		if (playButton == null) {
			// The lookup runs only when the field is still empty, so a view cached earlier is
			// reused.
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null){
			pauseButton.setOnClickListener(this);
		}
		
		// Set up other button listeners
		{
			// Each transport button is found separately and wired only if this layout contains it;
			// the onClick dispatch tells them apart by id.
			ImageButton btn = (ImageButton) findViewById(R.id.prev);
			if (btn != null) {
				btn.setOnClickListener(this);
			}
		}
		{
			ImageButton btn = (ImageButton) findViewById(R.id.next);
			if (btn != null) {
				btn.setOnClickListener(this);
			}
		}
		{
			ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
			if (btn != null) {
				btn.setOnClickListener(this);
			}
			
		}
		{
			ImageButton btn = (ImageButton) findViewById(R.id.indicator_repeat);
			if (btn != null) {
				btn.setOnClickListener(this);
			}
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
    	// The list size does not depend on its contents, which lets RecyclerView skip some layout
    	// passes on adapter changes.
    	recyclerView.setHasFixedSize(true);
    	layoutManager = new LinearLayoutManager(this);
    	recyclerView.setLayoutManager(layoutManager);
    	
    	if (themeIndex == -1) {
			themeIndex = ActivityRegistry.getActivityIndex(this);
    	}

		boolean gettingNewTrackInfo = false;
		
		// The keys read here match those written in onSaveInstanceState. gettingNewTrackInfo is
		// true when an info fetch was pending or the info dialog was open.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			gettingNewTrackInfo = (pendingItem != null || showingTrackInfo);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Shows the restored status at once; setTrackTitle also writes statusText back.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// Recreated activities start with freshStart false, so they never auto-play the first
		// track.
		freshStart = (savedInstanceState == null);

		// When the manager is already loading or expanding, its broadcast will deliver the
		// playlist, so no new request is sent here.
		if (!Audio251200_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio251200_track_types, R.array.Audio251200_track_files);
			if (playlistExpandable) {
				// Expandable playlists keep the refresh action and are loaded from the saved file
				// first. A missing file leads to expandPlaylist through the PLAYLIST_NOT_LOADED
				// broadcast.
				needRefreshAction = true;
				// load the playlist, then expand
				long maxAgeMillis = (
					(showingTrackInfo || gettingNewTrackInfo) 
					? 0 
					: 86400000L //24 * 60 * 60 * 1000 : 24 hours
				);
				// The age limit is 0 while track info was showing or being fetched, and 86400000
				// ms otherwise, which is 24 × 60 × 60 × 1000.
				loadPlaylist(maxAgeMillis);
			}
			else {
				// build the playlist here and load the adapter view
		    	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		    	expander.playlistId = "Audio251200/playlist_651337_647135_251200";
		    	Playlist.PlaylistExpander builder = expander.fromResources(this, R.array.Audio251200_track_files, R.array.Audio251200_track_titles, R.array.Audio251200_track_descriptions, R.array.Audio251200_track_types);

				builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();

		    	// set local classname
		    	builder.className = getClass().getName();
				
		    	playlist = builder.build();
		    	
		    	// Creates or updates the adapter and may auto-play, provided the service is
		    	// already connected.
		    	refreshPlaylistAdapter();
			}
		}
		else {
			// A fresh start during a busy manager still needs the expandable flag; after
			// recreation the saved flag is used instead.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio251200_track_types, R.array.Audio251200_track_files);
			}

			if (Audio251200_PlaylistManager.isExpanding(this)) {
				// The spinner request is stored until the refresh menu item exists.
				showRefreshAction();
			}
		}
		
    	// Makes the hardware volume keys change the music stream while this screen is in front.
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout);
		
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		// getRotation returns one of the Surface.ROTATION_* constants.
		Display activeDisplay = wm.getDefaultDisplay(); 
		if (activeDisplay != null) {
			lastRotation = activeDisplay.getRotation();
		}

		// -1 takes the colors from the toolbar theme
		applyToolbarColor(-1);
	}

	/**
	 * With -1 the active color is the contrast of the toolbar theme's primary dark color; any
	 * other value is used directly. The dimmed color is the primary dark blended with the active
	 * color, and equals the active color when the theme attribute is missing. Since -1 is also
	 * 0xFFFFFFFF, an opaque white argument takes the theme path. All control views are then
	 * tinted; shuffle and repeat get the dimmed color.
	 */
	private void applyToolbarColor(int toolbarColor) {
		if (toolbarColor == -1) {
			int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			// A missing toolbar_theme attribute gives 0 and leaves activeColor at its previous
			// value.
			if (themeResId != 0) {
				this.activeColor = ThemeUtils.getContrastColor(ThemeUtils.getPrimaryDarkColor(this, themeResId));
			}
		}
		else {
			activeColor = toolbarColor;
		}
		
		dimmedColor = activeColor;
		int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			int primaryDarkColor = ThemeUtils.getPrimaryDarkColor(this, themeResId);
			dimmedColor = ThemeUtils.blendColors(primaryDarkColor, activeColor);
		}
		
		ImageView btn = (ImageView) findViewById(R.id.play);
		if (btn != null) {
			btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		btn = (ImageView) findViewById(R.id.pause);
		if (btn != null) {
			btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView txt = (TextView) findViewById(R.id.track_title);
		if (txt != null) {
			txt.setTextColor(activeColor);
		}
		txt = (TextView) findViewById(R.id.time_current);
		if (txt != null) {
			txt.setTextColor(activeColor);
		}
		btn = (ImageView) findViewById(R.id.prev);
		if (btn != null) {
			btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		btn = (ImageView) findViewById(R.id.next);
		if (btn != null) {
			btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		btn = (ImageView) findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			// Shuffle and repeat start dimmed. updateShuffleIcon and updateRepeatIcon switch them
			// to activeColor when a mode is on.
			btn.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
		}
		btn = (ImageView) findViewById(R.id.indicator_repeat);
		if (btn != null) {
			btn.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
		}
		txt = (TextView) findViewById(R.id.time_total);
		if (txt != null) {
			txt.setTextColor(activeColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int titleTextColor) {
		// -1 means no swatch color, so the background is left alone; the title color still reaches
		// applyToolbarColor, where -1 falls back to the theme.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarColor(titleTextColor);
	}
    
	private static String getEventName() {
		// Always gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
    @Override
	protected void onStart() {
		super.onStart();

		playMode = PodcastPreferences.getPlayMode(this);
		
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			// The START action and player type 0 go with the bind; BIND_AUTO_CREATE creates the
			// service if it is not running.
			Intent intent = new Intent("com.garvalix.anak12345.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.garvalix.anak12345.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null) {
			// Covers every broadcast that AudioServiceReceiver handles. The default category is
			// added, so the intents sent must carry it to match.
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
		
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garvalix.anak12345.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.garvalix.anak12345.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				AudioCacheService.registerAppReceiver(this, setRingtoneReceiver, filter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			// These are the playlist manager's results. PlaylistManagerReceiver acts on LOADED,
			// NOT_LOADED, EXPANDED and ERROR, and ignores SAVED.
			IntentFilter filter = new IntentFilter("com.garvalix.anak12345.Audio251200.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.garvalix.anak12345.Audio251200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.garvalix.anak12345.Audio251200.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.garvalix.anak12345.Audio251200.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.garvalix.anak12345.Audio251200.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				AudioCacheService.registerAppReceiver(this, playlistManagerReceiver, filter);
			}
		}
		
		// onStop does not clear audioService, so after a restart this can show the old reference's
		// state before the new connection arrives.
		updateSeekBar();
	}
	
    @Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.resetInterstitial();
			PlaylistStatus status = Audio251200_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				long maxAgeMillis = 86400000L; //24 * 60 * 60 * 1000 : 24 hours
				loadPlaylist(maxAgeMillis);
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
		// Writes the list scroll position and playback state before the activity may be killed.
		savePlaybackState();
		retainInstance = false;
	}

    @Override
    protected void onUserLeaveHint () {
    }

	@Override
	protected void onStop() {

		// Saves the playlist unless the manager is already saving or expanding, cancels the cache
		// sync, unbinds, unregisters the receivers and drops cached views.
		super.onStop();
		
		if (playlistExpandable) {
			if (!Audio251200_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A bind still waiting for its connection is undone too. Clearing bindRequested as well lets
		// the next onStart bind again.
		if (serviceBound || bindRequested) {
			// Unbinding while the connection is still pending also cancels that bind.
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clearing these makes the next updateSeekBar look up fresh views and title. It also stops
		// progressUpdater, which returns early when seekBar is null.
		trackTitleView = null;
		seekBar = null;
		
		// Collapses the spinner and clears the deferred request, so it does not restart after a
		// stop.
		hideRefreshAction();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// cancel(true) may interrupt the task's worker thread; the item is dropped too, so nothing
		// resumes the fetch.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		
		audioService = null;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration-change restart. onPause clears the flag again.
		retainInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The scroll offset is read only while the info dialog is showing; otherwise the value
		// from the last save or restore is kept.
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View trackInfoScrollView =  trackInfoView.findViewById(R.id.scrollview);
			if (trackInfoScrollView != null) {
				trackInfoScrollY = trackInfoScrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Builds a playlist that holds only the id, modes and class name, hands it to the manager's
	 * static slot, then starts the EXPAND action with the resource array ids. That action saves to
	 * the JSON file afterwards. The handoff must come before startService so the manager finds it.
	 * The result comes back as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {

		Intent intent = new Intent("com.garvalix.anak12345.Audio251200.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio251200_PlaylistManager.class);
		
    	Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    	builder.playlistId = "Audio251200/playlist_651337_647135_251200";
    	
		builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		
		// set local classname
		builder.className = this.getClass().getName();

		// hand the base playlist to the manager before it expands it
		Audio251200_PlaylistManager.setCurrentPlaylist(builder.build());
    	
    	intent.putExtra("com.garvalix.anak12345.PlaylistManager.extra.FILES_RES_ID", R.array.Audio251200_track_files);
    	intent.putExtra("com.garvalix.anak12345.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio251200_track_titles);
    	intent.putExtra("com.garvalix.anak12345.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio251200_track_descriptions);
    	intent.putExtra("com.garvalix.anak12345.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio251200_track_types);
    	intent.putExtra("com.garvalix.anak12345.PlaylistManager.extra.FILENAME", "Audio251200_playlist.json");
    	intent.putExtra("com.garvalix.anak12345.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    	
    	startService(intent);
		// Starts the refresh spinner, or records the request when the menu is not built yet.
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and swaps the playlist in afterwards. It scrolls to the row
	 * saved by savePlaybackState, then may auto-play track 0 on a fresh start. Without
	 * recyclerView it does nothing.
	 */
	private void refreshPlaylistAdapter() {

		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapterBase audioAdapter = new PlaylistAdapterBase(this, this, this, playlist, R.layout.audio_list_row_audio251200);
				recyclerView.setAdapter(audioAdapter);
			}
			else  {
				PlaylistAdapterBase audioAdapter = (PlaylistAdapterBase) recyclerView.getAdapter();
				if (audioAdapter != null) {
					audioAdapter.setPlaylist(playlist);
				}
			}

			// getPreferences opens a file private to this activity, separate from the named file
			// behind getPrefs.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				// The scroll position is written by savePlaybackState into the activity's own
				// preferences. The modes live in the separate named file read by getPrefs.
				int listIndex = prefs.getInt("listIndex", 0);
		        if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			
			// When the service is not connected yet, onServiceConnected makes the same auto-play
			// check later.
			if (freshStart && playlist != null && audioService != null) {
				// Play only if the service is stopped, or paused on a different playlist. A paused
				// track of this same playlist is not restarted.
				if (audioService.mayStartPlaylist(playlist)) {
					// restart playing from tracks (when activity first created)
					playTrack(0);
				}

				// Mark as not entirely fresh start
				freshStart = false;
			}
		}
	}

	// Callback interface to start playing an episode (audio item)
	// from an OnEpisodeClickListener
	@Override
	public final void onEpisodeClick(int position) {
		// Negative positions, such as a row with no adapter position, are ignored.
		if (position >= 0) {
			playTrack(position);
	        getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Sets the playlist index first, so the service gets the right current item. It then hands the
	 * playlist to the service and starts the play action with TRACK_INDEX. Nothing is sent when
	 * the adapter has no item at that index or the service is not connected.
	 */
	private void playTrack(int itemIndex) {

		// Update the playlist index, then send the start intent to the AudioService.
		if (playlist != null) {
			playlist.setCurrentIndex(itemIndex);
		}
		
	    AudioItem selected = null;

		// The adapter exists only after refreshPlaylistAdapter; before that, selected stays null
		// and nothing plays.
		PlaylistAdapterBase adapter = (PlaylistAdapterBase) recyclerView.getAdapter();
		if (adapter != null) {
			selected = (AudioItem) adapter.getItem(itemIndex);
		}
		
		if (selected != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				audioService.setUseCache(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.garvalix.anak12345.extra.TRACK_INDEX", itemIndex);
				startService(intent);
				// Forces updateSeekBar to read the new track's title from the service.
				trackTitleView = null;

				// Binds with the same play intent if the connection was lost; otherwise refreshes
				// the seek bar at once.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updateSeekBar();
				}
			}
		}
	}
	
	/**
	 * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE; it is separate from the
	 * activity's own preferences used for listIndex.
	 */
	private SharedPreferences getPrefs() {

		return getSharedPreferences("com.garvalix.anak12345.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service, the local playlist and the icon, then writes its name with
	 * commit, which blocks until it is on disk. A null or empty toastText keeps it silent, as the
	 * menu path does.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	
	/**
	 * Shuffles the local list when shuffle is turned on, then updates the service's list. After
	 * that it refreshes the icon and saves PLAYLIST_MODE. Turning shuffle off only changes the
	 * mode field and does not reorder either list.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// `different` is true when the two orders differ. The service's
				// list is shuffled only if it is not already in the order just produced above.
				// That covers the case where both fields hold one object, which would otherwise be
				// shuffled twice. With no local list, it is always shuffled.
				boolean different = true;
				if (playlist != null) {
					different = !servicePlaylist.hasSameOrder(playlist);
				}
				if (different) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	
	/**
	 * Reads REPEAT_MODE with OFF as the default. Enum.valueOf either returns a constant or throws
	 * for an unknown name, so mode is null only when getPrefs returns null. In that case the local
	 * playlist, then the service, then OFF decide.
	 */
	private Playlist.RepeatMode getRepeatMode() {

		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}
	
	/**
	 * Works like getRepeatMode but reads PLAYLIST_MODE, and SEQUENTIAL is the final default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {

		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	/**
	 * Stores the first fully visible row and the playlist's playback state name and current index.
	 * Nothing is written without a layout manager.
	 */
	private void savePlaybackState() {

		if (layoutManager != null) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			// No row is fully visible when the list is empty or one row is taller than the view; 0
			// is stored then.
			if (firstVisibleItem == -1) {
				firstVisibleItem = 0;
			}
	
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", firstVisibleItem);
					if (playlist != null) {
						ed.putString("playerState", playlist.playbackState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

		if (needRefreshAction) {

	        refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
                showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;

	        menu.removeItem(R.id.refresh);
		}

        // This calls the base activity's three-argument overload, which finishes building the
        // menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
     }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)  {
			SubMenu sub = item.getSubMenu();
			if (sub != null) {
				// Any mode other than SEQUENTIAL checks the "on" item.
				int itemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on
						;
				item = sub.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)  {
			SubMenu sub = item.getSubMenu();
			if (sub != null) {
				int itemId;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						itemId = R.id.repeat_mode_off;
						break;
				}
				item = sub.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean isHandled = false;

        switch (item.getItemId()) {
            case R.id.share:
                {
					// Share text comes from the first source that gives any: the service's
					// now-playing text plus a shareable URI, then the playlist's current item,
					// then the activity title.
					String shareContent = "";
					if (audioService != null && audioService.isPrepared()) {
						// If there is a current track, share the episode title and its URL
						String title = audioService.getNowPlayingText();
						// The no_track placeholder is not shared as a title.
						if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
							shareContent = getString(R.string.listening_to, title);
						}
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null && currentItem.shouldShareUri()) {
							if (shareContent.length() > 0) {
								shareContent += " ";
							}
							shareContent += currentItem.uri;
						}
					}
					else if (playlist != null && playlist.getCurrentIndex() != -1) {
						// Share the title and URL of the selected track from the playlist
						shareContent = getNowPlayingText(playlist.getCurrentItem());
					}
					if (shareContent.length() == 0) {
						shareContent = getString(R.string.listening_to, ActivityRegistry.getActivityTitle(this, themeIndex));
					}
					Intent intent = new Intent(android.content.Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(android.content.Intent.EXTRA_TEXT, shareContent);
					startActivity(intent);
	                isHandled = true;
                }
                break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				isHandled = true;
				break;
			// The shuffle cases leave isHandled false, so the item also goes on to
			// super.onOptionsItemSelected.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			// Repeat changes need a playlist; without one, the item goes on to the base class.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					isHandled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					isHandled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					isHandled = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				isHandled = true;
				break;
			// Saves the scroll position first, because expansion replaces the list and
			// refreshPlaylistAdapter restores the position from it.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
		        getEventName();
				getActivityTitleForAnalytics();
				isHandled = true;
                break;
        }

        return (isHandled || super.onOptionsItemSelected(item));
    }

	/**
	 * True only when the service is connected and its playlist matches the local one. Transport
	 * buttons and broadcast handling depend on this.
	 */
	private boolean isPlaylistActive() {

		if (audioService != null && playlist != null) {
			if (playlist.matches(audioService.getPlaylist())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public final void onContextMenuCreate(ContextMenu menu, int index) {

		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// A ringtone needs telephony, so that entry is skipped on devices without a phone.
			if (showRingtoneMenu && isPhoneAvailable()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationMenu) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmMenu) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareMenu) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {

        int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		boolean isHandled = true;

        int groupId = item.getGroupId();

		switch (groupId) {
			// The sound-setting groups first check the write-settings permission. Without it they
			// go through the settings screen, and onActivityResult(50) then continues with the
			// storage permission step.
			case 1:
				if (showRingtoneMenu) {
					if (canWriteSettings()) {
						withStoragePermission(1, itemId);
					}
					else {
						withWriteSettingsPermission(1, itemId);
					}
				}
				break;
			case 2:
				if (showNotificationMenu) {
					if (canWriteSettings()) {
						withStoragePermission(2, itemId);
					}
					else {
						withWriteSettingsPermission(2, itemId);
					}
				}
				break;
			case 3:
				if (showAlarmMenu) {
					if (canWriteSettings()) {
						withStoragePermission(3, itemId);
					}
					else {
						withWriteSettingsPermission(3, itemId);
					}
				}
				break;
			case 4:
				if (showShareMenu) {
					Intent intent = null;
					if (playlist != null) {
		                AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String nowPlayingText = getNowPlayingText(audioItem);
							String shareContent = (nowPlayingText.length() == 0)
									? getString(R.string.listening_to, ActivityRegistry.getActivityTitle(this, themeIndex))
									: nowPlayingText;

							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, shareContent);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioItem.source.isLiveStream();
						// Dialog 3 is the progress dialog; its onPrepareDialog starts the fetch
						// for pendingItem.
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;
			// Groups 11 and 12 queue a download, 11 with autoplay and 12 without. Only remote
			// items that are not live streams qualify. A bound cache service is called directly;
			// otherwise the same request goes out as a DOWNLOAD intent.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true);
						}
						else {
							Intent intent = new Intent("com.garvalix.anak12345.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.garvalix.anak12345.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.garvalix.anak12345.extra.AUTOPLAY", true);
							startService(intent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, false);
						}
						else {
							Intent intent = new Intent("com.garvalix.anak12345.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.garvalix.anak12345.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.garvalix.anak12345.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			// Cancelling works only with a bound cache service; there is no intent route for it.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			case 15:
                playTrack(itemId);
		        getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop (16 and 17) act only on the track the service is playing from this
			// same playlist.
			case 16:
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 0;
					audioService.setUseCache(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 0;
					audioService.setUseCache(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			// Resets the saved position. The track now playing is sought back to 0 and its cache
			// index zeroed; any other track only has its cache index zeroed. The list redraws only
			// when something was reset.
			case 18:
				if (audioService != null && playlist != null) {
					boolean positionReset;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 0;
						audioService.setUseCache(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setIndex(playlist.getUri(itemId), 0);
						}
						positionReset = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setIndex(playlist.getUri(itemId), 0);
						positionReset = true;
					}
					else {
						positionReset = false;
					}
					
					if (positionReset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached copy, either directly or through a DELETE intent to the cache
			// service.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
						else {
							Intent intent = new Intent("com.garvalix.anak12345.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.garvalix.anak12345.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				isHandled = super.onContextItemSelected(item);
				break;
		}

		return isHandled;
	}
	
	/**
	 * Stores the pending request, then either shows a rationale dialog, asks for permission, or
	 * applies the sound at once when permission is already granted. type (1 to 3) doubles as the
	 * request code.
	 */
	private void withStoragePermission(int type, int itemIndex) {
		pendingRingtoneType = type;
		pendingTrackIndex = itemIndex;
		// Setting a ringtone needs storage permission
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showAlertDialog(message, 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The field is read when the user taps, not when the
										// dialog was built, so it must still hold the type.
										ActivityCompat.requestPermissions(Audio251200.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRingtoneType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, 
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			}
			else {
				// onRequestPermissionsResult receives this request code back and reads the track
				// from pendingTrackIndex.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else {
			// We already have storage permission so go ahead and apply it
			switch (type) {
				case 1:
					setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			// and then clear the pending request
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument; a
	 * back-press cancel goes to cancelListener.
	 */
	private void showAlertDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, clickListener);
		builder.setNegativeButton(android.R.string.cancel, clickListener);
		builder.setOnCancelListener(cancelListener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Explains the need, then opens the system write-settings screen for this package with request
	 * code 50. The pending fields stay set until onActivityResult, and decline or cancel clears
	 * them.
	 */
	private void withWriteSettingsPermission(int type, int itemIndex) {
		pendingRingtoneType = type;
		pendingTrackIndex = itemIndex;
		// Modifying system settings (e.g., ringtones) needs explicit permission
        String message = getString(R.string.write_settings_permission_request);
		showAlertDialog(message,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package URI opens the settings page for this app alone instead
							// of the full list.
							intent.setData(Uri.parse("package:com.garvalix.anak12345"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}
	
	/**
	 * Below Android M the permission is granted at install, so this is always true there.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}
	
	/**
	 * Forgets the finished info fetch and its item, so a restart does not fetch again.
	 */
	void clearPendingTrack() {
		// Both fields are cleared so onCreate's restore does not see a finished fetch as pending.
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
	 * Can be called from a background callback. The pending fields are cleared at once, and the UI
	 * work is posted to the main thread. That work removes the progress dialog, fills the text,
	 * resets the scroll and shows dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfoText(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isTrackChanged(item.uri);
				}
			});
		}
	}

	/**
	 * Without a result, or with the empty() result, only the item title is used and the server
	 * block is blank. Otherwise the title becomes item title, two line separators, then the result
	 * title, and the server block lists status, listeners, peak, maximum and bitrate on five
	 * lines. Artist, album and year are always blank, which hides those sections.
	 */
	private void setTrackInfoText(AudioItem item, DownloadResult result) {
		if (result == null || result == DownloadResult.empty()) {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		else {
			String newLine = System.getProperty("line.separator");
			if (result.getTitle().length() > 0) {
				trackInfoTitle = item.title + newLine + newLine + result.getTitle();
			}
			else {
				trackInfoTitle = item.title;
			}
			// A non-zero serverStatus shows the online string; zero shows offline.
			trackInfoShoutcast = (result.serverStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine
					+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine
					+ getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine
					+ getString(R.string.metadata_max_listeners, result.maxListeners) + newLine
					+ getString(R.string.metadata_bitrate, result.bitrate)
					;
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Returns true for a non-null path that differs from lastBadHtml; a null path gives false.
	 */
	private boolean isTrackChanged(String path) {
		boolean isChanged = false;
		if (path != null && !path.equals(lastBadHtml)) {
			isChanged = true;
		}
		return isChanged;
	}

	/**
	 * Needs a bound cache service and a non-empty path, and reports whether a file exists at the
	 * path the service maps the URI to.
	 */
	private boolean isCachedFile(String path) {
		if (audioCacheService != null && path != null && path.length() > 0)  {
			File f = new File(audioCacheService.getFilePath(path));
			if (f.exists()) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		ProgressDialog progressDialog;
		DialogInterface.OnCancelListener cancelListener;
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK and cancel both clear the flag, which onSaveInstanceState persists.
						showingTrackInfo = false;
					}
				});
				cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				};
				builder.setOnCancelListener(cancelListener);
				AlertDialog alertDialog = builder.create();
				dialog = alertDialog;
				break;
			case 3:
				cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Acts only while a task is pending. The dialog is removed, so the next
						// fetch gets a fresh one.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				};
				progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(cancelListener);
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						TextView textView;
						View divider;
						View subheading;
						TextView contentView;
						textView = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (textView != null) {
							// An empty or missing title shows track_has_no_title instead.
							if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
								textView.setText(trackInfoTitle);
							}
							else {
								textView.setText(getString(R.string.track_has_no_title));
							}
						}
						subheading = trackInfoView.findViewById(R.id.artist_heading);
						divider = trackInfoView.findViewById(R.id.artist_line);
						contentView = (TextView) trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (subheading != null) {
								subheading.setVisibility(View.VISIBLE);
							}
							if (divider != null) {
								divider.setVisibility(View.VISIBLE);
							}
							if (contentView != null) {
								contentView.setText(trackInfoArtist);
								contentView.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (subheading != null) {
								subheading.setVisibility(View.GONE);
							}
							if (divider != null) {
								divider.setVisibility(View.GONE);
							}
							if (contentView != null) {
								contentView.setVisibility(View.GONE);
							}
						}
						subheading = trackInfoView.findViewById(R.id.album_heading);
						divider = trackInfoView.findViewById(R.id.album_line);
						contentView = (TextView) trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (subheading != null) {
								subheading.setVisibility(View.VISIBLE);
							}
							if (divider != null) {
								divider.setVisibility(View.VISIBLE);
							}
							if (contentView != null) {
								contentView.setText(trackInfoAlbum);
								contentView.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (subheading != null) {
								subheading.setVisibility(View.GONE);
							}
							if (divider != null) {
								divider.setVisibility(View.GONE);
							}
							if (contentView != null) {
								contentView.setVisibility(View.GONE);
							}
						}
						subheading = trackInfoView.findViewById(R.id.year_heading);
						divider = trackInfoView.findViewById(R.id.year_line);
						contentView = (TextView) trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (subheading != null) {
								subheading.setVisibility(View.VISIBLE);
							}
							if (divider != null) {
								divider.setVisibility(View.VISIBLE);
							}
							if (contentView != null) {
								contentView.setText(trackInfoYear);
								contentView.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (subheading != null) {
								subheading.setVisibility(View.GONE);
							}
							if (divider != null) {
								divider.setVisibility(View.GONE);
							}
							if (contentView != null) {
								contentView.setVisibility(View.GONE);
							}
						}
						subheading = trackInfoView.findViewById(R.id.shoutcast_heading);
						divider = trackInfoView.findViewById(R.id.shoutcast_line);
						contentView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (subheading != null) {
								subheading.setVisibility(View.VISIBLE);
							}
							if (divider != null) {
								divider.setVisibility(View.VISIBLE);
							}
							if (contentView != null) {
								contentView.setText(trackInfoShoutcast);
								contentView.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (subheading != null) {
								subheading.setVisibility(View.GONE);
							}
							if (divider != null) {
								divider.setVisibility(View.GONE);
							}
							if (contentView != null) {
								contentView.setVisibility(View.GONE);
							}
						}
						subheading = trackInfoView.findViewById(R.id.description_heading);
						divider = trackInfoView.findViewById(R.id.description_line);
						contentView = (TextView) trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (subheading != null) {
								subheading.setVisibility(View.VISIBLE);
							}
							if (divider != null) {
								divider.setVisibility(View.VISIBLE);
							}
							if (contentView != null) {
								contentView.setText(trackInfoDescription);
								contentView.setVisibility(View.VISIBLE);
								// The scroll is restored in a post, after the text has been laid
								// out. It runs only inside the branch where the description is
								// non-empty.
								final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scroll != null) {
									scroll.post(new Runnable() {
										@Override
										public void run() {
											scroll.scrollTo(0, trackInfoScrollY); 
										}
									});
								}
							}
						}
						else {
							if (subheading != null) {
								subheading.setVisibility(View.GONE);
							}
							if (divider != null) {
								divider.setVisibility(View.GONE);
							}
							if (contentView != null) {
								contentView.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			case 3:
				if (pendingItem != null) {
					final AudioItem item = pendingItem;
					// A live stream whose URI equals lastBadHtml gets the empty result at once.
					// Any other stream starts RemoteTrackInfoTask. Every task's callback ends in
					// showTrackInfo.
					if (item.source.isLiveStream()) {
						if (!isTrackChanged(item.uri)) {
							showTrackInfo(item, DownloadResult.empty());
						}
						else {
							pendingItem = item;
							RemoteTrackInfoTask task = new RemoteTrackInfoTask(new Audio251200_DownloadCallback(this, item));
							pendingTask = task;
							task.execute(new String[]{item.uri});
						}
					}
					else {
						pendingItem = item;
						Audio251200_TrackInfoCallback callback = new Audio251200_TrackInfoCallback(this, item);

						if (item.isAsset()) {
							AssetTrackInfoLoader task = new AssetTrackInfoLoader(callback);
							pendingTask = task;
							try {
								String path = item.uri;
								String folder = playlist.folder;
								// The asset path gets the playlist folder in front, so folder
								// "audio" and URI "a.mp3" open "audio/a.mp3".
								if (folder != null && !"".equals(folder)) {
									path = folder + "/" + path;
								}
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							} catch (IOException e) {
								e.printStackTrace();
								pendingTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(item, DownloadResult.empty());
										}
									});
								}
							}
						}
						else {
							UrlTrackInfoTask task = new UrlTrackInfoTask(callback);
							pendingTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				}
				else {
					// With no pending item, as after the fetch already finished, the progress
					// dialog is removed in a post instead of during preparation.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					withStoragePermission(pendingRingtoneType, pendingTrackIndex);
				}
			}
			else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * A missing TelephonyManager counts as a phone being present.
	 */
	private boolean isPhoneAvailable() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return true;
	}
	
	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid, that the item is not a live stream, and that telephony is present for ringtones.
	 * It then sends the item, the playlist folder and the type to SetRingtoneService. An index of
	 * -1 fails the index check and shows the could-not-get-item toast.
	 */
	private void setRingtone(int selection, int type) {
		String storageState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
			String toastText = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(selection)) {
				item = playlist.getItem(selection);
			}
			if (item != null) {
				if (item.source.isLiveStream()) {
					// Don't allow setting a stream
					String toastText = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
					Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
					return;
				}
				
				// Don't allow setting a ringtone without the phone feature
				if (isPhoneAvailable() || type != RingtoneManager.TYPE_RINGTONE) {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.garvalix.anak12345.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.garvalix.anak12345.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.garvalix.anak12345.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types have names; any other value throws.
	 */
	private String getRingtoneTypeName(int type) {
		String typeName;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	/**
	 * Builds "title (artist, album, year) uri", leaving out any empty parts. For example, title
	 * "T", year "2001" and a shareable URI give "T (2001) uri". An empty title falls back to the
	 * URI alone. A non-empty result is wrapped in the listening_to string; an empty one stays empty.
	 */
	private String getNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String name = item.title;
			if (name != null && name.length() > 0) {
				text = name;
				String artist = item.artist;
				String album = item.album;
				String date = item.pubDate;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasDate = (date != null && date.length() > 0);
				if (hasArtist || hasAlbum || hasDate) {
					text += " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasDate) {
							text += ", " + date;
						}
					}
					else {
						if (hasAlbum) {
							text += album;
							if (hasDate) {
								text += ", " + date;
							}
						}
						else {
							if (hasDate) {
								text += date;
							}
						}
					}
					text += ")";
				}
				if (item.shouldShareUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			}
			else {
				// With no title, the URI is used alone, or the result is empty when the URI is
				// missing too.
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
				else {
					text = "";
				}
			}
		}
		return (text.length() > 0) ? getString(R.string.listening_to, text) : text;
	}
	
	@Override
	public void onClick(View v) {

		if (v == null) {
			return;
		}

		int buttonId = v.getId();

		if (buttonId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				if (playlist != null) {
					intent.putExtra("com.garvalix.anak12345.extra.TRACK_INDEX", playlist.getCurrentIndex());
				}
				else {
					intent.putExtra("com.garvalix.anak12345.extra.TRACK_INDEX", 0);
				}
				intent.putExtra("com.garvalix.anak12345.extra.PLAYER_TYPE", 0);
				startService(intent);
		        getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (buttonId == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (buttonId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (buttonId == R.id.prev) {
			// isPlaylistActive guarantees audioService is non-null before its actions are used.
			if (isPlaylistActive()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.previous();
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (buttonId == R.id.next) {
			if (isPlaylistActive()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (buttonId == R.id.indicator_shuffle) {
			// Each tap toggles between SEQUENTIAL and SHUFFLE and shows a toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (buttonId == R.id.indicator_repeat) {
			// Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
			Playlist.RepeatMode repeatMode = getRepeatMode();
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

	/**
	 * If the menu item is missing, the request is kept and carried out in onCreateOptionsMenu.
	 */
	private void showRefreshAction() {

		if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {

		if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Looks up the seek bar again and enables it only when the service plays this playlist. Once
	 * prepared, it sets max to the duration in ms and fills the title, progress and both time
	 * labels. While playing it starts the one-second progressUpdater. Then it attaches the
	 * listener and syncs the play/pause buttons.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistActive()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					
					if (trackTitleView == null) {
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}

					int currentTime = audioService.getCurrentPosition();
					// -1 means the service has no position; the bar and label show zero.
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						setCurrentTimeText(FormatUtils.formatTime(currentTime));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(FormatUtils.formatTime(duration));
					}
					else {
						setTotalTimeText("0:00");
					}


					boolean isPlaying = audioService.isPlaying();
					if (isPlaying) {
						// Starts the once-a-second chain that progressUpdater continues for as
						// long as playback runs.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Programmatic setProgress calls also reach this listener; only touches
						// from the user seek the service.
						if (fromUser) {
							if (audioService != null) {
								if (isPlaylistActive()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(FormatUtils.formatTime(progress));
							}
						}
					}
				});
				
				boolean isPlaying = audioService.isPlaying();
				updatePlayPauseButtons(isPlaying);
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Asks the manager to LOAD the saved JSON file with the given age limit; the result arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {

		Intent intent = new Intent("com.garvalix.anak12345.Audio251200.PlaylistManager.action.LOAD", null, this, Audio251200_PlaylistManager.class);
		intent.putExtra("com.garvalix.anak12345.PlaylistManager.extra.FILENAME", "Audio251200_playlist.json");
		intent.putExtra("com.garvalix.anak12345.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	/**
	 * The playlist goes into the manager's static slot before the SAVE intent, so the manager
	 * finds it when the intent is handled.
	 */
	private void savePlaylist() {

		Intent intent = new Intent("com.garvalix.anak12345.Audio251200.PlaylistManager.action.SAVE", null, this, Audio251200_PlaylistManager.class);
    	intent.putExtra("com.garvalix.anak12345.PlaylistManager.extra.FILENAME", "Audio251200_playlist.json");
		// hand the playlist to the manager for saving
		Audio251200_PlaylistManager.setCurrentPlaylist(playlist);
    	this.startService(intent);
	}

	/**
	 * Pause shows only while playing from this same playlist; in every other case play shows
	 * instead.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {

		boolean active = false;
		if (isPlaying && isPlaylistActive()) {
			active = true;
		}
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (active) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (active) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Shuffle keeps the current drawable and just switches to the active tint; every other mode
	 * resets the drawable and dims it.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		
		ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			switch (mode) {
				case SEQUENTIAL:
			        btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					btn.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
			        btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					btn.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one drawable; ALL_TRACKS and ONE_TRACK get the active tint, and
	 * OFF is dimmed.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
				case ALL_TRACKS:
			         indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			         indicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			         break;
				case ONE_TRACK:
			         indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
			         indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Moves the bar and the current-time label, then reposts itself after 1000 ms while the
	 * service is still playing. The chain ends on pause, on stop, or when onStop clears seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Update progress bar (only when active, and if it can update SeekBar)
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(FormatUtils.formatTime(currentPosition));
					}
					else {
						// SeekBar clamps -1 to its minimum, so the bar shows 0.
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					boolean isPlaying = audioService.isPlaying();
					if (isPlaying) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * On connect it takes the service object from the binder, refreshes the controls and starts
	 * blinking if playback is paused. It then reconciles the playlists and may auto-play on a
	 * fresh start.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The service runs in our own process, so the binder gives
			// direct access to the service object.
	   		audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			updateSeekBar();
			
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				// start blinking timer
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty matching service playlist is adopted, so the activity and the
				// service share one object. A missing or empty one is replaced by the local list.
				// A different non-empty playlist is left alone.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 0;
						audioService.setUseCache(false);
						PlaylistAdapterBase audioAdapter = (PlaylistAdapterBase) recyclerView.getAdapter();
						if (audioAdapter != null) {
							audioAdapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setUseCache(false);
				}
				
				// Recreated activities, where savedInstanceState was not null, never reach this
				// auto-play. As in refreshPlaylistAdapter, it plays only if the service is stopped, or paused
				// on a different playlist.
				if (freshStart) {
					if (audioService.mayStartPlaylist(playlist)) {
						// restart playing from tracks (when activity first created)
						playTrack(0);
					}
					freshStart = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only serviceBound is cleared. audioService and bindRequested are kept, so onStop
			// still unbinds and onStart does not bind again.
			serviceBound = false;
		}
	};

	/**
	 * On connect it takes the cache service from the binder and switches it to the
	 * "Audio251200_cache.dat" file; on disconnect it clears the bound flag and cacheIndex.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The service runs in our own process, so the binder gives
			// direct access to the service object.
   			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;

			audioCacheService.switchFile("Audio251200_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheIndex = null;
		}
	};
	
	/**
	 * Ignores every broadcast it gets.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	
	}
	
	/**
	 * Does nothing unless the service is playing this playlist. State changes update the title,
	 * buttons, blinking and seek bar; position and error broadcasts update the label or the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (isPlaylistActive()) {
				
				if ("com.garvalix.anak12345.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.garvalix.anak12345.extra.STATE");
					int serviceType = intent.getIntExtra("com.garvalix.anak12345.extra.PLAYER_TYPE", 0);
					switch (AudioService.PlaybackState.valueOf(state)) {
						case Preparing:
							if (audioService != null) {
								String title = audioService.getNowPlayingText();
								setTrackTitle(title);
							}
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						case Stopped:
							resetAndShowCurrentTime();
							updatePlayPauseButtons(false);
							stopBlinking();
							// Stopped clears the title only when it holds real text, so a null
							// status or the no_track placeholder stays.
							if (statusText == null || statusText.equals(getString(R.string.no_track))) {
								break;
							}
							setTrackTitle("");
							break;
						default:
							break;
					}
					// Every state change redraws the list, so each row can show its current state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.garvalix.anak12345.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra("com.garvalix.anak12345.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(FormatUtils.formatTime(seekPosition));
					}
				}
				else if ("com.garvalix.anak12345.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Empty text becomes the no_track placeholder. While the service is stopped
					// and a real status is showing, the title is blanked instead.
					String text = intent.getStringExtra("com.garvalix.anak12345.extra.NOW_PLAYING_TEXT");
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					}
					else if (audioService != null) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
									&& statusText != null && !statusText.equals(getString(R.string.no_track))
								) {
							text = "";
						}
					}
					setTrackTitle(text);
				}
				else if ("com.garvalix.anak12345.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if ("com.garvalix.anak12345.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.garvalix.anak12345.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}
	
	/**
	 * Applies the manager's results. LOADED and EXPANDED adopt the manager's playlist, NOT_LOADED
	 * starts an expansion, and ERROR with ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.garvalix.anak12345.Audio251200.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				
				// Checked against the old playlist before it is replaced. The service gets the new
				// list only when it had none or was playing the old one.
				boolean serviceModified = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
						serviceModified = true;
					}
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager's static slot holds the loaded list; if it is null, nothing changes.
				Playlist newPlaylist = Audio251200_PlaylistManager.getCurrentPlaylist(); 
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// Modes come from the saved preferences, not from the file, so the user's
					// choice wins.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyPlaylist(playlist);

					refreshPlaylistAdapter();
					
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Writes the adopted list back through the manager's SAVE action.
					savePlaylist();
					
					if (serviceModified) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}

					updateSeekBar();

					if (audioService != null && isPlaylistActive()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							// start blinking timer
							startBlinking();
						}
					}
				}
			}
			else if ("com.garvalix.anak12345.Audio251200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.garvalix.anak12345.Audio251200.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as LOADED, but without a save, because the expansion intent already asks
				// the manager to save. The spinner stops either way.
				boolean serviceModified = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
						serviceModified = true;
					}
				}
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio251200_PlaylistManager.getCurrentPlaylist(); 
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyPlaylist(playlist);

					refreshPlaylistAdapter();
					
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					if (serviceModified) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				hideRefreshAction();
			}
			else if (!"com.garvalix.anak12345.Audio251200.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.garvalix.anak12345.Audio251200.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.garvalix.anak12345.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Both actions are received and ignored.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.garvalix.anak12345.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.garvalix.anak12345.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	/**
	 * Looks the view up once and caches it; until the layout contains it, calls do nothing.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
	private void setTrackTitle(String title) {
		// statusText is updated before the view check, so the text is kept for saving even without
		// a view.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void startBlinking() {
		if (blinkHelper != null) {
			blinkHelper.start();
		}
	}
	
	/**
	 * Acts only when the time view is cached. The label is forced visible, so stopping between
	 * ticks does not leave it hidden.
	 */
	private void stopBlinking() { 
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	private void resetAndShowCurrentTime() {
		// The seek bar may have been cleared in onStop, so it is looked up again here.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Each tick shows or hides the current-time label and flips blinkVisible; BlinkTimer controls
	 * the timing.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
			
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
		        }
				blinkVisible = !blinkVisible;
	        }
		}
	});

	/**
	 * One Toast is reused, so quick repeated taps replace its text instead of queuing new toasts.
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
 
	private Toast toast = null;
	
	// Carries the service's current track and state over to a newly loaded playlist
	private void applyPlaylist(Playlist newPlaylist) {
		// The service's playlist decides the index. If it is the local object itself, the index is
		// kept. If it matches the new list, its index is used while that item is still what the
		// service plays; otherwise the new list is searched by item, then by URI. It returns early
		// without touching the service when the playlists do not match.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkInstances();
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int activeIndex = servicePlaylist.getCurrentIndex();
					// Example: the service is at index 3, but its item there is no longer the one
					// playing. The new list is then searched, and if the item was found at index 5
					// that becomes current.
					if (activeIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(activeIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							activeIndex = newPlaylist.indexOf(currentItem);
							if (activeIndex == -1) {
								activeIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							activeIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(activeIndex)) {
						newPlaylist.setCurrentIndex(activeIndex);
					}
				}
				// Copies the service's playback state so the rows show whether it is playing or
				// paused.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// apply the new playlist to the service
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	/**
	 * Checks each track's cache entry against storage and the service's state. It returns true
	 * when anything changed, so the list is redrawn. Its activity field must be assigned before
	 * execute.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
		Audio251200 activity;
		
	   	@Override
	    protected final Boolean doInBackground(Void... params) {
		   	
	   		boolean dataChanged;
	   		if (activity.playlist != null && activity.audioCacheService != null) {
	   			// update cache states of the playlist's tracks
			   	boolean storageReadable = StorageUtils.isExternalStorageReadable();
			   	boolean storageWritable = StorageUtils.isExternalStorageWritable();
			   	if (activity.audioService != null) {
					boolean isPlaylistActive = activity.playlist.matches(activity.audioService.getPlaylist());
					// Without a matching playlist, an empty item stands in as the current track,
					// so no row is treated as current.
					AudioItem currentTrack = isPlaylistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
		   	 		int size = activity.playlist.size();
		   	 		dataChanged = false;
		   	 		for (int i = 0; i < size && !isCancelled(); ++i) {
		   	 			AudioItem item = activity.playlist.getItem(i);
		   	 			if (item != null) {
		   	 				String uri = item.uri;
		   	 				boolean isCurrentTrack = item.isSameItem(currentTrack);
		   	 				if (activity.audioCacheService.contains(uri)) {
			   	 				CacheItem cacheItem = activity.audioCacheService.getItem(uri);
				   	 			// A track marked downloaded whose file is missing, or whose
				   	 			// storage cannot be read, is marked not cached.
				   	 			if (cacheItem.downloaded && !(storageReadable && activity.isCachedFile(uri))) {
				   	 				activity.audioCacheService.setCached(uri, false);
				   	 				dataChanged = true;
				   	 			}
		
				   	 			CacheItem.CacheState state = cacheItem.state;
				   	 			// Queued downloads start only when storage is writable. Live
				   	 			// streams and items that cannot be downloaded stay queued.
				   	 			if (storageWritable && state == CacheItem.CacheState.QUEUED) {
				   	 				if (item.isRemote() && !item.source.isLiveStream()) {
				   	 					activity.audioCacheService.download(item.uri, false, false);
				   	 				}
				   	 			}
				   	 			else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
				   	 					&& (!isPlaylistActive || !isCurrentTrack)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									dataChanged = true;
								}
		   	 				}
				   	 		
				   	 		// The current track gets STREAMING, PLAYING or PAUSED from the live
				   	 		// service, whether or not it had a cache entry.
				   	 		if (isPlaylistActive && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										dataChanged = true;
									}
									else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										dataChanged = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									dataChanged = true;
								}
							}
		   	 			}
		   	 		}
				}
				else {
		   	 		// Without a service only the downloaded flags are checked, because play states
		   	 		// cannot be known.
		   	 		int size = activity.playlist.size();
		   	 		dataChanged = false;
		   	 		// isCancelled is checked on each pass, so onStop's cancel ends the loop early.
		   	 		for (int i = 0; i < size && !isCancelled(); ++i) {
		   	 			AudioItem item = activity.playlist.getItem(i);
		   	 			if (item != null) {
		   	 				String uri = item.uri;
		   	 				if (activity.audioCacheService.contains(uri)
		   	 						&& activity.audioCacheService.getItem(uri).downloaded
		   	 						&& !(storageReadable && activity.isCachedFile(uri))) {
		   	 					activity.audioCacheService.setCached(uri, false);
		   	 					dataChanged = true;
		   	 				}
		   	 			}
		   	 		}
				}
	   		}
	   		else {
	   			dataChanged = false;
	   		}
			return new Boolean(dataChanged);
	    }

	    @Override
	    protected final void onPostExecute(Boolean dataHasChanged) {
	    	
	    	// Redraws only if the task was not cancelled and something changed.
	    	if (!isCancelled() && dataHasChanged && activity.recyclerView != null) {
    			RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
    			if (adapter != null) {
    				adapter.notifyDataSetChanged();
    			}
	    	}
	    }

	    @Override
	    protected final void onCancelled() {
	    }
		
	}

}
