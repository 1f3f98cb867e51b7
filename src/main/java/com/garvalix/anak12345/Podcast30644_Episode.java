package com.garvalix.anak12345;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garvalix.anak12345.AudioService.PlaybackState;
import com.garvalix.anak12345.CacheItem.CacheState;

import java.util.Date;

// Episode detail screen for a podcast playlist.
public class Podcast30644_Episode extends AndromoActivity
{
	// ---- Static Variables ----

	@Override
	protected boolean isDetailActivity() { return true; }

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	/**
	 * Static, so it applies to every instance. False hides the download menu items and the
	 * download context entries.
	 */
	private static boolean downloadEnabled = true;

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isParentReachable(this, "material");
	}

	// ---- Private Variables ----

	// context menu item ids
	private static final int CONTEXT_MENU_PLAY_AND_DOWNLOAD = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_STREAM_ONLY = 14;
	private static final int CONTEXT_MENU_PLAY = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_REWIND = 18;
	private static final int CONTEXT_MENU_DELETE = 19;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	
	private boolean blinkVisible; // true if the current time text is currently showing
	private int swatchColor;

	private Playlist playlist; // current playlist or null
	private AudioService audioService; // service for playing audio
	private boolean serviceBound; // true if the service is bound to this class
	private boolean serviceBinding; // true if the service is in the process of binding to this class
	/**
	 * -1 means no track is shown yet. The value is saved and restored under the key "Track".
	 */
	private int trackIndex = -1; // the track shown on this screen

	private AudioCacheService audioCache; // global cache
	private boolean cacheBound; // true if the service is bound to this class
	private boolean cacheBindPending; // true if the service is in the process of binding to this class

	private ImageButton playButton; // the big colored "play" button (initial view)
	private ImageButton pauseButton; // the big colored "pause" button (playback view)
	private View buttonsLayout; // container for the pause and play buttons (used to attach context menu)
	private TextView timeTotalView; // view that displays total time
	private TextView timeCurrentView; // view that displays current time
	private SeekBar seekBar; // track seek bar
	private TextView statusTextView; // view that displays the status (e.g. "Playing...", "Loading...", etc.)
	private ProgressBar downloadProgressBar; // progress bar for downloading files (above the status text)

	/**
	 * Created with the activity on the UI thread, so posted runnables run there and may touch
	 * views.
	 */
	private final Handler handler = new Handler();

	int analyticsId = -1;

	private PlayMode playMode = PlayMode.STREAM; // current play mode
	
	/**
	 * An alpha of 0xdf is 223 of 255, about 87% opaque white. It is used until a theme or toolbar
	 * color replaces it.
	 */
	private int tintColor = 0xdfffffff; // tint color in ARGB format
	
	private boolean showShareItem = true; // true if the share button is shown
	
	private MenuItem goToCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();




	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast30644_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		
		setToolbarTitle(R.string.Podcast30644_activity_title);


		// initialize very large play button
		if (playButton == null) playButton = findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playListener);
			registerForContextMenu(playButton);
		}

		// initialise very large pause button
		if (pauseButton == null) pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}

		// hook up button container
		if (buttonsLayout == null) buttonsLayout = findViewById(R.id.buttons);
		if (buttonsLayout != null) {
			registerForContextMenu(buttonsLayout);
		}
		
		// look up the analytics id of this activity
		if (analyticsId == -1) analyticsId = ActivityRegistry.getActivityIndex(this, "com.garvalix.anak12345.Podcast30644");

		// restore saved track
		if (savedInstanceState != null) {
			// The key must match the one written in onSaveInstanceState. onStart shows the
			// restored index once a playlist is available.
			trackIndex = savedInstanceState.getInt("Track");

			// if we have a valid index and playlist, show the playing track
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		// if we have a playlist but no track index, get it from the
		// passed intent as extras
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast30644_PlaylistManager.getCurrentPlaylist();

				showTrack(trackIndex);
			}
		}
		
		// set up ads
		LinearLayout adLayout;

		adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout);
		
		// route device volume to media stream so it always controls playback
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// derive the tint from the toolbar theme
		applyToolbarColor(-1);
	}

	// applies a new overlay tint to all icons and text; -1 derives the color
	// from the toolbar theme, any other value is used as given
	private void applyToolbarColor(int fgColor) {
		// -1 is also 0xFFFFFFFF. Opaque white therefore cannot be passed as an explicit color; it
		// is read as the request to use the toolbar theme color.
		if (fgColor == -1) {
			// use the color of the toolbar theme (kept unchanged if there is no toolbar theme)
			int toolbarThemeAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeAttr != 0) {
				Context toolbarTheme = ThemeUtils.createThemedContext(this, toolbarThemeAttr);
				tintColor = ThemeUtils.getTextColor(toolbarTheme);
			}
		} else {
			tintColor = fgColor;
		}
		
		// tint the play and pause icons (SRC_IN keeps their alpha)
		ImageView imgPlay = (ImageView)findViewById(R.id.play);
		if (imgPlay != null) imgPlay.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		ImageView imgPause = (ImageView)findViewById(R.id.pause);
		if (imgPause != null) imgPause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		TextView textView;
		// update text colors
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(tintColor);
		textView = (TextView)findViewById(R.id.status_text);
		if (textView != null) textView.setTextColor(tintColor);
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) textView.setTextColor(tintColor);
		textView = (TextView)findViewById(R.id.track_text);
		if (textView != null) textView.setTextColor(tintColor);
		textView = (TextView)findViewById(R.id.date_text);
		if (textView != null) textView.setTextColor(tintColor);
	}


	// receives the toolbar swatch color; sets the content background and applies
	// the foreground color
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
		// update swatch views
		if (swatchColor != -1) {
			// A swatch of -1 leaves the backgrounds and the stored swatch unchanged. The
			// foreground color is applied either way.
			this.swatchColor = swatchColor;
			LinearLayout bgView;
			bgView = (LinearLayout)findViewById(R.id.music_controls);
			if (bgView != null) bgView.setBackgroundColor(this.swatchColor);
			bgView = (LinearLayout)findViewById(R.id.episode_header);
			if (bgView != null) bgView.setBackgroundColor(this.swatchColor);
		}
		applyToolbarColor(toolbarColor);
	}
	

	/** Called when the activity starts. */
	@Override
	protected void onStart() {
		super.onStart();

		if (playlist == null) {
			// get the current playlist
			playlist = Podcast30644_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast30644_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						showTrack(trackIndex);
					}
				}
			}
		}
		
		// read the preferred play mode
		playMode = PodcastPreferences.getPlayMode(this);

		// bind to the service asynchronously (will return immediately but will
		// provide a connection that will be sent to onServiceConnected). Do not do this
		// if we are already bound or in the process of binding.
		if (!serviceBound && !serviceBinding) {
			// Set before bindService so a second onStart before the connection arrives does not
			// bind twice. onStop clears it together with serviceBound.
			serviceBinding = true;
			Intent intent = new Intent("com.garvalix.anak12345.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.garvalix.anak12345.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		// bind to service
		if (!cacheBound && !cacheBindPending) {
			cacheBindPending = true;
			Intent intent = new Intent("com.garvalix.anak12345.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
	        bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// create audio receiver filter
		IntentFilter intentFilter;
		// Receivers are created once per start, then unregistered and nulled in onStop, which
		// keeps registration balanced across stop and start cycles.
		if (audioReceiver == null) {
			intentFilter = new IntentFilter("com.garvalix.anak12345.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.garvalix.anak12345.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.garvalix.anak12345.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.garvalix.anak12345.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.garvalix.anak12345.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) AudioCacheService.registerAppReceiver(this, audioReceiver, intentFilter);
		}

		// register filedownloader receiver
		if (downloaderReceiver == null) {
			intentFilter = new IntentFilter("com.garvalix.anak12345.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.garvalix.anak12345.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.garvalix.anak12345.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.garvalix.anak12345.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) AudioCacheService.registerAppReceiver(this, downloaderReceiver, intentFilter);
		}

		// register audio cache receiver
		if (cacheReceiver == null) {
			intentFilter = new IntentFilter("com.garvalix.anak12345.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.garvalix.anak12345.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.garvalix.anak12345.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.garvalix.anak12345.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.garvalix.anak12345.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.garvalix.anak12345.AudioCache.broadcast.ERROR");
			intentFilter.addAction("com.garvalix.anak12345.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.garvalix.anak12345.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) AudioCacheService.registerAppReceiver(this, cacheReceiver, intentFilter);
		}

		// refresh playback UI
		refreshPlaybackUi();
	}

	/** Called when the activity resumes. */
	@Override
	protected void onResume() {
		super.onResume();

		
	}

	/** Called when there is a new intent. */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			// set current intent
			setIntent(intent);

			Playlist playlist = Podcast30644_PlaylistManager.getCurrentPlaylist();
			// A null current playlist keeps the one already shown instead of clearing it.
			if (playlist != null) this.playlist = playlist;
			
			// if this intent has an extra, use it
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			
			// only show a track if one was passed
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
	}

	/** Called when the activity pauses. */
	@Override
	protected void onPause() {
		super.onPause();
		
	}

	/** Called when the activity stops. */
	@Override
	protected void onStop() {
		super.onStop();

		// save the cache for this playlist
		if (audioCache != null) {
			// Saved before the unbind below, while audioCache is still set. Without a bound cache,
			// the service is started with a SAVE_CACHE intent carrying the same file name.
			audioCache.startSave("Podcast30644_cache.dat");
		} else {
			Intent intent = new Intent("com.garvalix.anak12345.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.garvalix.anak12345.extra.FILENAME", "Podcast30644_cache.dat");
			startService(intent);
		}

		// cleanup and stop
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}

		// cleanup and stop
		if (cacheBound || cacheBindPending) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindPending = false;
			audioCache = null;
		}
			
		// unregister listeners
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// clear variables
		statusTextView = null;
		seekBar = null;
	}

	/** Called when the activity finally dies. */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}

	/** Called when the user presses the back button. */
	@Override
	public void onBackPressed() {
		// finish the activity before calling the default handler
		finish();
		super.onBackPressed();
	}

	//
	// Event to handle application state resume/restart
	//

	/** Called to save state before the activity exits. */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// save current track to bundle
		savedInstanceState.putInt("Track", trackIndex);
	}

	/** Called to restore activity state after it has exited. */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// trackIndex is restored in the onCreate method
	}

	//
	// Menu Options Handling
	//

	// Called to create the options menu (e.g. when the user presses the menu
	// button)
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		// inflate the menu
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// set options we may need to set dynamically later on
		goToCurrentItem = menu.findItem(R.id.goto_current_track);
		
		// download controls
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
 		// share button display and icon
 		if (showShareItem) {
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

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	// called to update options menu items
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// update state of current track menu item (hidden if no current track)
		if (goToCurrentItem != null) {
			// Shown only when the service plays this playlist and its current track is not the one
			// on screen.
			if (playlist != null && audioService != null) {
				boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				goToCurrentItem.setVisible(isSamePlaylist && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
			} else {
				goToCurrentItem.setVisible(false);
			}
		}
		
		// update visibility for download menu items
		if (downloadEnabled && audioCache != null && playlist != null) {
			// Download and cancel are offered only for downloadable items not yet cached. Cancel
			// additionally needs a QUEUED or DOWNLOADING state.
			String fileUri = getCurrentFileUri();
			AudioItem item = playlist.getItem(trackIndex);
			
			// determine if we should show download icons
			boolean downloadVisible = (item != null && item.isRemote() && !audioCache.isCached(fileUri)); 
			
			// download icon available when not in cache and not currently downloading
			if (downloadItem != null) downloadItem.setVisible(downloadVisible && canStartDownload(fileUri));
			
			// cancel download icon available when currently downloading
			if (cancelDownloadItem != null) cancelDownloadItem.setVisible(downloadVisible && isDownloadInProgress(fileUri));
			
			// delete icon available if file is in the cache
			if (deleteItem != null) deleteItem.setVisible(item != null && item.isRemote() && audioCache.isCached(fileUri));
		} else {
			// hide download menu items
			if (downloadItem != null) downloadItem.setVisible(false);
			if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
			if (deleteItem != null) deleteItem.setVisible(false);
		}
		
		// always call the default
		return super.onPrepareOptionsMenu(menu);
	}

	/** Handle the selection of an item on the options menu. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.cancel_download:
			// cancel download
			if (audioCache != null) audioCache.cancelDownload(getCurrentFileUri());
			return true;
		case R.id.delete:
			// delete the downloaded file
			if (audioCache != null) {
				audioCache.deleteCachedFile(getCurrentFileUri());
			} else {
				Intent intent = new Intent("com.garvalix.anak12345.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.garvalix.anak12345.extra.FROM_URI", getCurrentFileUri());
				startService(intent);
			}
			return true;
		case R.id.download:
			// start download
			if (audioCache != null) {
				audioCache.download(getCurrentFileUri(), false, false);
			} else {
				Intent intent = new Intent("com.garvalix.anak12345.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.garvalix.anak12345.extra.FROM_URI", getCurrentFileUri());
				intent.putExtra("com.garvalix.anak12345.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case R.id.goto_current_track:
			// go to current track
			if (playlist != null) {
				int track = playlist.getCurrentIndex();
				if (track != -1) {
					showTrack(track);
				} else {
					Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
					toast.show();
				}
			} else {
				Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
			return true;
		case R.id.preferences:
			// open preferences
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;
		case R.id.rewind:
			// rewind to start of audio (only if this playlist is playing)
			if (isPlayingPlaylist()) {
				// isPlayingPlaylist() guarantees audioService is set here. The stored index is
				// reset for the playlist's current item, which may differ from the track shown;
				// the seek bar resets only when the shown track is active.
				audioService.seekTo(0);
				// update audio cache with current index
				if (audioCache != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) audioCache.setIndex(currentItem.uri, 0);
				}
				// update seekbar display
				if (getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;
		case R.id.share:
			// share episode
			String source = "";
			String activityTitle = getTitle().toString();
			if (playlist != null) {
				AudioItem episodeItem = playlist.getItem(trackIndex);
				if (episodeItem != null) {
					// Builds text such as "Title (Artist, Album) file.mp3" for an item with an
					// artist and album but no date, then wraps it in the listening_to string.
					// With no playlist the activity title is used; with no item at the index the
					// text is empty.
					source = episodeItem.title;

					String author = episodeItem.artist;
					String series = episodeItem.album;
					String date = episodeItem.pubDate;
					boolean       hasAuthor = author != null && author.length() > 0;
					boolean       hasSeries = series != null && series.length() > 0;
		    		boolean         hasDate = date != null && date.length() > 0;

		    		if (hasAuthor || hasSeries || hasDate) {
		    			source += " ("; 

		    			if (hasAuthor) {
		    				source += author;
		    				if (hasSeries) source += ", " + series;
		    				if (hasDate) {
		    					// format the date
		    					Date parsedDate = DateParser.parse(date);
		    					if (parsedDate != null) {
		    						String formattedDate = DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
		    						source += ", " + formattedDate;
		    					}
		    				}
		    			} else if (hasSeries) {
		    				source += series;
		    				if (hasDate) {
		    					// format the date
		    					Date parsedDate = DateParser.parse(date);
		    					if (parsedDate != null) {
		    						String formattedDate = DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
		    						source += ", " + formattedDate;
		    					}
		    				}
		    			} else if (hasDate) {
	    					// format the date
	    					Date parsedDate = DateParser.parse(date);
	    					if (parsedDate != null) {
	    						String formattedDate = DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
	    						source += formattedDate;
	    					}
		    			}
			    		source += ")"; 
			    	}
					
		    		source += " " + episodeItem.uri;
				}
			} else {
				source = activityTitle;
			}
	    	Intent sendIntent = new Intent(Intent.ACTION_SEND);
	    	sendIntent.setType("text/plain");
	    	sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, source));
	    	startActivity(sendIntent);
			return true;
		case R.id.stop:
			// stop (only if this playlist is playing)
			if (isPlayingPlaylist()) {
				Intent audioIntent = new Intent("com.garvalix.anak12345.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(audioIntent);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// ---- Private Functions ----
	
	//
	// Context menu handling
	//

	// adds a menu item only if it is not already contained within a menu
	private static void addMenuItem(ContextMenu menu, int id, int text) {
		 if (menu.findItem(id) == null) menu.add(Menu.NONE, id, Menu.NONE, text);
	}

	// Called to create the context menu
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu != null) {
			// set the title
			menu.setHeaderTitle(R.string.audio_context_menu_title);

			// add items based on the cache and playlist state
			if (audioCache != null && playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isRemote() && !audioCache.isCached(getCurrentFileUri())) {
		
					// download options if downloading is enabled and possible
					if (downloadEnabled && canStartDownload(getCurrentFileUri())) {
						addMenuItem(menu, CONTEXT_MENU_PLAY_AND_DOWNLOAD, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
					}
					if (isDownloadInProgress(getCurrentFileUri())) {
						addMenuItem(menu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
					}
					String fileUri = getCurrentFileUri();
					CacheState state = (audioCache != null) ? audioCache.getStatus(fileUri) : CacheState.STREAMING; 
					// Stream-only is offered just when the cache is not already streaming,
					// downloading, holding, playing or pausing this file.
					if (state == CacheState.STREAMING || state == CacheState.DOWNLOADING || state == CacheState.DOWNLOADED || state == CacheState.PLAYING || state == CacheState.PAUSED) {
						// already streaming or cached, no stream option
					} else {
						addMenuItem(menu, CONTEXT_MENU_STREAM_ONLY, R.string.audio_context_menu_stream);
					}
		
					// pause option
					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
					}
					
					// stop option
					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
					}
				} else {
					if (audioService != null) {
						if (!isCurrentTrackActive() || !audioService.isPlaying()) {
							addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
						}
						if (isCurrentTrackActive() && audioService.isPlaying()) {
							addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
						}
						if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
							addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
						}
					} else {
						// isCurrentTrackActive() is false when audioService is null. The ||
						// short-circuits before audioService is dereferenced, so PLAY is always
						// added here.
						if (!isCurrentTrackActive() || !audioService.isPlaying()) {
							addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
						}
					}
				}
		
				// rewind is only offered if the seekbar has progressed
				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItem(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
				}
		
				// offer delete if the track is in the cache
				if (audioCache.isCached(getCurrentFileUri())) {
					addMenuItem(menu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	// Called to invoke a context menu item
	@Override
	public boolean onContextItemSelected (MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case CONTEXT_MENU_PLAY:
				playTrack(playMode);
				getActivityTitleForAnalytics();
				return true;
			case CONTEXT_MENU_PLAY_AND_DOWNLOAD:
				if (audioCache != null) {
					audioCache.download(getCurrentFileUri(), false, true);
				} else {
					intent = new Intent("com.garvalix.anak12345.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.garvalix.anak12345.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.garvalix.anak12345.extra.AUTOPLAY", true);
					startService(intent);
				}
				getActivityTitleForAnalytics();
				return true;
			case CONTEXT_MENU_DOWNLOAD:
				if (audioCache != null) {
					audioCache.download(getCurrentFileUri(), false, false);
				} else {
					intent = new Intent("com.garvalix.anak12345.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.garvalix.anak12345.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.garvalix.anak12345.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case CONTEXT_MENU_STREAM_ONLY:
				playTrack(PlayMode.STREAM);
				getActivityTitleForAnalytics();
				return true;
			case CONTEXT_MENU_CANCEL_DOWNLOAD:
				if (audioCache != null) audioCache.cancelDownload(getCurrentFileUri());
				return true;
			case CONTEXT_MENU_PAUSE:
				if (isCurrentTrackActive()) pausePlayback();
				return true;
			case CONTEXT_MENU_STOP:
				// stop (only if this playlist is playing)
				if (isPlayingPlaylist()) {
					intent = new Intent("com.garvalix.anak12345.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case CONTEXT_MENU_REWIND:
				// rewind to start of audio (only if this playlist is playing)
				if (isPlayingPlaylist()) {
					// Same rewind rule as the options menu: the service must play this playlist,
					// and the seek bar resets only for the active track.
					audioService.seekTo(0);
					// update audio cache with current index
					if (audioCache != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) audioCache.setIndex(currentItem.uri, 0);
					}
					// update seekbar display
					if (getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			case CONTEXT_MENU_DELETE:
				// delete the downloaded file
				if (audioCache != null) {
					audioCache.deleteCachedFile(getCurrentFileUri());
				} else {
					intent = new Intent("com.garvalix.anak12345.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.garvalix.anak12345.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}
				return true;
		}
		return super.onContextItemSelected(item);
	}

	//
	// Click event handling
	//

	private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
			playTrack(playMode);
			getActivityTitleForAnalytics();
        }
    }
    private PlayClickListener playListener = new PlayClickListener();

	private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
        	pausePlayback();
        }
    }
    private PauseClickListener pauseListener = new PauseClickListener();

	// returns the seek bar, looking it up if needed
	private SeekBar getSeekBar() {
		if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}

	//
	// Helper utilities
	//

	// returns true if the playlist being currently played is the same as the 
	// playlist attached to this episode
	private boolean isPlayingPlaylist() {
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	// returns true if the current track is active - i.e. it is the current
	// audio track in the current playlist
	private boolean isCurrentTrackActive() {
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex); 
	}
	
	// returns true if a file can be downloaded (i.e. is not already queued,
	// downloading, downloaded or playing)
	private boolean canStartDownload(String uri) {
		// False without a bound cache. Any other state, such as NONE, PAUSED, STREAMING or
		// CANCELLED, allows a new download.
		boolean canDownload = false;
		if (audioCache != null) {
			CacheState state = audioCache.getStatus(uri);
			if (state != CacheState.QUEUED && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING) {
				canDownload = true;
			}
		}
		return canDownload;
	}
	
	// returns true if a file has a download in progress
	private boolean isDownloadInProgress(String uri) {
		// QUEUED counts as in progress, so cancel is offered before the transfer starts.
		boolean downloading = false;
		if (audioCache != null) {
			CacheState state = audioCache.getStatus(uri);
			if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
				downloading = true;
			}
		}
		return downloading;
	}
	
	// pauses the current track
	private void pausePlayback() {
		// pause (only if current track is active)
		if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
			// set the status if possible
			if (audioCache != null) {
				audioCache.setStatus(getCurrentFileUri(), CacheState.PAUSED);
			}
			Intent intent = new Intent("com.garvalix.anak12345.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}
		
	// Helper function that retrieves a seek position from the seek bar.
	private int getSeekPosition() {
		int seekPos = 0;
		SeekBar seek = getSeekBar();
		if (seek != null) {
			seekPos = seek.getProgress();
		}
		return seekPos;
	}

	// Helper function for playing the shown track
	private void playTrack(PlayMode playMode) {
		// sanity check that we have a playlist and an index
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			// service is going to autoplay once it is created
			if (audioService != null) {
				// The playlist and player type 2 are set on a bound service before the PLAY intent
				// is sent. When unbound, only the intent carries the track index and player type.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setUseCache(true);
			}	
			
			// get current audio item
			AudioItem item = playlist.getItem(trackIndex);
	
			// if we have an item, try to start playing it
			if (item != null) {
				// Local-only and unavailable items go straight to a PLAY intent without any cache
				// or download checks.
				if (item.isLocalFile() || item.isAsset()) {
					// start local playback
					Intent intent = new Intent("com.garvalix.anak12345.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.garvalix.anak12345.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.garvalix.anak12345.extra.PLAYER_TYPE", 2);
					// The start position comes from the seek bar, which holds either the stored
					// cache index or a position the user dragged to.
					int seekPos = getSeekPosition();
					intent.putExtra("com.garvalix.anak12345.extra.SEEK_TO", seekPos);
					// remember this seek position
					if (audioCache != null) audioCache.setIndex(item.uri, seekPos);
					setStatusState(CacheState.PLAYING);
					startPlaybackService(intent);
				} else if (!item.isLiveStream() && item.isRemote()) {
					// For non-streamable downloadable items: play from the cache if present,
					// stream in STREAM mode, otherwise download first.
					if (audioCache != null) {
						if (audioCache.isCached(item.uri)) {
							// start playing the item
							Intent intent = new Intent("com.garvalix.anak12345.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.garvalix.anak12345.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.garvalix.anak12345.extra.PLAYER_TYPE", 2);
							int seekPos = getSeekPosition();
							intent.putExtra("com.garvalix.anak12345.extra.SEEK_TO", seekPos);
							// set the cache index so that next time we resume using this seek position
							audioCache.setIndex(item.uri, seekPos);
							// show streaming if the service is still streaming this file
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
								setStatusState(CacheState.STREAMING);
							} else {
								setStatusState(CacheState.PLAYING);
							}
							startPlaybackService(intent);
						} else if (playMode == PlayMode.STREAM) {
							// start playing the item
							Intent intent = new Intent("com.garvalix.anak12345.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.garvalix.anak12345.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.garvalix.anak12345.extra.PLAYER_TYPE", 2);
							int seekPos = getSeekPosition();
							intent.putExtra("com.garvalix.anak12345.extra.SEEK_TO", seekPos);
							// set the cache index so that next time we resume using this seek position
							audioCache.setIndex(item.uri, seekPos);
							// show playing if the service already plays this file from the cache
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) {
								setStatusState(CacheState.PLAYING);
							} else {
								setStatusState(CacheState.STREAMING);
							}
							startPlaybackService(intent);
						} else {
							// only download if we have not already started downloading and we have a file name supplied
							if (canStartDownload(item.uri)) {
								// sanity check that we have a file name of some sort
								String fileName = item.uri;
								if (fileName != null && fileName.length() > 0) {
									// only download if we have external space available
									if (StorageUtils.isExternalStorageWritable()) {
										// download the file before starting playback
										audioCache.setIndex(item.uri, getSeekPosition());
										// The third argument true matches the play-and-download
										// context item, so playback follows the finished download.
										// A false return only shows a toast.
										if (!audioCache.download(fileName, false, true)) {
											Toast toast = Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG);
											toast.show();
										}
									} else {
										Toast toast = Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG);
										toast.show();
									}
								}
							} 
						}
					} else {
						// global audio cache not set
						Toast toast = Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG);
						toast.show();
					}
				}
			}
		}
	}

	// returns the current file uri for this track, or an empty string if nothing available 
	private String getCurrentFileUri() {
		// With no playlist, or no item at trackIndex, this returns an empty string. The receivers
		// act only on non-empty URIs, so that result never matches a broadcast.
		return (playlist != null && playlist.getItem(trackIndex) != null) ? playlist.getItem(trackIndex).uri : "";
	}

	// returns true if the passed uri is the current file uri 
	private boolean isCurrentFile(String uri) {
		// Null or empty URIs never match, even when the current URI is empty as well.
		return (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri()));
	}
	
	// sets the status state from the value passed in
	private void setStatusState(CacheState status) {
		// set the status
		if (statusTextView == null) statusTextView = (TextView)findViewById(R.id.status_text);
		if (statusTextView != null) {
			// check the state
			if (status == CacheState.STOPPED || status == CacheState.READY) {
				// clear the status bar
				statusTextView.setText("");
			} else {
				statusTextView.setText(status.getDisplayText(this));
			}
		}
	}

	// sets the text for the status text view
	private void showStatusMessage(String message) {
		// set the status
		if (statusTextView == null) statusTextView = (TextView)findViewById(R.id.status_text);
		if (statusTextView != null) {
			statusTextView.setText(message);
		}
	}
	
	// Helper function for displaying the current track
	private void showTrack(int track) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(track);
			if (item != null) {
				// update index of track we are currently showing
				trackIndex = track;

				// update the title
				String title = item.title;
				String description = item.description;
				String date = "";
				String body = "";
				if (item.pubDate != null && item.pubDate.length() > 0) {
					// relative date format
					Date parsedDate = DateParser.parse(item.pubDate);
					Date today = new Date();
					if (parsedDate != null) {
						// Relative to now with minute resolution. A date that cannot be parsed is
						// shown as the raw string.
						date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						date = item.pubDate;
					}
				}
				TextView nameTextView = findViewById(R.id.title_text);
				if (nameTextView != null) nameTextView.setText(title);
				
				// update the track
				String trackText = null;
				TextView trackTextView = findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// The index is zero-based, so track 0 of 12 reads as "1 of 12".
					trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (trackTextView != null) { 
						trackTextView.setText(trackText);
						trackTextView.setVisibility(View.VISIBLE);
					}
				} else if (trackTextView != null) {
					trackTextView.setVisibility(View.GONE);
				}				
				
				// update the date
				TextView dateTextView = findViewById(R.id.date_text);
				if (date != null && date.length() > 0) {
					if (dateTextView != null) { 
						dateTextView.setText(date);
						dateTextView.setVisibility(View.VISIBLE);
					}
				} else if (dateTextView != null) {
					dateTextView.setVisibility(View.GONE);
				}

				// update the description
				TextView descriptionTextView = findViewById(R.id.description_text);
				if (descriptionTextView != null) {
					if (description != null) {
						descriptionTextView.setText(description);
					} else {
						descriptionTextView.setText(getString(R.string.no_description));
					}
				}

				// update the artist section (hidden while it is empty)
				TextView bodyHeaderTextView = findViewById(R.id.artist_heading);
				View bodyLineView = findViewById(R.id.artist_line);
				TextView bodyTextView = findViewById(R.id.artist_text);
				if (body.length() > 0) {
					if (bodyHeaderTextView != null) { 
						bodyHeaderTextView.setVisibility(View.VISIBLE);
					}
					if (bodyLineView != null) { 
						bodyLineView.setVisibility(View.VISIBLE);
					}
					if (bodyTextView != null) { 
						bodyTextView.setText(body);
						bodyTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (bodyHeaderTextView != null) { 
						bodyHeaderTextView.setVisibility(View.GONE);
					}
					if (bodyLineView != null) { 
						bodyLineView.setVisibility(View.GONE);
					}
					if (bodyTextView != null) { 
						bodyTextView.setVisibility(View.GONE);
					}
				}				

				//
				// set cache state - how much we have buffered or if we are already in the cache
				//

				// update status state
				updateStatusFromCache(item.uri);

				// update progress bar from cache
				updateProgressFromCache(item.uri);

				// set duration and seekbar length (if we have a duration for this item)
				if (item.duration > 0) {
					setTotalTimeText(FormatUtils.formatDuration(item.duration));
					if (getSeekBar() != null) {
						// Scales item.duration by 1000 for the seek bar maximum; for example, 300
						// gives a max of 300000. When the duration is 0 or less, this is skipped
						// and the previous max and total time stay.
						seekBar.setMax(item.duration * 1000);
					}
				}
				
				// update state of current track menu item (hidden if no current track)
				updateGoToCurrentItem();

				// update download items
				updateDownloadMenuItems();
				
				//
				// Update the Play/Pause icons and blinking state
				//
		
				// if we currently have an audio service, check if we are playing and got this playlist
				if (isCurrentTrackActive()) {
					// set Play/Pause icons to reflect current state
					updatePlayPauseButtons(audioService.isPlaying());
		
					// get current state of the service
					PlaybackState state = audioService.getPlaybackState();
					
					// Same state handling as the STATE_CHANGED receiver. Playing lets a cache
					// status such as DOWNLOADING win over PLAYING, Paused blinks the time, and
					// Stopped resets to 0:00.
					if (state == PlaybackState.Playing) {
						// update the proper icons (Play/Pause)
						refreshPlaybackUi();
						
						// stop blinking
						stopStatusBlink();
		
						// set status text to playing or the current state - prefer not to clobber a downloading message
						setStatusState(getCacheStatusOr(getCurrentFileUri(), CacheState.PLAYING));
					} else if (state == PlaybackState.Paused) {
						// blink the current time element
						startStatusBlink();
						setStatusState(CacheState.PAUSED);
					} else if (state == PlaybackState.Stopped) {
						resetProgressBar();
						
						// stop blinking
						stopStatusBlink();
		
						// set status text to stopped or the current state
						setStatusState(getCacheStatusOr(getCurrentFileUri(), CacheState.STOPPED));
					} else if (state == PlaybackState.Preparing) {
						// stop blinking
						stopStatusBlink();

						// show buffering if the track is downloadable and not in the cache
						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(trackIndex);
							// Buffering is shown only for downloadable items that are not yet
							// cached, or when no cache is bound.
							if (currentItem != null && currentItem.isRemote() && (audioCache == null || !audioCache.isCached(currentItem.uri))) {
								showStatusMessage(getString(R.string.buffering));
							}
						}
					} 
				} else if (audioService != null) {
					// another track or player, show this track as stopped
					updatePlayPauseButtons(false);
					stopStatusBlink();
				}

				getActivityTitleForAnalytics();
				String logText = "Podcast (" + ActivityRegistry.getActivityTitle(this, analyticsId) + ")";
			}
		}
	}

	// updates the state of the current track menu item (hidden if no current track), refreshes the
	// parent menu if there was a change
	private void updateGoToCurrentItem() {
		if (goToCurrentItem != null) {
			boolean currentItemVisible = goToCurrentItem.isVisible();
			// Needed only when the service plays this playlist and its current track is not the
			// one shown. The menu is rebuilt only when visibility changes, not on every broadcast.
			boolean needItem = (audioService != null && trackIndex != -1 && isPlayingPlaylist() && (playlist == null || playlist.getCurrentIndex() != trackIndex));
			if (currentItemVisible != needItem) {
				goToCurrentItem.setVisible(needItem);			
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	// updates the visibility of items in the download menu
	private void updateDownloadMenuItems() {
		// update visibility for download menu items
		boolean refresh = false;
		if (audioCache != null && playlist != null) {
			String fileUri = getCurrentFileUri();
			AudioItem item = playlist.getItem(trackIndex);
			
			// determine if we should show download icons
			boolean downloadVisible = (item != null && item.isRemote() && !audioCache.isCached(fileUri)); 
			// Each item is compared with its current visibility so supportInvalidateOptionsMenu
			// runs only on a real change. Progress broadcasts call this method repeatedly.
			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean shouldBeVisible = (downloadVisible && canStartDownload(fileUri));
				if (visible != shouldBeVisible) {
					downloadItem.setVisible(shouldBeVisible);
					refresh = true;
				}
			}
			
			// cancel download icon available when currently downloading
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				boolean downloading = (audioCache != null && audioCache.getStatus(fileUri) == CacheState.DOWNLOADING);
				boolean shouldBeVisible = (downloadVisible && downloading);
				if (visible != shouldBeVisible) {
					cancelDownloadItem.setVisible(shouldBeVisible);
					refresh = true;
				}
			}
			
			// delete icon available if file is in the cache
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean shouldBeVisible = (item != null && item.isRemote() && audioCache.isCached(fileUri));
				if (visible != shouldBeVisible) {
					deleteItem.setVisible(shouldBeVisible);
					refresh = true;
				}
			}
		} else {
			// hide download menu items
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				refresh = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				refresh = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				refresh = true;
			}
		}
		
		// refresh the menu if we changed the visibility
		if (refresh) {
			supportInvalidateOptionsMenu();
		}
	}
	
	// returns the cache status state or the passed in state if
	// it is NONE
	private CacheState getCacheStatusOr(String uri, CacheState orState) {
		// NONE, or no bound cache, yields orState; any other cache state wins. For example,
		// playing while the cache reports DOWNLOADING shows DOWNLOADING, not PLAYING.
		CacheState state = (audioCache != null) ? audioCache.getStatus(uri) : CacheState.NONE; 
		return (state == CacheState.NONE) ? orState : state;			
	}
	
	// updates the status state from the cache
	private void updateStatusFromCache(String uri) {
		if (audioCache != null) {
			setStatusState(audioCache.getStatus(uri));
		}
	}
	
	// updates the progress from the cache
	private void updateProgressFromCache(String uri) {
		if (audioCache != null) {
			int cacheIndex = audioCache.getIndex(uri);
			// A stored index of 0 or less leaves the seek bar as it is.
			if (cacheIndex > 0 && getSeekBar() != null) {
				seekBar.setProgress(cacheIndex);
				setCurrentTimeText(FormatUtils.formatTime(cacheIndex));
			}
		}		
	}
	
	// sets the track indicator back to zero
	private void resetProgressBar() {
		if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}
	
	// refreshes the user interface for the playback - the seek bar and the play and pause buttons
	private void refreshPlaybackUi() {
		// Always looks the seek bar up again, unlike getSeekBar(), so the reference cleared in
		// onStop is restored on the next onStart.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			// determine if the current track matches ours
			boolean isSamePlaylist = (playlist != null && playlist.matches(audioService.getPlaylist()));
			boolean isSameTrack = isSamePlaylist && audioService.currentTrackIndex == trackIndex;

			// set values to reflect current state
			if (audioService.isPrepared() && isSameTrack) {
				// set total duration
				seekBar.setMax(audioService.getDuration());

				// set current position
				int seekPos = audioService.getCurrentPosition();
				if (seekPos > 0) {
					seekBar.setProgress(seekPos);
					setCurrentTimeText(FormatUtils.formatTime(seekPos));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				// update total time
				int duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTimeText(FormatUtils.formatTime(duration));
				} else {
					setTotalTimeText("0:00");
				}

				// if we are playing, update the progress periodically
				if (audioService.isPlaying()) {
					// Starts the once-a-second progress loop. progressRunnable reposts itself only
					// while the service is playing, so a pause or stop ends the loop after one
					// more update.
					seekBar.postDelayed(progressRunnable, 1000);
				}
			} else {
				// get the item and set the seek position
				AudioItem currentItem = (playlist != null) ? playlist.getItem(trackIndex) :  null;
				if (audioCache != null && currentItem != null) {
					int cacheIndex = audioCache.getIndex(currentItem.uri);
					// The shown track is not active, so it resumes from the stored cache index, or
					// 0:00 when none is stored.
					if (cacheIndex > 0) {
						seekBar.setProgress(cacheIndex);
						setCurrentTimeText(FormatUtils.formatTime(cacheIndex));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}

			// Set listener for touches on the seek bar
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				// Called when the touch event finishes
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) { }

				// Called when the touch event begins
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) { }

				// Called when the progress value changes (either interactively by the user or programmatically)
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean isSamePlaylist = (playlist != null && playlist.matches(audioService.getPlaylist()));
						boolean isSameTrack = isSamePlaylist && audioService.currentTrackIndex == trackIndex;
						if (isSameTrack) audioService.seekTo(progress);
						// The time and cache index update even when another track is playing.
						// Dragging before pressing play therefore chooses where playTrack starts,
						// since it reads the seek bar position.
						setCurrentTimeText(FormatUtils.formatTime(progress));
						// set the current cache index to this position
						if (audioCache != null) {
							audioCache.setIndex(getCurrentFileUri(), progress);
						}
					}
				}
			});

			// Play/Pause buttons - update the state of the displayed icons
			boolean playingThisTrack = (audioService.isPlaying() && isSameTrack);
			updatePlayPauseButtons(playingThisTrack);
		}
	}

	// updates the play/pause icons and the click listener of their containing view
	private void updatePlayPauseButtons(boolean playingThisTrack) {
		// get the pause and play buttons if they are not already acquired
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (buttonsLayout == null) buttonsLayout = findViewById(R.id.buttons);
		
		// hook up click listener to container
		if (buttonsLayout != null) {
			// The container switches between the pause and play handlers, so a tap anywhere on it
			// does what the visible icon shows.
			buttonsLayout.setOnClickListener(playingThisTrack ? pauseListener : playListener);
		}
		
		// set the visibility for the button icons
		if (playButton != null) playButton.setVisibility(playingThisTrack ? View.GONE : View.VISIBLE);
		if (pauseButton != null) pauseButton.setVisibility(playingThisTrack ? View.VISIBLE : View.GONE);
	}
	
	// sets the total time
	private void setTotalTimeText(String totalTime) {
		if (timeTotalView == null) timeTotalView = (TextView)findViewById(R.id.time_total);
		if (timeTotalView != null) {
			timeTotalView.setText(totalTime);
		}
	}

	// called to update the current time on the screen
	private void setCurrentTimeText(String currentTime) {
		if (timeCurrentView == null) timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setText(currentTime);
		}
	}

	// Blinks the current time text while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				// Each tick flips visibility. stopStatusBlink forces the text visible again so it
				// is not left hidden when the pause ends.
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	// This Runnable is used to periodically update the progress bar
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			// A null seekBar ends the loop. onStop clears seekBar, so a post still pending after
			// the screen stops does nothing.
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				// determine if the current track matches ours
				boolean isSameTrack = ((playlist != null && playlist.matches(audioService.getPlaylist())) && audioService.currentTrackIndex == trackIndex);
				if (isSameTrack) {
					// update progress & set display
					int seekPos = audioService.getCurrentPosition();
					if (seekPos > 0) {
						seekBar.setProgress(seekPos);
						setCurrentTimeText(FormatUtils.formatTime(seekPos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				// Reschedules only while playing. A paused track gets one last position update,
				// and the loop then waits until refreshPlaybackUi posts it again.
				if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000);
			}
		}
	};

	// Helper function that actually starts the playback service
	private void startPlaybackService(Intent intent) {
		// start the audio playback service
		startService(intent);

		// if we have not bound to the service, bind
		if (!serviceBound) {
			// The service is started above before binding, so it keeps running after onStop
			// unbinds. When already bound, onServiceConnected will not fire again, so the UI is
			// refreshed directly instead.
			serviceBinding = true;
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		} else {
			refreshPlaybackUi();
		}
	}

	// Helper function that starts the blinking of the current time
	private void startStatusBlink() {
		if (blinker != null) blinker.start();
	}

	// Helper function that stops the blinking of the current time
	private void stopStatusBlink() {
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	//
	// Inter-activity Communication
	//
	
	// ServiceConnection handler to manage connections between this activity 
	// and the audio service
	private ServiceConnection audioConnection = new ServiceConnection() {
		// Called when the service binding is established, sends us an IBinder
		// for communicating with the service
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			// The binder's reference can yield null. serviceBound is set only when a service
			// object is actually obtained.
			audioService = (AudioService)binder.serviceReference.get();
			if (audioService != null) {
				serviceBound = true;

				refreshPlaybackUi();

				// if we have a valid playlist...
				if (playlist != null) {
					// ...then use the playlist from the service, if available
					Playlist servicePlaylist = audioService.getPlaylist();
					// Reconciles the two playlists. An empty service playlist takes ours, and a
					// matching one replaces ours so this screen reads the service's current index
					// and state. A different one is replaced only when it is not preparing,
					// playing or paused, so playback started elsewhere is not interrupted.
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						// ...we don't have a service playlist, use ours
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					} else if (playlist.matches(servicePlaylist)) {
						// ...or we have a service playlist and it matches ours, use it instead
						playlist = servicePlaylist;
					} else {
						// ...or use ours if we are not playing something else at the moment
						PlaybackState state = servicePlaylist.playbackState;
						if (state != PlaybackState.Preparing && state != PlaybackState.Playing && state != PlaybackState.Paused) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
					
					// refresh the options menu
					supportInvalidateOptionsMenu();
					
					// start blinking if we are currently paused
					if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.playbackState == PlaybackState.Paused) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null && currentItem.isSameItem(audioService.getCurrentItem())) {
							startStatusBlink();
						}
					}
				} else {
					// use the playlist from the service, if available, if that playlist matches our activity
					// and if so, set our local reference to it
					Playlist servicePlaylist = audioService.getPlaylist();
					// Without a playlist of its own, the screen adopts the service's playlist only
					// when it is non-empty and was started with player type 2, the value this
					// screen sends with every play intent. It must also belong to this activity
					// class, by full class name or by name part.
					if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
						String activityClassName = Podcast30644_Episode.this.getClass().getName();
						if (activityClassName.equals(servicePlaylist.className) || activityClassName.contains(servicePlaylist.classNameFragment)) {
							playlist = servicePlaylist;
							// show the current track in the service
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		// Called when the service is disconnected from the binder
		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
			audioService = null;
		}
	};

	// ServiceConnection handler to manage connections between this activity 
	// and the audio cache service
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Called when the service binding is established, sends us an IBinder
		// for communicating with the service
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCache = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;

			if (audioCache != null) {
				// Selects the same cache file name that onStop saves to and that the LOADED
				// broadcast is matched against.
				audioCache.switchFile("Podcast30644_cache.dat");

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						// update display to reflect buffered index
						updateStatusFromCache(item.uri);
						if (audioService != null) {
							// update the progress unless the service is playing this track
							if (!(playlist.matches(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)) {
								updateProgressFromCache(item.uri);
							}
						} else {
							updateProgressFromCache(item.uri);
						}
					}
					updateDownloadMenuItems();
				}
			}
		}

		// Called when the service is disconnected from the binder
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// After a disconnect audioCache is null, and the delete and download actions fall back
			// to startService intents for the cache service.
			cacheBound = false;
			audioCache = null;
		}
	};

	//
	// Audio service state broadcast receiver
	//

	// Broadcast Receiver that will update the state of the current track
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.garvalix.anak12345.broadcast.STATE_CHANGED".equals(action)) {
				// get state of the audio player
				String state = intent.getStringExtra("com.garvalix.anak12345.extra.STATE");
				// Defaults to 0 when the extra is missing, which fails the check below. Only a
				// player type 2 broadcast about this playlist's current item, while that item is
				// the one shown, updates the controls; anything else resets this screen to the
				// stopped look.
				int playerType = intent.getIntExtra("com.garvalix.anak12345.extra.PLAYER_TYPE", 0);
				AudioItem stateItem = intent.getParcelableExtra("com.garvalix.anak12345.extra.CURRENT_ITEM");
				
				// Change play/pause buttons, if necessary
				if (playerType == 2 && playlist != null && stateItem != null && playlist.getCurrentIndex() == trackIndex
						&& stateItem.isSameItem(playlist.getCurrentItem())) {
					// notify UI
					PlaybackState playbackState = PlaybackState.valueOf(state);
					boolean isPlaying = (playbackState == PlaybackState.Playing);
					updatePlayPauseButtons(isPlaying);
	
					// update status text
					if (playbackState == PlaybackState.Playing) {
						// update the proper icons (Play/Pause)
						refreshPlaybackUi();
	
						// stop blinking
						stopStatusBlink();
	
						// set status text to playing or the current cache state - prefer not to clobber a downloading message
						setStatusState(getCacheStatusOr(getCurrentFileUri(), CacheState.PLAYING));
					} else if (playbackState == PlaybackState.Paused) {
						// blink the current time element
						startStatusBlink();
						// set the status to paused
						setStatusState(CacheState.PAUSED);
					} else if (playbackState == PlaybackState.Stopped) {
						resetProgressBar();

						// stop blinking
						stopStatusBlink();

						// set status text to stopped or whatever the current cache state is - prefer not to clobber a downloading message
						setStatusState(getCacheStatusOr(getCurrentFileUri(), CacheState.STOPPED));
					} else if (playbackState == PlaybackState.Preparing) {
						// stop blinking
						stopStatusBlink();

						// update status text to "Buffering..." if we changed to the preparing state
						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(trackIndex);
							if (currentItem != null && currentItem.isRemote() && (audioCache == null || !audioCache.isCached(currentItem.uri))) {
								showStatusMessage(getString(R.string.buffering));
							}
						}
					}
					
					// update the current track menu item when playback starts
					if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
						updateGoToCurrentItem();
					}
				} else {
					// another track or player, update UI to stopped
					resetProgressBar();
					updatePlayPauseButtons(false);
					stopStatusBlink();
				}
			} else if ("com.garvalix.anak12345.broadcast.POSITION_CHANGED".equals(action)) {
				// update progress bar if we are on the correct file
				String broadcastFileUri = intent.getStringExtra("com.garvalix.anak12345.extra.FILE");
				// Only positions for the shown file move the seek bar. Each one is also stored as
				// the cache index so a later play resumes there.
				if (isCurrentFile(broadcastFileUri)) {
					// get new seek position
					int seekPos = intent.getIntExtra("com.garvalix.anak12345.extra.SEEK_POSITION", 0);
					// update seek position and time
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPos);
						setCurrentTimeText(FormatUtils.formatTime(seekPos));
					}
					// set current index for cache
					if (audioCache != null) {
						audioCache.setIndex(broadcastFileUri, seekPos);
					}
				}
			} else if ("com.garvalix.anak12345.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// nothing to update
			} else if ("com.garvalix.anak12345.broadcast.TRACK_CHANGED".equals(action)) {
				// get the current index
				int trackIndex = intent.getIntExtra("com.garvalix.anak12345.extra.TRACK_INDEX", -1);
				// Redraws only when the service moved to a track of this playlist other than the
				// one shown, so the same track is not rebuilt.
				if (trackIndex != Podcast30644_Episode.this.trackIndex && isPlayingPlaylist()) {
					// update the display
					showTrack(trackIndex);
				}
			} else if ("com.garvalix.anak12345.broadcast.ERROR".equals(action)) {
				// display status as error if necessary
				if (audioService != null) {
					setStatusState(CacheState.ERROR);
				}
			}
		}
	}
	
	//
	// Audio cache listener
	//

	// Broadcast Receiver that will update the download state of the current track
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.garvalix.anak12345.AudioCache.broadcast.LOADED".equals(action)) {
				// check if our filename matches, if not stop now
				String filename = intent.getStringExtra("com.garvalix.anak12345.extra.FILENAME");
				if (filename != null && filename.equals("Podcast30644_cache.dat")) {
					// update the state of the downloads on the menu
					updateDownloadMenuItems();
				}				
			} else if ("com.garvalix.anak12345.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String downloadedUri = intent.getStringExtra("com.garvalix.anak12345.extra.FROM_URI");
				if (downloadedUri != null && downloadedUri.length() > 0 && downloadedUri.equals(getCurrentFileUri())) {
					// download is queued or has started downloading
					updateDownloadMenuItems();
				}
			} else if ("com.garvalix.anak12345.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.garvalix.anak12345.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// update if we are currently displaying this file
				String downloadedUri = intent.getStringExtra("com.garvalix.anak12345.extra.FROM_URI");
				if (downloadedUri != null && downloadedUri.length() > 0 && downloadedUri.equals(getCurrentFileUri())) {
					// progress bar no longer visible
					if (downloadProgressBar == null) downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
					if (downloadProgressBar != null) downloadProgressBar.setVisibility(View.GONE);
					// update menu items
					updateDownloadMenuItems();

					// start playing if autoplay is set
					boolean shouldAutoplay = intent.getBooleanExtra("com.garvalix.anak12345.extra.AUTOPLAY", false);
					// Mirrors the AUTOPLAY extra that play-and-download requests send. When true
					// the finished file is played at once; otherwise it is only marked DOWNLOADED.
					if (shouldAutoplay) {
						// play file from cache
						Intent audioIntent = new Intent("com.garvalix.anak12345.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						// we are playing
						setStatusState(CacheState.PLAYING);
						// update cache index and state
						if (audioCache != null && playlist != null) {
							// The service position is stored as the cache index so a later play
							// resumes there. Unless the service is on this track, only the status
							// changes and the stored index stays as it was.
							int currentIndex = isCurrentTrackActive() ? audioService.getCurrentPosition() : -1;
							if (currentIndex != -1) {
								audioCache.setIndexAndStatus(downloadedUri, currentIndex, CacheState.PLAYING);
							} else {
								audioCache.setStatus(downloadedUri, CacheState.PLAYING);
							}
						}
						// set start track and track index
						audioIntent.putExtra("com.garvalix.anak12345.extra.TRACK_INDEX", trackIndex);
						audioIntent.putExtra("com.garvalix.anak12345.extra.PLAYER_TYPE", 2);
						// start the audio playback service
						startPlaybackService(audioIntent);
					} else {
						// we are downloaded (not playing)
						setStatusState(CacheState.DOWNLOADED);
						// update cache index and state
						if (audioCache != null && playlist != null) {
							// Same rule as the autoplay branch: store the service position when the
							// service is on this track, otherwise only the status.
							int currentIndex = isCurrentTrackActive() ? audioService.getCurrentPosition() : -1;
							if (currentIndex != -1) {
								audioCache.setIndexAndStatus(downloadedUri, currentIndex, CacheState.DOWNLOADED);
							} else {
								audioCache.setStatus(downloadedUri, CacheState.DOWNLOADED);
							}
						}
					}
				}				
			} else if ("com.garvalix.anak12345.AudioCache.broadcast.DELETED".equals(action)) {
				// update if we are currently displaying this file
				String deletedUri = intent.getStringExtra("com.garvalix.anak12345.extra.FROM_URI");
				if (deletedUri != null && deletedUri.length() > 0 && deletedUri.equals(getCurrentFileUri())) {
					// show the deleted status
					showStatusMessage(context.getString(R.string.status_deleted));

					// return to the current status 
					if (handler != null) {
						// The deleted message stays for 4500 ms (4.5 s). The status is then
						// recomputed at that moment from the service and cache, not restored from
						// before.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusState(CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										setStatusState(CacheState.PAUSED);
									} else if (audioCache != null) { 
										setStatusState(audioCache.getStatus(getCurrentFileUri()));
									}
								} else if (audioCache != null) {
									setStatusState(audioCache.getStatus(getCurrentFileUri()));
								}
								// update menu items
								updateDownloadMenuItems();
							}
						}, 4500);
					}
					// publish a toast
					Toast toast = Toast.makeText(Podcast30644_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG);
					toast.show();
				}				
			} else if ("com.garvalix.anak12345.AudioCache.broadcast.CANCELLED".equals(action)) {
				// update if we are currently displaying this file
				String fromUri = intent.getStringExtra("com.garvalix.anak12345.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					// set status to cancelled
					setStatusState(CacheState.CANCELLED);
					// update menu items
					updateDownloadMenuItems();
				}				
			} else if ("com.garvalix.anak12345.AudioCache.broadcast.ERROR".equals(action)) {
				// report error if we are currently displaying this file
				String fromUri = intent.getStringExtra("com.garvalix.anak12345.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					// show the error message, if any
					String errorMessage = intent.getStringExtra("com.garvalix.anak12345.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) { 
						showStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						// set status to error
						setStatusState(CacheState.ERROR);
					}
					// update menu items
					updateDownloadMenuItems();
				}				
			} else if ("com.garvalix.anak12345.AudioCache.broadcast.STATUS_CHANGE".equals(action)) { 
				// change the current status if we are currently displaying this file
				String fromUri = intent.getStringExtra("com.garvalix.anak12345.extra.FILE");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					String status = intent.getStringExtra("com.garvalix.anak12345.extra.STATUS");
					if (status != null) {
						// set the new status
						CacheState state = CacheState.valueOf(status);
						setStatusState(state);
						// update menu items
						updateDownloadMenuItems();
					}
				}				
			}
		}
	}	

	//
	// File downloader broadcast receiver - for listening to status reports from downloads
	//
	
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.garvalix.anak12345.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// display progress if we are currently displaying this file
				String fromUri = intent.getStringExtra("com.garvalix.anak12345.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					// get progress
					long progressBytes = intent.getLongExtra("com.garvalix.anak12345.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.garvalix.anak12345.extra.TOTAL_BYTES", 0);
					// A total of 0 means the size is unknown. Only the byte count is shown then,
					// and the progress bar is left as it was.
					if (totalBytes > 0) {
						showStatusMessage(FormatUtils.formatDownloadProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
						// update progress bar
						int progress = FormatUtils.toProgressValue(progressBytes);
						// Both byte counts pass through the same toProgressValue, so max and progress
						// are ints on one scale. The bar hides once progress reaches the total.
						int total = FormatUtils.toProgressValue(totalBytes);
						if (downloadProgressBar == null) downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
						if (downloadProgressBar != null) {
							downloadProgressBar.setMax(total);
							downloadProgressBar.setProgress(progress);
							downloadProgressBar.setVisibility(progress < total ? View.VISIBLE : View.GONE);
						}
					} else {
						showStatusMessage(FormatUtils.formatDownloadedSize(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
					}
					// update menu items
					updateDownloadMenuItems();
				}
			} else if ("com.garvalix.anak12345.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// update cancelled status if the cancelled file is the one we are currently displaying
				String fromUri = intent.getStringExtra("com.garvalix.anak12345.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					// set status to cancelled
					setStatusState(CacheState.CANCELLED);
					// progress bar no longer visible
					if (downloadProgressBar == null) downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
					if (downloadProgressBar != null) downloadProgressBar.setVisibility(View.GONE);
					// update menu items
					updateDownloadMenuItems();
				}
			} else if ("com.garvalix.anak12345.FileDownloader.broadcast.ERROR".equals(action)) {
				// update error status if the failed file is the one we are currently displaying
				String fromUri = intent.getStringExtra("com.garvalix.anak12345.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					// if we have an error message, display it
					String error = intent.getStringExtra("com.garvalix.anak12345.extra.ERROR_MESSAGE");
					if (error != null && error.length() > 0) { 
						showStatusMessage(context.getString(R.string.error_message, error));
					} else {
						// set status to error
						setStatusState(CacheState.ERROR);
					}
					// reset progress indicator
					if (downloadProgressBar == null) downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
					if (downloadProgressBar != null) downloadProgressBar.setVisibility(View.GONE);
					// update menu items
					updateDownloadMenuItems();
				}
			}
		}
	}	
}
