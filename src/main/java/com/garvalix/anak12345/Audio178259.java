/*
 * Shows one playlist of audio tracks in a RecyclerView, with transport buttons, a seek bar,
 * shuffle and repeat indicators, and per-track context actions. The playlist is either built at
 * once from array resources or loaded and expanded by Audio178259_PlaylistManager, which is driven
 * by started-service intents and answers with broadcasts to PlaylistManagerReceiver. Playback runs
 * in AudioService, which is bound in onStart and unbound in onStop; its state and position
 * broadcasts reach AudioServiceReceiver and only change the UI while the service's playlist
 * matches this screen's. The activity's `playlist` field and the service's playlist are kept in
 * step by syncServicePlaylist and onServiceConnected, so both often hold the same object. Shuffle
 * and repeat modes live in a named preferences file, the list scroll position in activity
 * preferences, and the track info dialogs (ids 2 and 3) are filled by background fetch tasks.
 */
package com.garvalix.anak12345;

import android.Manifest;
import android.app.Activity;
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

/**
 * Implements the button click listener and the adapter listener interfaces, so the
 * PlaylistAdapterBase built in updateAdapter calls back into this activity for episode clicks and
 * context menus.
 */
public class Audio178259 extends AndromoActivity implements View.OnClickListener, EpisodeListAdapter.OnEpisodeClickListener, EpisodeListAdapter.OnContextMenuCreateListener, PlaylistAdapterBase.OnPlaylistItemListener, PlaylistAdapterBase.OnPlaylistChangeListener {

	private static boolean enabled = true;
	/**
	 * Shared by every instance of this activity, since it is static; isParentReachable only
	 * delegates to it.
	 */
	private static ParentChecker helper = new ParentChecker();

	// The playlist.
	private Playlist playlist;

	/**
	 * Replaced from PodcastPreferences at every onStart, so this default only holds before the
	 * first start.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	@Override
	protected boolean isParentReachable() {
		// The decision is delegated to the shared helper with the fixed key "material".
		return helper.isParentReachable(this, "material");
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
        // The parent class names come from a string array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio178259_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Set only in onServiceConnected from the binder's service reference and nulled in onDestroy;
	 * it keeps its value after onStop unbinds, so callers test for null rather than for
	 * serviceBound.
	 */
	private AudioService audioService;

	/**
	 * True from onServiceConnected until onServiceDisconnected or onStop; playIndex binds again
	 * when it is false.
	 */
	private boolean serviceBound = false;

	/**
	 * Marks a bindService call whose connection has not arrived yet, so onStart does not issue a
	 * second bind and onStop still unbinds it.
	 */
	private boolean bindingPending = false;

	// The status text in the util bar.
	private String statusText;

	/**
	 * One Toast is reused by showToast, so rapid toggles replace its text instead of queueing new
	 * toasts.
	 */
	private Toast toast = null;

	/**
	 * Both colors start as a translucent white and are overwritten by applyTheme during onCreate;
	 * primary tints the main controls and active indicators, secondary the inactive shuffle and
	 * repeat indicators.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;

	/**
	 * The value -1 means the registry index has not been looked up yet; onCreate fills it and the
	 * share actions use it to fetch the activity title.
	 */
	private int themeIndex = -1;

	/**
	 * Holds the display rotation read at the end of onCreate, or -1 when no display was returned.
	 */
	private int lastRotation = -1;

	/**
	 * Each of these flags both adds its item in onContextMenuCreate and gates the matching action
	 * in onContextItemSelected, so turning one off removes the entry and ignores stale selections.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;

	////////////////////////////////////////////////////////////////////////////
	// Broadcast Receivers
	////////////////////////////////////////////////////////////////////////////

	private AudioServiceReceiver serviceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Every broadcast is ignored unless isPlayingThisPlaylist holds, so playback started from
	 * another playlist cannot drive this screen's title, buttons or seek bar.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlayingThisPlaylist()) {
				if ("com.garvalix.anak12345.broadcast.STATE_CHANGED".equals(action)) {
					// The state was set, so update the display.
					String stateName = intent.getStringExtra(
							"com.garvalix.anak12345.extra.STATE");
					intent.getIntExtra(
							"com.garvalix.anak12345.extra.PLAYER_TYPE", 0);
					// The state name from the extra is turned into an enum with valueOf, which
					// throws NullPointerException if the extra is missing and
					// IllegalArgumentException if the name is unknown.
					switch (AudioService.PlaybackState.valueOf(stateName)) {
					// A new track is being prepared: its title is shown, the pause button appears,
					// any blinking from a pause ends with the time visible, and the position is
					// reset to 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayButtons(true);

						// Stop flashing.
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;

					case Stopped:
						// onStop nulls seekBar, so it is looked up again here before it is reset.
						if (seekBar == null) {
	                        seekBar = (SeekBar) findViewById(
	                                R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						updatePlayButtons(false);

						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// The title is cleared only when it is not already the no_track text, so
						// that text stays on screen after a stop.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						// updateSeekBar reads the new duration and position and, while the service
						// is playing, schedules progressUpdater again.
						updateSeekBar();
						updatePlayButtons(true);

						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						// Paused shows the play button and starts the blink timer that toggles the
						// current time view until the next Preparing, Stopped or Playing state.
						updatePlayButtons(false);

						// Start flashing.
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;

					default:
						break;
					}

					// Any state change redraws the rows so each one can show the new playback
					// state; recyclerView is assumed set, which onCreate does.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.garvalix.anak12345.broadcast.POSITION_CHANGED".equals(action)) {
					// The position in the extra uses the same units as the seek bar's max, which
					// updateSeekBar takes from getDuration; a missing extra gives 0.
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra(
								"com.garvalix.anak12345.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(
								FormatUtils.formatTime(seekPosition));
					}
				} else if ("com.garvalix.anak12345.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra(
							"com.garvalix.anak12345.extra.NOW_PLAYING_TEXT");
					// An empty or missing text becomes the no_track string; a real text is
					// replaced by an empty one when the service is stopped and the title is not
					// already no_track.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else if (audioService != null) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
								statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							// Playback is stopped, so clear the title.
							nowPlayingText = "";
						}
					}

					setTrackTitle(nowPlayingText);
				} else if ("com.garvalix.anak12345.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.garvalix.anak12345.broadcast.ERROR".equals(action)) {
					// A missing error message leaves the current title as it is.
					String errorText = intent.getStringExtra(
							"com.garvalix.anak12345.extra.ERROR_MESSAGE");
					if (errorText != null) {
						setTrackTitle(errorText);
					}
				}
			}
		}
	}

	/**
	 * Receives the outcome of requestPlaylistLoad, expandPlaylist and savePlaylistFile; unlike
	 * AudioServiceReceiver it acts whether or not this playlist is playing.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.garvalix.anak12345.Audio178259.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean currentPlayer = true;
				// Whether the service follows this screen has to be worked out before `playlist`
				// is replaced below, because the test compares against the old playlist. It is
				// true when the service is bound and either has no playlist yet or holds one that
				// matches the current one.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					currentPlayer = false;
				}

				// The modes are read from preferences before the swap, so the user's saved choices
				// override whatever the loaded playlist carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// The manager shares the loaded playlist through a static current-playlist slot
				// that expandPlaylist and savePlaylistFile also write.
				Playlist newPlaylist = Audio178259_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;

					// Set the repeat and shuffle modes - this uses saved
					// preferences.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Syncing before anything else copies the service's current track index and
					// playback state into the new object, so the list and buttons show the right
					// row.
					syncServicePlaylist(playlist);

					updateAdapter();
					updateShuffleIcon(getPlaylistMode());
					updateRepeatIcon(getRepeatMode());

					// Saving right after a load writes the playlist with the preference modes just
					// applied.
					savePlaylistFile();

					if (currentPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
					}

					updateSeekBar();

					// A reload replaces the playlist object, so a paused track's blinking time is
					// started again here.
					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.garvalix.anak12345.Audio178259.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the playlist.
				expandPlaylist();
			} else if ("com.garvalix.anak12345.Audio178259.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Mirrors the loaded branch, but saves nothing itself because expandPlaylist asks
				// the manager to save after expanding, and it always ends the refresh indicator
				// even when no playlist arrived.
				boolean currentPlayer = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					currentPlayer = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Audio178259_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;

					// Set the repeat and shuffle modes - this uses saved
					// preferences.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updateAdapter();
					updateShuffleIcon(getPlaylistMode());
					updateRepeatIcon(getRepeatMode());

					if (currentPlayer) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}

				// Hide the refresh indicator.
				stopRefreshing();
			} else if ("com.garvalix.anak12345.Audio178259.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.garvalix.anak12345.Audio178259.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status name is parsed with valueOf, which throws for a name that is not a
				// PlaylistStatus constant; only ERROR_EXPANDING ends the refresh indicator.
				String statusName = intent.getStringExtra(
						"com.garvalix.anak12345.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						// Hide the refresh indicator.
						stopRefreshing();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.garvalix.anak12345.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.garvalix.anak12345.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////
	// Blinking text indicator.
	////////////////////////////////////////////////////////////////////////////

	private TextView timeCurrentView;
	/**
	 * These view references are looked up lazily by the setters and updatePlayButtons; onStop
	 * nulls trackTitleView and seekBar so they are found again after a restart.
	 */
	private TextView timeTotalView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The blink runnable flips this after every tick; false means the next tick hides the time.
	 */
	private boolean blinkVisible = false;
	/**
	 * The timer toggles the current time view on each tick. blinkVisible starts false, so the
	 * first tick after start hides the time.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (timeCurrentView != null) {
                        if (blinkVisible) {
                            timeCurrentView.setVisibility(View.VISIBLE);
                        } else {
                            timeCurrentView.setVisibility(View.INVISIBLE);
                        }
                        // Flipping after the visibility change makes consecutive ticks alternate
                        // hidden, visible, hidden.
                        blinkVisible = !blinkVisible;
                    }
                }
            });

	/**
	 * Created while the activity is constructed, so it posts to the main thread; showTrackInfo and
	 * onPrepareDialog use it to touch dialogs and fields from there.
	 */
	private final Handler handler = new Handler();

	////////////////////////////////////////////////////////////////////////////
	// Activity Lifecycle
	////////////////////////////////////////////////////////////////////////////

	private boolean retainingInstance;
	/**
	 * When true, the next updateAdapter or onServiceConnected with a ready service plays track 0
	 * and clears it; onCreate starts it false.
	 */
	private boolean pendingRefresh;
	/**
	 * Remembers that the refresh spinner should run once the refresh menu item exists; it is saved
	 * and restored with the instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true whenever the playlist
	 * is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * When true the share item is forced into the toolbar, otherwise it is removed from the menu.
	 */
	private boolean shareAction = true;
    /**
     * Inflated anew each time dialog 2 is created; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    // A playlist of episodes.
    protected RecyclerView recyclerView;
    /**
     * Nulled when the cache service disconnects.
     */
    private CacheIndex cacheIndex;

    /**
     * Kept so updateAdapter can restore and savePreferences can record the first visible row.
     */
    protected LinearLayoutManager layoutManager;

	////////////////////////////////////////////////////////////////////////////
	// Activity
	////////////////////////////////////////////////////////////////////////////

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base onCreate runs first; it calls setContentView, whose override sets audio_main,
		// so the views looked up below exist.
		super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio178259_activity_title);

		// With NO_ID the inflated root keeps the id from its own layout instead of taking the
		// stub's id, which onToolbarSwatchReady later looks up.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons are looked up after the stub is inflated so controls from the inflated
		// layout are found; any missing button is skipped rather than failing.
		if (playButton == null) {
            playButton = (ImageButton) findViewById(
                    R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(
                    R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(
                R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(
                R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Item sizes are fixed.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Looked up once per instance; -1 marks it as not yet known.
		if (themeIndex == -1) {
			themeIndex = ActivityRegistry.getActivityIndex(this);
		}

		// Records whether a track info fetch was running before recreation, which forces a fresh
		// playlist load below.
		boolean restoredGettingTrackInfo = false;
		if (savedInstanceState != null) {
			// Each key here must match the one written in onSaveInstanceState, including the
			// spelling of "LastBad7Html".
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			restoredGettingTrackInfo = (gettingTrackInfo != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// Restore the now playing name.
				setTrackTitle(statusText);
			}

			// Restore the action button state.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			// The restored flag lets the branch below skip recomputing expandability while the
			// manager is still busy.
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Reset on every create, so a refresh request never survives recreation.
		pendingRefresh = false;

		// When the manager is already loading or expanding, no new request is made; its result
		// still reaches PlaylistManagerReceiver once onStart registers it.
		if (!Audio178259_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
				this, R.array.Audio178259_track_types, R.array.Audio178259_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// An age of 0 is sent while the info dialog is shown or its fetch was restored;
				// otherwise 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, is passed as the
				// MAX_AGE_MILLISECS extra.
				long maxPlaylistAge = (showingTrackInfo || restoredGettingTrackInfo) ? 0 : 24 * 60 * 60 * 1000L;
				requestPlaylistLoad(maxPlaylistAge);
			} else {
				// We are not using the loader at all.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio178259/playlist_651337_647135_178259";
				expander = expander.fromResources(
                    this,
					R.array.Audio178259_track_files,
					R.array.Audio178259_track_titles,
					R.array.Audio178259_track_descriptions,
					R.array.Audio178259_track_types
					);
				expander.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = getRepeatMode();
				expander.className = getClass().getName();
				playlist = expander.build();

				// updateAdapter creates the adapter on first use, so the list appears as soon as
				// the playlist is built.
				updateAdapter();
			}
		} else {
			// Only a fresh start recomputes expandability here; after recreation both flags come
			// from the bundle.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(
					this, R.array.Audio178259_track_types, R.array.Audio178259_track_files);
			}

			// An expansion still running after recreation gets its spinner back, or
			// startProgressWhenReady makes the menu start it later.
			if (Audio178259_PlaylistManager.isExpanding(this)) {
				startRefreshing();
			}
		}

		// Volume adjusts the music volume, not ringer volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, layout);

        // The display rotation is read once here and kept in lastRotation.
        Display display = ((WindowManager) getSystemService(
            Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
		    lastRotation = display.getRotation();
        }

		// With -1 the colors come from the toolbar theme until onToolbarSwatchReady supplies a
		// swatch color.
		applyTheme(-1);
	}

	/**
	 * As an ARGB int, -1 is opaque white, so passing white is taken as the request to read the
	 * toolbar theme's text color.
	 */
	private void applyTheme(int primaryColor) {
		// -1 means take the color from the toolbar theme.
		if (primaryColor == -1) {
			int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, resId));
			}
		} else {
			this.primaryColor = primaryColor;
		}

		// The default is the same as the primary color.
		secondaryColor = this.primaryColor;

		int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, resId), this.primaryColor);
		}

		// Play, pause, prev, next, title and times take the primary color; the shuffle and repeat
		// indicators take the secondary, and updateShuffleIcon and updateRepeatIcon re-tint them
		// when a mode is active.
		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}

		view = (ImageView) findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}
	}

	// Background color of the music controls, taken from the toolbar swatch.
	private int toolbarColor;

	/**
	 * A swatch of -1 leaves the control background unchanged, but the controls are still re-tinted
	 * with the high-contrast primary color.
	 */
	@Override
	protected void onToolbarSwatchReady(
		int swatchRgb,
		int primaryColorHC) {

		if (swatchRgb != -1) {
			toolbarColor = swatchRgb;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyTheme(primaryColorHC);
	}

	/**
	 * Yields "audio_event", the lower-cased type name with a suffix.
	 */
	private static String eventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The play mode preference is re-read on every start, so changes made elsewhere apply when
		// the screen returns.
		playMode = PodcastPreferences.getPlayMode(this);

		// bindingPending blocks a second bindService while the first one waits for
		// onServiceConnected. Both flags are reset only in onStop, which also unbinds a bind still
		// pending.
		if (!serviceBound && !bindingPending) {
			bindingPending = true;

			// The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
			// the service if it is not running.
			Intent connectIntent = new Intent(
					"com.garvalix.anak12345.audio.action.START",
					null,
					this,
					AudioService.class);
			connectIntent.putExtra("com.garvalix.anak12345.extra.PLAYER_TYPE", 0);
			bindService(connectIntent, playerConnection, BIND_AUTO_CREATE);
		}

		// Set the receivers for our service, ringtones and playlist manager.
		if (serviceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.garvalix.anak12345.broadcast.STATE_CHANGED");
			filter.addAction("com.garvalix.anak12345.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.garvalix.anak12345.broadcast.POSITION_CHANGED");
			filter.addAction("com.garvalix.anak12345.broadcast.TRACK_CHANGED");
			filter.addAction("com.garvalix.anak12345.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null) {
				AudioCacheService.registerAppReceiver(this, serviceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.garvalix.anak12345.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.garvalix.anak12345.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				AudioCacheService.registerAppReceiver(this, ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.garvalix.anak12345.Audio178259.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.garvalix.anak12345.Audio178259.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.garvalix.anak12345.Audio178259.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.garvalix.anak12345.Audio178259.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.garvalix.anak12345.Audio178259.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				AudioCacheService.registerAppReceiver(this, playlistReceiver, filter);
			}
		}

		// Always update when we start.
		updateSeekBar();
	}

	/**
	 * Only expandable playlists are refreshed on return: an EXPANDED status starts a new
	 * expansion, a SAVED status a load that accepts a file up to one day old, and any other status
	 * does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.resetInterstitial();

			PlaylistStatus status = Audio178259_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(24 * 60 * 60 * 1000L);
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

		// Saving on every pause records the first fully visible row, so updateAdapter can scroll
		// back to it.
		savePreferences();

		retainingInstance = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onStop() {
        super.onStop();

		// Skipped while the manager is saving or expanding, so a second save request is not queued
		// behind the running one.
		if (playlistExpandable) {
			if (!Audio178259_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistFile();
			}
		}

		// cancel(true) may interrupt the background check; doInBackground also tests isCancelled
		// between items.
		if (cacheCheckTask != null) {
			cacheCheckTask.cancel(true);
			cacheCheckTask = null;
		}

		// Unbind from the audio service, also when its connection has not arrived yet.
		if (serviceBound || bindingPending) {
			unbindService(playerConnection);
			serviceBound = false;
			bindingPending = false;
		}

		if (serviceReceiver != null) {
			unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// These views are nulled so the next lookup after a restart finds the current ones.
		trackTitleView = null;
		seekBar = null;

		// Ends any running spinner and clears startProgressWhenReady; a later expandPlaylist or
		// isExpanding check starts it again.
		stopRefreshing();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The info fetch is cancelled and its item forgotten, so the activity drops it instead of
		// resuming it on a later dialog.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackInfo = null;

		// The service reference is dropped last; onStop has already unbound.
		audioService = null;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only a running fetch is saved; when the key is absent, getParcelable returns null on
		// restore and restoredGettingTrackInfo stays false.
		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll position is read from the live view only while the info dialog is showing;
		// otherwise the last stored value is kept in the field but not written.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(
					R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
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

	////////////////////////////////////////////////////////////////////////////
	// Playlist operations
	////////////////////////////////////////////////////////////////////////////

	private void expandPlaylist() {
		// The expand request uses the application context, so the service intent is not tied to
		// this activity instance.
		Intent intent = new Intent(
				"com.garvalix.anak12345.Audio178259.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio178259_PlaylistManager.class);

		// A playlist with only id, modes and class name is published through setCurrentPlaylist
		// before the service starts; this local shadows the field, and the activity's own playlist
		// changes only when PLAYLIST_EXPANDED arrives.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio178259/playlist_651337_647135_178259";
		expander.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Playlist playlist = expander.build();
		Audio178259_PlaylistManager.setCurrentPlaylist(playlist);

		// The manager gets resource ids rather than the arrays, and the same files, titles,
		// descriptions and types arrays the non-expandable path reads.
		intent.putExtra(
			"com.garvalix.anak12345.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio178259_track_files);

		intent.putExtra(
				"com.garvalix.anak12345.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio178259_track_titles);

		intent.putExtra(
				"com.garvalix.anak12345.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio178259_track_descriptions);

		intent.putExtra(
				"com.garvalix.anak12345.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio178259_track_types);

		// The same file name is used by requestPlaylistLoad and savePlaylistFile, so all three act
		// on one saved playlist.
		intent.putExtra(
				"com.garvalix.anak12345.PlaylistManager.extra.FILENAME", "Audio178259_playlist.json");
		intent.putExtra(
				"com.garvalix.anak12345.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
		// PlaylistManagerReceiver, or onStop ends it.
		startRefreshing();
	}

	// Makes the service follow the given playlist, keeping the service's current track if it is in it.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkInstances();
				// When the service already holds the activity's playlist object itself, the
				// index transfer is skipped.
				if (!servicePlaylist.equals(playlist)) {
					// A service playing an unrelated playlist is left untouched, and the new
					// playlist is not handed to it.
					if (!servicePlaylist.matches(newPlaylist)) {
						// The playlists are not compatible so ignore it.
						return;
					}
					// The service's old index is trusted only when it still points at the
					// service's current item; for example an index of 2 that names the playing
					// item sets index 2 on the new playlist, otherwise the item is searched in the
					// new list by identity and then by uri.
					int serviceTrackIndex = servicePlaylist.getCurrentIndex();
					if (serviceTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem())) {
						// Find the current track of the audio service.
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							serviceTrackIndex = newPlaylist.indexOf(currentTrack);
							if (serviceTrackIndex == -1) {
								serviceTrackIndex = newPlaylist.indexOfUri(currentTrack.uri);
							}
						} else {
							serviceTrackIndex = -1;
						}
					}
					// isValidIndex rejects -1 and out-of-range values, so an unmatched track
					// leaves the new playlist's own current index alone.
					if (newPlaylist.isValidIndex(serviceTrackIndex)) {
						newPlaylist.setCurrentIndex(serviceTrackIndex);
					}
				}
				// The playback state is copied so the adapter can draw the playing, paused or
				// stopped row from the new object.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Reached also when the service has no playlist yet, in which case the service simply
			// adopts the new one.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	/**
	 * The adapter is created once with this activity as all three listeners and later only gets
	 * the new playlist, keeping the RecyclerView's adapter instance.
	 */
	private void updateAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapterBase(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio178259));
			} else {
				PlaylistAdapterBase adapter = (PlaylistAdapterBase) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// The saved row index comes from savePreferences in the activity-private preferences;
			// with nothing saved it scrolls to row 0.
			SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// A refresh request plays track 0 only if mayStartPlaylist allows it, and the flag is
			// cleared either way so it fires at most once.
			if (pendingRefresh && playlist != null && audioService != null) {
				if (audioService.mayStartPlaylist(playlist)) {
					// Play the first track if nothing is playing from this playlist.
					playIndex(0);
				}
				pendingRefresh = false;
			}
		}
	}

	// Index is the real playlist index.
	@Override
	public final void onEpisodeClick(int index) {
		// Negative indices are ignored, so a click on a row without a playlist index does nothing.
		if (index >= 0) {
			playIndex(index);

			// Click handled.
			eventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Needs recyclerView set, since the item is fetched through the adapter at the same index that
	 * was set on the playlist.
	 */
	private void playIndex(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapterBase adapter = (PlaylistAdapterBase) recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
		// Without a bound service nothing starts, but the playlist's current index has still
		// moved.
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setUseCache(false);

			// Start the item specified by the intent extra.
			Intent intent = new Intent(
					audioService.getPlayAction(), null, Audio178259.this,
					audioService.getClass());
			intent.putExtra("com.garvalix.anak12345.extra.TRACK_INDEX", index);
			startService(intent);

			// The track title can always be reset when play is clicked.
			trackTitleView = null;
			// Without a live binding the same play intent is used to bind, and onServiceConnected
			// then refreshes the controls.
			if (!serviceBound) {
				bindingPending = true;

				// Bind to the service.  This calls onServiceConnected.
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Keys in the named preferences file; the values stored are enum constant names.
	 */
	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

	/**
	 * Repeat and shuffle modes are kept in this named file.
	 */
	private SharedPreferences getPrefs() {
		// A named file rather than activity preferences, so any instance of this activity reads
		// the same modes.
		return this.getSharedPreferences("com.garvalix.anak12345.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The new mode goes to the service, the local playlist, the icon and the preferences in that
	 * order; commit writes synchronously.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String notificationText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		// A null or empty text skips the toast, which the menu items rely on by passing null.
		if (notificationText != null && notificationText.length() > 0) {
			showToast(notificationText);
		}
	}

	/**
	 * Switching to SHUFFLE reorders the local playlist at once; switching back to SEQUENTIAL only
	 * changes the mode field here.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String notificationText) {
		if (playlist != null) {
			playlist.shuffleMode = playlistMode;

			boolean shuffle = (playlistMode == Playlist.ShuffleMode.SHUFFLE);
			if (shuffle) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = playlistMode;

			boolean shuffle = (playlistMode == Playlist.ShuffleMode.SHUFFLE);
			if (shuffle) {
				// The service playlist is shuffled only when there is no local playlist or
				// hasSameOrder reports a different order, so a service holding the same order as
				// the just-shuffled local list is not shuffled again.
				boolean different = (playlist == null ||
						!servicePlaylist.hasSameOrder(playlist));
				if (different) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(playlistMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, playlistMode.name());
				editor.commit();
			}
		}

		if (notificationText != null && notificationText.length() > 0) {
			showToast(notificationText);
		}
	}

	/**
	 * valueOf either returns a constant or throws for an unknown stored name, so the fallback
	 * chain below runs only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// With nothing stored the default name is OFF, so a fresh install starts without
			// repeat.
			repeatMode = Playlist.RepeatMode.valueOf(
					prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			// Try and fall back on what the playlist thinks.
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Works like getRepeatMode: the stored name or SEQUENTIAL is parsed, and valueOf throws for an
	 * unknown name.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode playlistMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			playlistMode = Playlist.ShuffleMode.valueOf(
					prefs.getString(
							PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL
									.name()));
		}
		if (playlistMode == null) {
			// Try and fall back on what the playlist thinks.
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			} else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			} else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return playlistMode;
	}

	private void savePreferences() {
		if (layoutManager != null) {
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, such
			// as an empty list, and that is saved as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					// The playback state name and current index are written only when a playlist
					// exists.
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////
	// Options + Context menus
	////////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu,
				menu);

		// The share item is forced into the toolbar with its icon; without shareAction it is
		// removed.
		if (shareAction) {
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

		// The refresh item is kept so startRefreshing and stopRefreshing can expand and collapse
		// it; a spinner requested before the menu existed starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshing();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Runs before each display of the menu, so the checked shuffle and repeat items always follow
	 * the stored modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				// Any mode other than SEQUENTIAL checks the "on" item.
				MenuItem checkedItem = subMenu.findItem(getPlaylistMode() ==
                        Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
						R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();

				int resId;
				// Each repeat mode checks its own item, and an unexpected mode checks "off".
				switch (repeatMode) {
				case OFF:
					resId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					resId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					resId = R.id.repeat_mode_all;
					break;
				default:
					resId = R.id.repeat_mode_off;
					break;
				}
				MenuItem checkedItem = subMenu.findItem(resId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		// This item always answers with the no_current_track toast.
		case R.id.goto_current_track:
			Toast.makeText(this,
					R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.repeat_mode_off:
			// Without a playlist the repeat items are not handled and fall through to the base
			// class.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		// The scroll position is saved first, then a full expansion is requested, which replaces
		// the playlist when PLAYLIST_EXPANDED arrives.
		case R.id.refresh:
			// Reload the current playlist.
			savePreferences();
			expandPlaylist();

			eventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		// The stop intent goes to the service class; nothing is sent without a bound service, but
		// the item still counts as handled.
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(
						audioService.getStopAction(),
						null, Audio178259.this,
						audioService.getClass()));
			}
			handled = true;
			break;

		case R.id.share:
			// Determine the text to share.
			String text = "";
            // A prepared service supplies the text: its now playing text wrapped in listening_to
            // unless it is the no_track text, then the item's uri after a space when
            // shouldShareUri allows it.
            if (audioService != null && audioService.isPrepared()) {
				String track = audioService.getNowPlayingText();
				if (track != null && track.length() > 0 &&
						!track.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, track);
                }

				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.shouldShareUri()) {
					text = (text.length() > 0 ?
                        text + " " :
                        text) + audioItem.uri;
				}
			} else if (playlist != null) {
                if (playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    // Format the current item.
                    text = formatNowPlaying(audioItem);
                }
			}

			// When no text was found, the shared line names the activity title through the same
			// listening_to string.
			if (text.length() == 0) {
                text = getString(
                    R.string.listening_to,
                    ActivityRegistry.getActivityTitle(this, themeIndex));
            }

            // Share the now playing track or station name.
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(sendIntent);
			handled = true;
			break;

		default:
			break;
		}

		// Unhandled items, or items whose guard failed, go to the base class.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * False when the service or the playlist is null; otherwise true only when the playlist
	 * matches the service's playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean isPlaying = (audioService != null && playlist != null &&
				playlist.matches(audioService.getPlaylist()));
		return isPlaying;
	}

	/**
	 * Each item uses its group as the action code and the track index as the item id, which
	 * onContextItemSelected decodes; 6 is track info, 1 ringtone, 2 notification, 3 alarm, 4
	 * share.
	 */
	@Override
	public final void onContextMenuCreate(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Add menu items and their groups.
			if (ringtoneMenuEnabled && isPhoneDevice()) {
                menu.add(1, index, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
                menu.add(2, index, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
                menu.add(3, index, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
                menu.add(4, index, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index placed by onContextMenuCreate; -1 goes to the base class.
		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
			case 1:
				if (ringtoneMenuEnabled) {
					// Setting a sound first needs WRITE_SETTINGS; without it a confirm dialog
					// leads to the system settings screen, and onActivityResult resumes with the
					// storage permission step.
					if (!canWriteSettings()) {
						requestWriteSettings(1, index);
					} else {
						requestRingtonePermission(1, index);
					}
				}
				break;

			case 2:
				if (notificationMenuEnabled) {
					if (!canWriteSettings()) {
						requestWriteSettings(2, index);
					} else {
						requestRingtonePermission(2, index);
					}
				}
				break;

			case 3:
				if (alarmMenuEnabled) {
					if (!canWriteSettings()) {
						requestWriteSettings(3, index);
					} else {
						requestRingtonePermission(3, index);
					}
				}
				break;

			case 4:
				if (shareMenuEnabled) {
					Intent sendIntent;
					if (playlist != null) {
						// An index outside the playlist yields no item, which shows the
						// could-not-get-item toast instead of sharing.
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// Format the current item.
							String text = formatNowPlaying(audioItem);

							if (text.length() == 0) {
                                text = getString(
                                    R.string.listening_to,
                                    ActivityRegistry.getActivityTitle(this, themeIndex));
                            }

                            // Share the now playing track or station name.
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							sendIntent = null;
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						sendIntent = null;
					}

					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;

			// The item is stored in gettingTrackInfo and the progress dialog is shown;
			// onPrepareDialog for id 3 then starts the fetch for it.
			case 6:
				// More info for the specified track.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.source.isLiveStream();

						gettingTrackInfo = audioItem;
						showDialog(3);
					}
				}
				break;

			// Only remote items that are not live streams are downloaded, through the bound cache
			// service when there is one, otherwise through a started DOWNLOAD intent with AUTOPLAY
			// set.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					// Download and play the file.
					if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(
								audioItem.uri,
								false,
								true);
						} else {
							Intent downloadIntent = new Intent(
								"com.garvalix.anak12345.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
							downloadIntent.putExtra(
								"com.garvalix.anak12345.extra.FROM_URI",
								audioItem.uri);
							downloadIntent.putExtra(
								"com.garvalix.anak12345.extra.AUTOPLAY",
								true);
							startService(downloadIntent);
						}

                        eventName();
                        getActivityTitleForAnalytics();
					}
				}
				break;

			// Same as the download-and-play action but with AUTOPLAY false, so the file is only
			// cached.
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					// Download the file to the cache directory but do not
					// play it.
					if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(
								audioItem.uri,
								false,
								false);
						} else {
							Intent downloadIntent = new Intent(
								"com.garvalix.anak12345.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
							downloadIntent.putExtra(
								"com.garvalix.anak12345.extra.FROM_URI",
								audioItem.uri);
							downloadIntent.putExtra(
								"com.garvalix.anak12345.extra.AUTOPLAY",
								false);
							startService(downloadIntent);
						}
					}
				}
				break;

			// Cancelling needs a bound cache service; without one the selection does nothing.
			case 13:
				// Cancel any download in progress for the specified track.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case 14:
				playIndex(index);

				// Click handled.
				eventName();
				getActivityTitleForAnalytics();
				break;

			case 15:
				playIndex(index);

				// Click handled.
				eventName();
				getActivityTitleForAnalytics();
				break;

			// Pause is sent only when the service plays this playlist and the chosen row is its
			// current index, so another row's menu cannot pause the playing track.
			case 16:
				// Pause the item if it is the current one of this playlist.
				if (audioService != null && playlist != null) {
					boolean sameList = playlist.matches(audioService.getPlaylist());
					boolean sameItem = (sameList && playlist.isCurrentIndex(index));
					if (sameItem) {
						audioService.playerType = 0;
						audioService.setUseCache(false);
						Intent pauseIntent = new Intent(
							audioService.getPauseAction(),
							null,
							Audio178259.this,
							audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;

			case 17:
				// Stop the item if it is the current one of this playlist.
				if (audioService != null && playlist != null) {
					boolean sameList = playlist.matches(audioService.getPlaylist());
					boolean sameItem = (sameList && playlist.isCurrentIndex(index));
					if (sameItem) {
						audioService.playerType = 0;
						audioService.setUseCache(false);

						Intent stopIntent = new Intent(
							audioService.getStopAction(),
							null,
							Audio178259.this,
							audioService.getClass());
						startService(stopIntent);
					}
				}
				break;

			// For the playing track the service seeks to 0 and any cache index is reset; for
			// another track only the cache index is reset, and that needs a bound cache service.
			case 18:
				// Reset the playing position.
				if (audioService != null && playlist != null) {
					boolean changed = false;
					boolean sameList = playlist.matches(audioService.getPlaylist());
					boolean sameItem = (sameList && playlist.isCurrentIndex(index));
					if (sameItem) {
						audioService.playerType = 0;
						audioService.setUseCache(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setIndex(
								playlist.getUri(index),
								0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setIndex(
							playlist.getUri(index),
							0);
						changed = true;
					}
					// The rows are redrawn only when something was reset.
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Removes the cached file for the track, through the bound cache service or else a
			// started DELETE intent.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						// Delete the file in the cache directory.
						if (cacheService != null) {
							cacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent deleteIntent = new Intent(
								"com.garvalix.anak12345.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class);
							deleteIntent.putExtra(
								"com.garvalix.anak12345.extra.FROM_URI",
								audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}

		// Every group handled above consumes the selection, even when its guard skipped the
		// action.
		return true;
	}

	/**
	 * Both hold -1 when no sound request is pending; they carry the chosen type and track across
	 * the settings and permission round trips.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * The ringtone type 1, 2 or 3 doubles as the permission request code, so
	 * onRequestPermissionsResult can map the answer back to the sound type.
	 */
	private void requestRingtonePermission(int ringtoneType, int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When Android asks for a rationale, the request is made only after the user accepts
			// the explanation; declining or cancelling clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation of why we are asking for the permission.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int button) {
								switch (button) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio178259.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRingtoneType);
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
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
		} else {
			// We already have the permission.
			switch (ringtoneType) {
			case 1:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * One listener serves both buttons, so each caller tells them apart by the button argument;
	 * cancelling the dialog goes to the separate cancel listener.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder =
                new AlertDialog.Builder(this)
				.setMessage(message).setPositiveButton(android.R.string.ok,
						listener)
				.setNegativeButton(android.R.string.cancel,
						listener).setOnCancelListener(cancelListener);
		builder.create().show();
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the ringtone types from requestRingtonePermission; the pending
		// track index is read before it is cleared at the end.
		switch (requestCode) {
		case 1: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}

		case 2: {
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}

		case 3: {
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// The pending pair is cleared after every result, including codes handed to the base
		// class.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * The pending type and index stay set while the settings screen is open; onActivityResult with
	 * request code 50 picks them up.
	 */
	private void requestWriteSettings(int ringtoneType, int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;

		// Show an explanation of why we are asking for the permission.
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button) {
						switch (button) {
						case DialogInterface.BUTTON_POSITIVE:
                            // The settings screen is opened for this app's package; its result
                            // comes back to onActivityResult with request code 50.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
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
				});
	}

	/**
	 * Below API 23 (M) WRITE_SETTINGS needs no runtime grant, so it counts as granted.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	////////////////////////////////////////////////////////////////////////////
	// Dialogs
	////////////////////////////////////////////////////////////////////////////

	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Set while a fetch is wanted or running; it is parcelled across recreation so the progress
	 * dialog can start the fetch again.
	 */
	AudioItem gettingTrackInfo;
	AsyncTask trackInfoTask;
	/**
	 * The uri whose info fetch is skipped; hasNewHtml compares against it, and volatile makes
	 * writes visible across threads.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the info dialog should be shown; its OK and cancel handlers set it false.
	 */
	boolean showingTrackInfo;

	/**
	 * Forgets the finished info fetch and its item, so a restart does not fetch again.
	 */
	void clearPendingTrack() {
		trackInfoTask = null;
		gettingTrackInfo = null;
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

	void showTrackInfo(
		final AudioItem audioItem, final DownloadResult result) {

		// The task fields are cleared at once, so onStop and onDestroy do not cancel a fetch that
		// has already finished.
		trackInfoTask = null;
		gettingTrackInfo = null;

		if (handler != null) {
			// The dialog work is posted to the main-thread handler, so this method can be called
			// from a fetch callback.
			handler.post(new Runnable() {
				@Override
				public void run() {
                    removeDialog(3);

					String eol = System.getProperty("line.separator");
					// A null result or the shared empty result gives a title-only dialog;
					// otherwise a non-empty result title goes under the item title after a blank
					// line, and the stream lines say online when serverStatus is not zero.
					if (result != null && result != DownloadResult.empty()) {
						if (result.getTitle().length() > 0) {
							trackInfoTitle = audioItem.title + eol + eol + result.getTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}
						trackInfoShoutcast =
								getString(result.serverStatus != 0 ? R.string.metadata_status_online :
										R.string.metadata_status_offline) + eol +
                                getString(R.string.metadata_current_listeners,
										result.currentListeners, result.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners,
										result.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners,
										result.maxListeners) + eol +
								getString(R.string.metadata_bitrate,
										result.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are blank here, so onPrepareDialog hides their
					// sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
                    showDialog(2);

					hasNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * True for any non-null uri that differs from lastBadHtml; while lastBadHtml is null every
	 * non-null uri passes.
	 */
	private boolean hasNewHtml(String uri) {
		return (uri != null && !uri.equals(lastBadHtml));
	}

	/**
	 * Dialogs are managed by the activity: each id is created once and reused until
	 * removeDialog(id), after which the next showDialog builds it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info,
					null);

			AlertDialog.Builder builder =
                    new AlertDialog.Builder(this)
					.setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showingTrackInfo = false;
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            });
			dialog = builder.create();
			break;

		// The indeterminate progress dialog shown while track info is fetched.
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog stops a running fetch, forgets its item and removes
			// the dialog so the next fetch builds a fresh one; without a task it only closes.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancel the download.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        gettingTrackInfo = null;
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
	 * Runs on every showDialog, so the info view is filled from the current fields and a fetch
	 * starts each time the progress dialog appears.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			// Each optional section below shows its heading, rule line and text only when its
			// field is non-empty; otherwise all three are GONE.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				View headerView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The saved scroll position is applied in a posted runnable, after the
						// text has been laid out.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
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
		} else if (id == 3) {
			// Get track info when the dialog is displayed.
			final AudioItem audioItem = gettingTrackInfo;
			if (audioItem != null) {
				// A live stream is queried for stream status by RemoteTrackInfoTask, unless its
				// uri equals lastBadHtml, in which case the dialog opens at once with the empty
				// result.
				if (audioItem.source.isLiveStream()) {
					if (hasNewHtml(audioItem.uri)) {
						gettingTrackInfo = audioItem;

						RemoteTrackInfoTask task = new RemoteTrackInfoTask(new Audio178259_DownloadCallback(this, audioItem));
						trackInfoTask = task;
						task.execute(new String[] {audioItem.uri});
					} else {
						showTrackInfo(audioItem, DownloadResult.empty());
					}
				} else {
					gettingTrackInfo = audioItem;

					Audio178259_TrackInfoCallback trackInfoCallback = new Audio178259_TrackInfoCallback(this, audioItem);

					// Asset tracks are opened as file descriptors; a playlist folder is prefixed,
					// so folder "sounds" and uri "a.mp3" open "sounds/a.mp3".
					if (audioItem.isAsset()) {
						AssetTrackInfoLoader task = new AssetTrackInfoLoader(trackInfoCallback);
						trackInfoTask = task;
						try {
							String from = audioItem.uri;
							String subfolder = playlist.folder;
							if (subfolder != null && !"".equals(subfolder)) {
								from = subfolder + "/" + from;
							}
							AssetFileDescriptor fd = getAssets().openFd(
                                from);
							task.execute(new AssetFileDescriptor[] {fd});
						} catch (IOException e) {
							e.printStackTrace();

							trackInfoTask = null;
							gettingTrackInfo = null;

							if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        String eol = System.getProperty("line.separator");

                                        trackInfoTitle = audioItem.title + eol + eol;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = "";
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
							}
						}
					} else {
						// Tracks that are neither live streams nor assets are read from their uri
						// by UrlTrackInfoTask.
						UrlTrackInfoTask task = new UrlTrackInfoTask(trackInfoCallback);
						trackInfoTask = task;
						task.execute(new String[] {audioItem.uri});
					}
				}
			} else if (handler != null) {
				// Nothing to fetch, so close the progress dialog.
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	protected void onActivityResult(
			int requestCode, int resultCode, Intent data) {

		// The settings screen returns no useful result code, so canWrite is checked again; when
		// granted and a request is pending, the storage permission step follows, otherwise the
		// request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	// If device is not a phone, ringtones cannot be set.
	private boolean isPhoneDevice() {
		TelephonyManager manager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Requires mounted external storage, then refuses live streams and, on devices without
	 * telephony, the ringtone type; everything else goes to SetRingtoneService with the item,
	 * playlist folder and type.
	 */
	private void setRingtone(int trackIndex,
			int ringtoneType) {

		boolean mounted = Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState());
		if (!mounted) {
			String message = getString(R.string.unable_to_set_no_external_storage,
					getTypeName(ringtoneType));
			Toast.makeText(this,
					message,
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem audioItem = null;

			// Get the track item at the specified index.
			if (playlist.isValidIndex(trackIndex)) {
				audioItem = playlist.getItem(trackIndex);
			}

			if (audioItem != null) {
				if (audioItem.source.isLiveStream()) {
					String message = getString(R.string.unable_to_set_live_stream,
							getTypeName(ringtoneType));
					Toast.makeText(this,
							message,
							Toast.LENGTH_LONG).show();
				} else if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(
							Audio178259.this,
							SetRingtoneService.class);
					intent.putExtra("com.garvalix.anak12345.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.garvalix.anak12345.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.garvalix.anak12345.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);
					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used by the callers are accepted; any other value
	 * throws IllegalArgumentException.
	 */
	private String getTypeName(int ringtoneType) {
		String typeName = null;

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
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeName;
	}

	////////////////////////////////////////////////////////////////////////////
	// Misc
	////////////////////////////////////////////////////////////////////////////

	private String formatNowPlaying(
		AudioItem audioItem) {

		// This builds "title (artist, album, date)", leaving out empty parts. Title "A" with
		// artist "X" and date "Z" gives "A (X, Z)". Album "Y" alone gives "A (Y)". A missing
		// title falls back to the uri.
		String text = "";

		// Format the current item.
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String date = audioItem.pubDate;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasDate = (date != null && date.length() > 0);

				String episodeString = title;
				if (hasArtist || hasAlbum || hasDate) {
					episodeString = episodeString + " (";
					if (hasArtist) {
						episodeString = episodeString + artist;
						if (hasAlbum) {
							episodeString = episodeString + ", " +
								album;
						}
						if (hasDate) {
							episodeString = episodeString + ", " +
								date;
						}
					} else if (hasAlbum) {
						episodeString = episodeString + album;
						if (hasDate) {
							episodeString = episodeString + ", " +
								date;
						}
					} else if (hasDate) {
						episodeString = episodeString + date;
					}
					episodeString = episodeString + ")";
				}

				// With shouldShareUri the uri follows after a space, so "A (X)" becomes "A (X) "
				// plus the uri before listening_to wraps it.
				if (audioItem.shouldShareUri()) {
					episodeString = episodeString + (episodeString.length() > 0 ?
						" " :
							"") + audioItem.uri;
				}
				text = episodeString;
			} else {
				// The name is unknown so just send out the uri.
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					text = audioItem.uri;
				}
			}
		}

		// Only a non-empty text is wrapped in the listening_to string; an empty one lets the callers
		// fall back to the activity title.
		if (text.length() > 0) {
			text = getString(R.string.listening_to, text);
		}

		return text;
	}

	////////////////////////////////////////////////////////////////////////////
	// View.OnClickListener for all the buttons.
	////////////////////////////////////////////////////////////////////////////

	@Override
	public void onClick(
			final View v) {

		if (v != null) {
			int id = v.getId();

			// Play hands the service this playlist and its current index; with no playlist the
			// index is 0.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;

					Intent intent = new Intent(
							audioService.getPlayAction(), null, Audio178259.this,
							audioService.getClass());
					int index = (playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra(
							"com.garvalix.anak12345.extra.TRACK_INDEX", index);
					intent.putExtra(
							"com.garvalix.anak12345.extra.PLAYER_TYPE",
							0);
					startService(intent);

                    eventName();
                    getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(
							audioService.getPauseAction(),
							null, Audio178259.this,
							audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(
							audioService.getStopAction(),
							null, Audio178259.this,
							audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service plays this playlist it moves to the previous track; otherwise
				// only the local selection moves and the rows are redrawn, with nothing played.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(
							audioService.getPreviousAction(),
							null, Audio178259.this,
							audioService.getClass()));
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
				// Like prev: the service advances when it plays this playlist, otherwise the
				// selection moves with MANUAL advance and the rows are redrawn.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(
							audioService.getNextAction(),
							null, Audio178259.this,
							audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceMode.MANUAL);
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
				// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and confirms the
				// change with a toast.
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(
                            R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(
                            R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
				// toast naming the new mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(
                            R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(
                            R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(
                            R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////
	// Refresh action view
	////////////////////////////////////////////////////////////////////////////

	private boolean playlistExpandable;

	/**
	 * Null until onCreateOptionsMenu runs, and when the refresh item has been removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Expanding the item's action view shows the refresh progress; before the menu exists the
	 * request is stored and started by onCreateOptionsMenu.
	 */
	private void startRefreshing() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			// The menu is not created yet; onCreateOptionsMenu starts the progress.
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the stored request too, so a later menu creation does not start the spinner.
	 */
	private void stopRefreshing() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	////////////////////////////////////////////////////////////////////////////
	// Service Connection
	////////////////////////////////////////////////////////////////////////////

	private void updateSeekBar() {
		// The seek bar is looked up on every call, since onStop nulls the cached reference.
		seekBar = (SeekBar) findViewById(
				R.id.seekbar);
		if (seekBar != null) {
			// The bar is disabled unless the bound service plays this playlist, so a drag cannot
			// seek another playlist's track.
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					// The max is the track duration, so progress values are positions in the same
					// units the service reports.
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentPosition =
						audioService.getCurrentPosition();
					// A position of -1 shows as 0 and "0:00"; a duration of -1 shows as "0:00".
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);

						setCurrentTimeText(
								FormatUtils.formatTime(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(
                            FormatUtils.formatTime(duration));
					} else {
						setTotalTimeText("0:00");
					}

					// Only a playing audio service will keep
					// running the update seek bar handler.
					if (audioService.isPlaying()) {
						// The first progress tick comes one second later; progressUpdater then
						// repeats every 1000 ms for as long as the service is playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Whenever the user changes the seek, update the
				// status.
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onStopTrackingTouch(
								SeekBar seekBar) {
							}

							@Override
							public void onStartTrackingTouch(
								SeekBar seekBar) {
							}

							@Override
							public void onProgressChanged(
								SeekBar seekBar,
								int progress,
								boolean fromUser) {

								if (fromUser && audioService != null) {
									if (isPlayingThisPlaylist()) {
										audioService.seekTo(progress);
									}
									setCurrentTimeText(
											FormatUtils.formatTime(
											progress));
								}
							}
						});

				// Shows the pause button while the service plays this playlist, otherwise the play
				// button.
				updatePlayButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Connection for AudioService, used by onStart and playIndex and released by onStop.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(
				ComponentName className,
				IBinder service) {

			// This is called after bindService.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			updateSeekBar();

			// Handle a paused track service and related blinking text.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			// Set the playlist to the active playlist if possible.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with a non-empty playlist that matches ours wins: the activity and
				// adapter take the service's object so both share one instance; a non-matching one
				// is left alone, and an empty or missing one receives ours.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 0;
						audioService.setUseCache(false);
						PlaylistAdapterBase adapter = (PlaylistAdapterBase) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setUseCache(false);
				}

				// A pending refresh starts track 0 now that the service is ready, and is cleared
				// so it runs once.
				if (pendingRefresh) {
					playIndex(0);
					pendingRefresh = false;
				}
			}
			// The icons are set after the playlist choice, from the stored modes.
			updateShuffleIcon(getPlaylistMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps the old reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {

			// This is called after bindService.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			cacheService.switchFile("Audio178259_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheIndex = null;
		}
	};

	/**
	 * Reschedules itself every 1000 ms only while the service is playing; a pause or stop ends the
	 * chain, and the Playing broadcast restarts it through updateSeekBar.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(FormatUtils.formatTime(currentPosition));
					} else {
						// A position of -1 is passed on and the bar clamps it to 0, while the text
						// shows "0:00".
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}

					// Only a playing audio service will keep
					// running the update seek bar handler.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Asks the manager to load the saved playlist file, passing the age limit in milliseconds; the
	 * answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void requestPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.garvalix.anak12345.Audio178259.PlaylistManager.action.LOAD",
				null,
				this,
				Audio178259_PlaylistManager.class);
		intent.putExtra(
				"com.garvalix.anak12345.PlaylistManager.extra.FILENAME", "Audio178259_playlist.json");
		intent.putExtra(
				"com.garvalix.anak12345.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylistFile() {
		Intent intent = new Intent(
				"com.garvalix.anak12345.Audio178259.PlaylistManager.action.SAVE",
				null,
				this,
				Audio178259_PlaylistManager.class);
		intent.putExtra(
				"com.garvalix.anak12345.PlaylistManager.extra.FILENAME", "Audio178259_playlist.json");

		// The playlist is published through setCurrentPlaylist before the service is started,
		// since the save request names only the file.
		Audio178259_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	////////////////////////////////////////////////////////////////////////////
	// Update play state based on audio service availability
	////////////////////////////////////////////////////////////////////////////

	private void updatePlayButtons(boolean playing) {
		// Pause shows only when playback is on and it is this playlist's; in every other case play
		// shows.
		boolean enabled = playing && isPlayingThisPlaylist();

		if (playButton == null) {
            playButton = (ImageButton) findViewById(
                    R.id.play);
		}
		if (playButton != null) {
			if (enabled) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(
                    R.id.pause);
		}
		if (pauseButton != null) {
			if (enabled) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode playlistMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(
                R.id.indicator_shuffle);
		if (shuffleButton != null) {
			// SHUFFLE keeps the current drawable and tints it primary; SEQUENTIAL and any other
			// mode reset the shuffle drawable with the secondary tint.
			switch (playlistMode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(
                    secondaryColor, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				shuffleButton.setColorFilter(
                    primaryColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(
                    secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatView = (ImageView) findViewById(
                R.id.indicator_repeat);
		if (repeatView != null) {
			// ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS keeps the plain repeat
			// drawable and ends with the primary tint, since the later setColorFilter replaces the
			// earlier one; OFF uses the secondary tint.
			switch (repeatMode) {
			case OFF:
				repeatView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(
                    secondaryColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				repeatView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				repeatView.setColorFilter(
                    primaryColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				repeatView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(ThemeUtils.getAttributeColor(
						this, R.attr.colorPrimary));
				repeatView.setColorFilter(
                    primaryColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				repeatView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(
                    secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// Notifications for frequent events.
	///////////////////////////////////////////////////////////////////////////

	private void showToast(String text) {
		// Empty or null text shows nothing; otherwise the shared toast gets the new text and is
		// shown again.
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "",
						Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * The time views are looked up on first use and cached; a layout without them makes these
	 * calls no-ops.
	 */
	private void setTotalTimeText(String text) {
		if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(
                    R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(
                    R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private void setTrackTitle(String title) {

		// statusText is updated even when the title view is missing, so the saved instance state
		// still holds the latest title.
		statusText = title;

		if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(
                    R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private CacheCheckTask cacheCheckTask;

	/**
	 * Set and cleared by cacheConnection's callbacks.
	 */
	private boolean cacheBound;

	/**
	 * Set in cacheConnection's onServiceConnected; every use in this class checks it for null
	 * first.
	 */
	private AudioCacheService cacheService;

	/**
	 * True only with a bound cache service, a non-empty uri and an existing file at the path the
	 * service gives for that uri.
	 */
	private boolean isCachedFileOnDisk(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	// Checks the cache state of each playlist item against the files and the player.
	final class CacheCheckTask extends AsyncTask {
		Audio178259 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean storageReadable = StorageUtils.isExternalStorageReadable();
				boolean storageWritable = StorageUtils.isExternalStorageWritable();
				// With a bound audio service the check also fixes play states; when this playlist
				// is not playing, current is AudioItem.empty() rather than the service's item.
				if (activity.audioService != null) {
					boolean playingThis = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem current = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameItem(current);
							if (activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A downloaded flag is cleared when storage is unreadable or the
								// file is gone, so the row no longer offers the cached copy.
								if (cacheItem.downloaded && !(storageReadable && activity.isCachedFileOnDisk(uri))) {
									activity.cacheService.setCached(uri, false);
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// Queued downloads are restarted only when storage is writable and
								// the item is remote and not a live stream; PLAYING or STREAMING
								// left on any item that is not this playlist's current track
								// becomes STOPPED.
								if (storageWritable && status == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.source.isLiveStream()) {
										activity.cacheService.download(item.uri, false, false);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!playingThis || !isCurrent)) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track of this playlist gets STREAMING or PLAYING while
							// the service plays, or PAUSED while it is paused.
							if (playingThis && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).downloaded
									&& !(storageReadable && activity.isCachedFileOnDisk(uri))) {
								activity.cacheService.setCached(uri, false);
								changed = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
				changed = false;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// The rows are redrawn only when the check changed something and the task was not
			// cancelled in the meantime.
			if (!isCancelled() && changed && activity.recyclerView != null) {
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
