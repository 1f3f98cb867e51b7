/*
 * Detail screen for one podcast episode: it shows the episode's text, a seek bar with times, play
 * and pause controls, and menus to download, cancel, delete, rewind, stop and share. In onStart it
 * binds to AudioService (playback) and AudioCacheService (downloads, per-file status and saved
 * positions) and registers three broadcast receivers; onStop unbinds both and unregisters the
 * receivers. The shared key is trackIndex: loadTrack sets it, and every receiver, menu and control
 * compares an incoming file or track against getCurrentFileUri(), which is derived from it.
 * Playback is requested by sending intents to AudioService through startPlaybackService. The
 * screen then updates itself from the broadcasts the services send back, rather than assuming the
 * request succeeded.
 */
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

import java.util.Date;

/**
 * Subclass of AndromoActivity that overrides its analytics, toolbar, parent and swatch hooks
 * below. The value 2 is the player type this screen stamps on every AudioService intent and checks
 * in every broadcast, so playback owned by other screens can be told apart.
 */
public class Podcast30642_Episode extends AndromoActivity {
    // Context menu item ids
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    /**
     * These ids are added to the context menu by onCreateContextMenu and matched in
     * onContextItemSelected. Any id not listed there falls through to the superclass handler, so
     * each value here has to stay unique.
     */
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE = 19;

    /**
     * Static, so a single checker is shared by every instance of this screen; isParentReachable
     * passes it this activity together with the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Found lazily by seekBar(), resetProgress and updateSeekBar, and set to null in onStop so the
     * next use looks the view up again. Its progress uses the same units as AudioService
     * positions; loadTrack sets the maximum to the item's duration times 1000.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    /**
     * Shared by showCacheState and showStatusText, which look it up on first use; onStop clears it
     * along with seekBar.
     */
    private TextView statusText;
    /**
     * Shown with download progress by showDownloadProgress, and hidden when a download finishes,
     * is cancelled or fails.
     */
    private ProgressBar downloadProgress;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Container around the buttons. setPlayPauseVisible swaps its click listener between pause and
     * play, so a tap anywhere in it does what the visible button would do.
     */
    private View buttonsView;

    // Analytics: Activity ID for Parent Activity counter
    int analyticsId = -1;

    /**
     * Set only when onToolbarSwatchReady receives a real swatch, and then painted behind the music
     * controls and the episode header.
     */
    private int swatchColor;
    /**
     * Taken from Podcast30642_PlaylistManager. It can be replaced by the service's own instance in
     * onServiceConnected when the two match, so later index reads follow what the service is
     * actually doing.
     */
    private Playlist playlist;
    /**
     * -1 means no track is shown. It is set by loadTrack only when the playlist has an item at
     * that index, and restored from the "Track" entry in onCreate.
     */
    private int trackIndex = -1;
    /**
     * Static switch: when false, onPrepareOptionsMenu hides all download items and
     * onCreateContextMenu skips Download and Download-and-play.
     */
    private static boolean downloadEnabled = true;
    /**
     * Re-read from PodcastPreferences in each onStart. It decides whether an uncached remote item
     * is streamed or downloaded before it plays.
     */
    private PlayMode playMode = PlayMode.STREAM;

    // BroadcastReceiver to receive status messages from AudioService
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.garvalix.anak12345.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.garvalix.anak12345.extra.STATE");
                final int playerType = intent.getIntExtra("com.garvalix.anak12345.extra.PLAYER_TYPE", 0);
                final AudioItem currentItem = intent.getParcelableExtra("com.garvalix.anak12345.extra.CURRENT_ITEM");

                // Play and pause state is applied only when the broadcast comes from player type 2
                // and this playlist's current item is the one shown here. For example, if the
                // playlist is on track 3 while this screen shows track 5, control goes to the else
                // branch, which resets the time and shows Play.
                if ((playerType == 2) &&
                	(playlist != null) && (currentItem != null) && 
                	(playlist.getCurrentIndex() == trackIndex) && 
                	currentItem.isSameItem(playlist.getCurrentItem())) {
            		// Only update visibility of Play and Pause buttons if this playlist
            		// is on the current track.

                	AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                	// Pause is visible only in the Playing state; Paused, Stopped and Preparing
                	// all show Play.
                	setPlayPauseVisible((playbackState == AudioService.PlaybackState.Playing));

                    // updateSeekBar re-reads the live duration and position and restarts the
                    // one-second progressUpdater. The status line keeps the cache service's own
                    // state, such as STREAMING, unless that state is NONE, in which case it falls
                    // back to PLAYING.
                    if (playbackState == AudioService.PlaybackState.Playing) {
                    	updateSeekBar();
                    	stopBlinking();
        				showCacheState(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                    	// While paused, the current-time label blinks until the next Playing,
                    	// Stopped or Preparing state calls stopBlinking.
                    	startBlinking();
        				showCacheState(CacheItem.CacheState.PAUSED);
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                    	// resetProgress clears only the displayed bar and time. The position saved
                    	// in the cache for this file is left untouched.
                    	resetProgress();
                    	stopBlinking();
        				showCacheState(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                    	// Blinking is stopped first so the time label is visible while the track
                    	// prepares.
                    	stopBlinking();
                    	if (playlist != null) {
                    		AudioItem audioItem = playlist.getItem(trackIndex);
                    		if (audioItem != null) {
                    			if (audioItem.isRemote()) {
                        			final boolean cached =
                        					(audioCacheService != null) ? audioCacheService.isCached(audioItem.uri) : false;
                        			// "Buffering" is shown only for a remote item that is not in
                        			// the cache; local and cached items keep whatever status was
                        			// already on screen.
                        			if (!cached) {
                        				showStatusText(getString(R.string.buffering));
                        			}
                    			}
                    		}
                    	}
                    }
                	
	    			// When playback starts, the playlist's current index may have moved, so the
	    			// go-to-current-track menu item is recomputed.
	    			if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
	    				// Make sure the current Play option is correct
	    				updateGotoMenuItem();
	    			}
                } else {
                	// This is not our track, stopped and unknown states should be treated the same way here
    				resetProgress();
    				// A broadcast for another track or another player means this screen is idle:
    				// Play is shown and the time label stays solid.
    				setPlayPauseVisible(false);
    				stopBlinking();
                }
            } else if ("com.garvalix.anak12345.broadcast.POSITION_CHANGED".equals(action)) {
            	// Position updates name a file rather than a track, so isCurrentFile drops updates
            	// for any file other than the one shown here, and also drops updates with an empty
            	// name.
            	final String fileName = intent.getStringExtra("com.garvalix.anak12345.extra.FILE");
            	if (isCurrentFile(fileName)) {
	            	final int currentPosition = intent.getIntExtra("com.garvalix.anak12345.extra.SEEK_POSITION", 0);
    				if (seekBar() != null) {
    					seekBar.setProgress(currentPosition);
    					setCurrentTime(FormatUtils.formatTime(currentPosition));
    				}
    				// Remember where we are in case the app is killed and playlist has to be reloaded
    				if (audioCacheService != null) {
    					// The position is stored per file URI. restoreProgress and updateSeekBar
    					// read it back when the track is shown again without live playback.
    					audioCacheService.setIndex(fileName, currentPosition);
    				}
            	}
             } else if ("com.garvalix.anak12345.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            	 // Nothing to update for now-playing text changes
            } else if ("com.garvalix.anak12345.broadcast.TRACK_CHANGED".equals(action)) {
            	// Defaults to -1 when the extra is absent.
            	int newTrackIndex = intent.getIntExtra("com.garvalix.anak12345.extra.TRACK_INDEX", -1);
            	// A broadcast for the track already shown is ignored, so the screen is not redrawn
            	// for nothing, and so is one while the service holds another playlist.
            	if ((newTrackIndex != trackIndex) && isPlaylistLoaded()) {
            		loadTrack(newTrackIndex);
            	}
            } else if ("com.garvalix.anak12345.broadcast.ERROR".equals(action)) {
            	// Errors are shown only while this screen is bound to AudioService; after onStop
            	// unbinds, audioService is null.
            	if (audioService != null) {
            		showCacheState(CacheItem.CacheState.ERROR);
            	}
            }
        }
    }

    // BroadcastReceiver to receive status messages from AudioCacheService
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.garvalix.anak12345.AudioCache.broadcast.LOADED".equals(action)) {
            	String fileName = intent.getStringExtra("com.garvalix.anak12345.extra.FILENAME");
            	// The cache file name matches the one passed to switchFile and startSave. Once
            	// that cache has loaded, cached states are known and the download menu items are
            	// recomputed.
            	if ((fileName != null) && (fileName.equals("Podcast30642_cache.dat"))) {
                	updateDownloadMenuItems();
            	}
            } else if ("com.garvalix.anak12345.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            	// Start of download
            	final String filename = intent.getStringExtra("com.garvalix.anak12345.extra.FROM_URI");
            	// getCurrentFileUri() returns an empty string when nothing is loaded, so the
            	// length check stops a blank extra from being taken for the current file.
            	if ((filename != null) && (filename.length() > 0)) {
            		if (filename.equals(getCurrentFileUri())) {
        				updateDownloadMenuItems();
            		}
            	}
            } else if ("com.garvalix.anak12345.AudioCache.broadcast.DOWNLOADED".equals(action) ||
            		   "com.garvalix.anak12345.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            	// Start music playback or mark the file as downloaded
            	final String filename = intent.getStringExtra("com.garvalix.anak12345.extra.FROM_URI");
            	if ((filename != null) && (filename.length() > 0)) {
            		if (filename.equals(getCurrentFileUri())) {
            			// The bar is looked up here as well because a completion broadcast can
            			// arrive before any progress broadcast has created the reference.
            			if (downloadProgress == null) {
            				downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
            			}
            			if (downloadProgress != null) {
            				downloadProgress.setVisibility(View.GONE);
            			}
        				updateDownloadMenuItems();
            			// AUTOPLAY is true for the download-and-play paths: the context-menu item,
            			// and the download branch of startPlayback, which passes true to download.
            			boolean autoPlay = intent.getBooleanExtra("com.garvalix.anak12345.extra.AUTOPLAY", false);
                    	if (autoPlay) {
                    		// Start playback
                    		final Intent playIntent = new Intent("com.garvalix.anak12345.audio.action.PLAY", null,
                    						getApplicationContext(), AudioService.class);

							// Indicate that the mediaplayer state has changed to playing
                    		showCacheState(CacheItem.CacheState.PLAYING);
                    		// filename was already checked, so this guard depends on whether the
                    		// cache service and the playlist are present.
                    		if ((filename != null) && (audioCacheService != null) && (playlist != null)) {
                    			// Update the state of the CacheItem, keeping the current playback
                    			// position if the service is on this track
                    			int index = isCurrentTrackActive() ? audioService.getCurrentPosition() : -1;
                    			// The index is the service's live position only when it is playing
                    			// this exact track; otherwise it is -1 and only the status
                    			// changes, which keeps the saved position. For example, a service
                    			// at position 42000 on this track gives setIndexAndStatus(uri,
                    			// 42000, PLAYING).
                    			if (index != -1) {
                    				audioCacheService.setIndexAndStatus(filename, index, CacheItem.CacheState.PLAYING);
                    			} else {
                    				audioCacheService.setStatus(filename, CacheItem.CacheState.PLAYING);
                    			}
                    		}

                    		// The track index and player type tell AudioService which item of the
                    		// playlist to play and which screen owns it.
                    		playIntent.putExtra("com.garvalix.anak12345.extra.TRACK_INDEX", trackIndex);
                    		playIntent.putExtra("com.garvalix.anak12345.extra.PLAYER_TYPE", 2);

                    		// startPlaybackService also binds to the service if this screen is not
                    		// bound yet, so the resulting state broadcasts reach a live
                    		// connection.
                    		startPlaybackService(playIntent);
                    	} else {
        					// Indicate that the file has completed downloading
                       		showCacheState(CacheItem.CacheState.DOWNLOADED);
                    		if ((filename != null) && (audioCacheService != null) && (playlist != null)) {
                    			// Update the state of the CacheItem, keeping the current playback
                    			// position if the service is on this track
                    			int index = isCurrentTrackActive() ? audioService.getCurrentPosition() : -1;
                    			// Same rule as the autoplay branch: the live position is kept only
                    			// when the service is on this track; otherwise only the status
                    			// becomes DOWNLOADED.
                    			if (index != -1) {
                    				audioCacheService.setIndexAndStatus(filename, index, CacheItem.CacheState.DOWNLOADED);
                    			} else {
                    				audioCacheService.setStatus(filename, CacheItem.CacheState.DOWNLOADED);
                    			}
                    		}
                    	}
            		}
            	}
            } else if ("com.garvalix.anak12345.AudioCache.broadcast.DELETED".equals(action)) {
            	// Download was deleted
            	final String filename = intent.getStringExtra("com.garvalix.anak12345.extra.FROM_URI");
            	if ((filename != null) && (filename.length() > 0)) {
            		if (filename.equals(getCurrentFileUri())) {
        				// The "deleted" message stays up for 4.5 seconds before the delayed task
        				// replaces it with the real state.
        				showStatusText(context.getString(R.string.status_deleted));
        				// Remove the status text and update the Download button after a few seconds
        				if (handler != null) {
        					// The task prefers the live player state (playing, then paused) over
        					// the cache status. If onStop has run by then, both services are null,
        					// so only the menu update takes effect.
        					handler.postDelayed(new Runnable() {
        						public void run() {
        			        		// See if it's playing
        		            		if (audioService != null) {
		        						if (audioService.isPlaying()) {
		        		    				showCacheState(CacheItem.CacheState.PLAYING);
		        		    			} else if (audioService.isPaused()) {
		        		    				showCacheState(CacheItem.CacheState.PAUSED);
		        		    			} else if (audioCacheService != null) {
		        		        			// Leave the status if not playing
		        		        			showCacheState(audioCacheService.getStatus(getCurrentFileUri()));
		        		    			}
        		            		} else if (audioCacheService != null) {
        		            			// Leave the status if not playing
        		            			showCacheState(audioCacheService.getStatus(getCurrentFileUri()));
        		        			}
		        		            
		        		    		// Update the menu item
		        					updateDownloadMenuItems();
        						}
        					}, 4500L);
        				}
        				// The toast is shown straight away; the status text only returns to normal
        				// after the delay above.
        				Toast.makeText(Podcast30642_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
            		}
            	}
            } else if ("com.garvalix.anak12345.AudioCache.broadcast.CANCELLED".equals(action)) {
            	// Download was cancelled
            	final String filename = intent.getStringExtra("com.garvalix.anak12345.extra.FROM_URI");
            	if ((filename != null) && (filename.length() > 0)) {
            		if (filename.equals(getCurrentFileUri())) {
        				// The status shows CANCELLED, and the menu brings Download back because
        				// canDownload no longer sees a queued or running download.
        				showCacheState(CacheItem.CacheState.CANCELLED);
        				updateDownloadMenuItems();
            		}
            	}
            } else if ("com.garvalix.anak12345.AudioCache.broadcast.ERROR".equals(action)) {
            	// Inform user of error
            	final String filename = intent.getStringExtra("com.garvalix.anak12345.extra.FROM_URI");
            	if ((filename != null) && (filename.length() > 0)) {
            		if (filename.equals(getCurrentFileUri())) {
            			final String errorMessage = intent.getStringExtra("com.garvalix.anak12345.extra.ERROR_MESSAGE");
						if ((errorMessage != null) && (errorMessage.length() > 0)) {
							// A non-empty message is inserted into the error_message string;
							// otherwise the generic ERROR state text is shown.
							showStatusText(context.getString(R.string.error_message, errorMessage));
						} else {
							showCacheState(CacheItem.CacheState.ERROR);
						}
						updateDownloadMenuItems();
            		}
            	}
            } else if ("com.garvalix.anak12345.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            	final String filename = intent.getStringExtra("com.garvalix.anak12345.extra.FILE");
            	if ((filename != null) && (filename.length() > 0)) {
            		if (filename.equals(getCurrentFileUri())) {
            			final String status = intent.getStringExtra("com.garvalix.anak12345.extra.STATUS");
						if (status != null) {
							// The STATUS extra has to be the exact name of a CacheItem.CacheState
							// constant; Enum.valueOf throws IllegalArgumentException for any other
							// string.
							CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(status);
		    				showCacheState(cacheState);
							updateDownloadMenuItems();
						}
            		}
            	}
           }
        }
     }

    // BroadcastReceiver to receive progress messages from the FileDownloader
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.garvalix.anak12345.FileDownloader.broadcast.PROGRESS".equals(action)) {
            	final String filename = intent.getStringExtra("com.garvalix.anak12345.extra.FROM_URI");
            	if ((filename != null) && (filename.length() > 0)) {
            		if (filename.equals(getCurrentFileUri())) {
            			final long progressBytes = intent.getLongExtra("com.garvalix.anak12345.extra.PROGRESS_BYTES", 0L);
            			final long totalBytes = intent.getLongExtra("com.garvalix.anak12345.extra.TOTAL_BYTES", 0L);
            			// When the total size is known, the screen shows "x of y" and a bar. Both
            			// byte counts go through toProgressValue because ProgressBar takes int
            			// values. When the size is unknown (0), only the downloaded amount is
            			// shown and the bar is left as it was.
            			if (totalBytes > 0L) {
            				showStatusText(FormatUtils.formatDownloadProgress(context, progressBytes, totalBytes,
            						context.getString(R.string.downloading_x_of_y_bytesize)));
            				showDownloadProgress(FormatUtils.toProgressValue(progressBytes),
            						FormatUtils.toProgressValue(totalBytes));
            			} else {
            				showStatusText(FormatUtils.formatDownloadedSize(context, progressBytes,
            						context.getString(R.string.downloading_x_bytesize)));
            			}
            			// Run on each progress tick so the menu shows Cancel rather than Download
            			// while bytes are arriving.
            			updateDownloadMenuItems();
            		}
            	}
            } else if ("com.garvalix.anak12345.FileDownloader.broadcast.CANCELLED".equals(action)) {
            	// Download was cancelled
            	final String filename = intent.getStringExtra("com.garvalix.anak12345.extra.FROM_URI");
            	if ((filename != null) && (filename.length() > 0)) {
            		if (filename.equals(getCurrentFileUri())) {
            			showCacheState(CacheItem.CacheState.CANCELLED);
            			// Without this the bar would stay frozen at its last value after a cancel.
            			hideDownloadProgress();
            			updateDownloadMenuItems();
            		}
            	}
            } else if ("com.garvalix.anak12345.FileDownloader.broadcast.ERROR".equals(action)) {
            	// Inform user of error
            	final String filename = intent.getStringExtra("com.garvalix.anak12345.extra.FROM_URI");
            	if ((filename != null) && (filename.length() > 0)) {
            		if (filename.equals(getCurrentFileUri())) {
            			final String errorMessage = intent.getStringExtra("com.garvalix.anak12345.extra.ERROR_MESSAGE");
            			if ((errorMessage != null) && (errorMessage.length() > 0)) {
            				showStatusText(context.getString(R.string.error_message, errorMessage));
            			} else {
            				showCacheState(CacheItem.CacheState.ERROR);
            			}
            			// The bar is hidden on error whichever message was shown.
            			hideDownloadProgress();
            			updateDownloadMenuItems();
            		}
            	}
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type label reported with this screen's analytics.
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
    	// Uses the same title string that onCreate places on the toolbar.
    	return getString(R.string.Podcast30642_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
    	// Return TRUE to show the Toolbar with various options. Returns FALSE
    	// to hide the Toolbar.
    	return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Decides whether up-navigation to a parent screen is offered, using the shared static
        // checker.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent class names come from a resource array rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
    	// Marks this as a detail screen for the AndromoActivity base class.
    	return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // False leaves window color handling to the base class.
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first; it calls the setContentView() override, so the findViewById
        // lookups below find the episode layout.
        super.onCreate(savedInstanceState);

        // Set the Toolbar title to identify the Activity
        setToolbarTitle(R.string.Podcast30642_activity_title);

		// Setup the click listener for Play
        if (playButton == null) {
        	// Play, Pause and the buttons container are all registered for the context menu, so a
        	// long press on any of them opens the playback options.
        	playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
        }

		// Setup the click listener for Pause
        if (pauseButton == null) {
        	pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
        	pauseButton.setOnClickListener(pauseClickListener);
        	registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
        	buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
        	registerForContextMenu(buttonsView);
        }

        // Register the Activity to obtain its analytics id
        if (analyticsId == -1) {
            // The analytics id is looked up once per instance; -1 means it has not been fetched
            // yet.
            analyticsId = ActivityRegistry.getActivityIndex(this, "com.garvalix.anak12345.Podcast30642");
        }

        // Remember these values in case of activity restart
        if (savedInstanceState != null) {
            // After a restart the saved track wins over the Intent, because the Intent branch
            // below runs only while trackIndex is still -1.
            trackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (trackIndex != -1)) {
            	loadTrack(trackIndex);
            }
        }
        // When the playlist is not set yet, this block is skipped; onStart fetches the playlist
        // and loads trackIndex, or the Intent's TRACK_INDEX.
        if ((playlist != null) && (trackIndex == -1)) {
        	// Get the requested track from the Intent
        	final Intent intent = getIntent();
        	if (intent != null) {
            	// TRACK_INDEX is the position of the requested episode within the manager's
            	// current playlist.
            	int requestedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            	playlist = Podcast30642_PlaylistManager.getCurrentPlaylist();
            	loadTrack(requestedTrackIndex);
        	}
        }

        // Setup the Ad
        AdLoader.loadAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));
        
        // Set the stream to which the volume change keys will apply
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Apply base colors
        applyColors(-1);
    }

    // Customize this to apply this activity's selected color scheme
    private int toolbarColor = 0xDFFFFFFF;
    /**
     * The listeners are created once and reused, so setPlayPauseVisible can swap the container
     * between them without allocating new ones.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    // Custom click handler for Play and Pause images
    private final class PlayClickListener implements View.OnClickListener {
        public void onClick(View v) {
        	// Uses the preferred play mode; the context menu's Stream item is the only path that
        	// forces STREAM.
        	startPlayback(playMode);
    		getActivityTitleForAnalytics();
        }
    }
    private final class PauseClickListener implements View.OnClickListener {
        public void onClick(View v) {
        	// pausePlayback does nothing unless the service holds this playlist and is on this
        	// track.
        	pausePlayback();
        }
    }

    /**
     * -1 means "read the text color from the toolbar_theme style". If the theme has no such style
     * (id 0), the previous toolbarColor is kept. Any other value is used directly. The color tints
     * the play and pause icons with SRC_IN and is applied to every text label.
     */
    private void applyColors(int defaultColor) {
        if (defaultColor == -1) {
            // Get Toolbar Theme attribute
            int styleId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                // Get color from the theme style
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, styleId));
            }
        } else {
            // Use an explicitly set color
            toolbarColor = defaultColor;
        }

        // Set color of the Play and Pause buttons
        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
        	v.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
        	v.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        // Set colors for each of the text labels
        TextView t = (TextView) findViewById(R.id.time_current);
        if (t != null) {
        	t.setTextColor(toolbarColor);
        }
        t = (TextView) findViewById(R.id.status_text);
        if (t != null) {
        	t.setTextColor(toolbarColor);
        }
        t = (TextView) findViewById(R.id.time_total);
        if (t != null) {
        	t.setTextColor(toolbarColor);
        }
        t = (TextView) findViewById(R.id.track_text);
        if (t != null) {
        	t.setTextColor(toolbarColor);
        }
        t = (TextView) findViewById(R.id.date_text);
        if (t != null) {
        	t.setTextColor(toolbarColor);
        }
    }

    /**
     * Callback made when a new Swatch (with a possibly new default color
     * for the toolbar text) is generated.
     *
     * @param swatch the swatch color, or -1 if there is none
     * @param defaultColor the default selected color for the toolbar text
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int defaultColor) {
        // -1 means no swatch: backgrounds stay unchanged, but applyColors still runs so the text
        // picks up defaultColor.
        if (swatch != -1) {
            swatchColor = swatch;

            LinearLayout v = (LinearLayout) findViewById(R.id.music_controls);
            if (v != null) {
            	v.setBackgroundColor(swatchColor);
            }
            v = (LinearLayout) findViewById(R.id.episode_header);
            if (v != null) {
            	v.setBackgroundColor(swatchColor);
            }
        }

        applyColors(defaultColor);
    }

    @Override
    protected void onStart() {
        // Order matters: the playlist and track are loaded before binding, so onServiceConnected
        // has a playlist to compare with the service's. The receivers are registered before
        // updateSeekBar.
        super.onStart();

    	// Get a copy of the current Playlist from the PlaylistManager
        if (playlist == null) {
        	// Fetched only when no playlist is set yet, so a playlist adopted from the service or
        	// from onNewIntent is kept.
        	playlist = Podcast30642_PlaylistManager.getCurrentPlaylist();
        	playlist = Podcast30642_PlaylistManager.getCurrentPlaylist();
        }
		if (playlist != null) {
	        // A track already chosen wins over the Intent; an Intent index of -1 means none was
	        // requested and loads nothing.
	        if (trackIndex != -1) {
	        	loadTrack(trackIndex);
	        } else {
	        	// Get the requested track from the Intent
	        	final Intent intent = getIntent();
	        	if (intent != null) {
	            	int requestedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
	            	if (requestedTrackIndex != -1) {
	            		loadTrack(requestedTrackIndex);
	            	}
	        	}
	        }
        }

        // Re-read on every start so a change made in PodcastPreferences applies when the user
        // comes back.
        playMode = PodcastPreferences.getPlayMode(this);

        // Bind the AudioService
		if (!serviceBound && !serviceBindPending) {
			// The pending flag is set before bindService so a repeated onStart cannot bind twice
			// before the connection arrives. onStop checks it so a bind that is still pending is
			// also undone.
			serviceBindPending = true;
			final Intent intent = new Intent("com.garvalix.anak12345.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			// The START intent carries player type 2 like every other intent this screen sends to
			// AudioService.
			intent.putExtra("com.garvalix.anak12345.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

        // Bind the AudioCacheService
		if (!cacheBound && !cacheBindPending) {
			// Same bound-or-pending guard as for AudioService, tracked with its own pair of flags.
			cacheBindPending = true;
			final Intent cacheIntent = new Intent("com.garvalix.anak12345.AudioCache.action.START", null,
							getApplicationContext(), AudioCacheService.class);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Create a broadcast receiver if necessary
		if (audioReceiver == null) {
			// The three filters match the actions the receivers' onReceive methods test for.
			IntentFilter filter = new IntentFilter("com.garvalix.anak12345.broadcast.STATE_CHANGED");
			filter.addAction("com.garvalix.anak12345.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.garvalix.anak12345.broadcast.POSITION_CHANGED");
			filter.addAction("com.garvalix.anak12345.broadcast.TRACK_CHANGED");
			filter.addAction("com.garvalix.anak12345.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				// Registered through AudioCacheService.registerAppReceiver and removed with
				// unregisterReceiver in onStop, after which the field is null again so the next
				// onStart registers afresh.
				AudioCacheService.registerAppReceiver(this, audioReceiver, filter);
			}
		}
		
		// Create a broadcast receiver if necessary
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garvalix.anak12345.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.garvalix.anak12345.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.garvalix.anak12345.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.garvalix.anak12345.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				AudioCacheService.registerAppReceiver(this, downloaderReceiver, filter);
			}
		}
		
		// Create a broadcast receiver if necessary
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garvalix.anak12345.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.garvalix.anak12345.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.garvalix.anak12345.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.garvalix.anak12345.AudioCache.broadcast.DELETED");
			filter.addAction("com.garvalix.anak12345.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.garvalix.anak12345.AudioCache.broadcast.ERROR");
			filter.addAction("com.garvalix.anak12345.AudioCache.broadcast.LOADED");
			filter.addAction("com.garvalix.anak12345.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				AudioCacheService.registerAppReceiver(this, cacheReceiver, filter);
			}
		}
		
		// At this point the services are usually still connecting; with audioService null,
		// updateSeekBar only looks up the bar. onServiceConnected calls it again once the service
		// is available.
		updateSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
    	// setIntent makes later getIntent() calls, such as in onStart, see the new TRACK_INDEX.
    	if (intent != null) {
	    	setIntent(intent);
	
	        // Get a copy of the current Playlist from the PlaylistManager
	    	final Playlist newPlaylist = Podcast30642_PlaylistManager.getCurrentPlaylist();
	        // A null playlist from the manager keeps the current one, so the screen does not lose
	        // its episode.
	        if (newPlaylist != null) {
	        	playlist = newPlaylist;
	        }
	
	    	int requestedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
	    	if (requestedTrackIndex != -1) {
	    		// -1 means the new Intent named no track, and the episode already shown stays.
	    		loadTrack(requestedTrackIndex);	
	    	}
    	}
    }

    @Override
    protected void onPause() {
		super.onPause();
    }

    /**
     * With a playlist of its own, this screen either hands it to a service that has none, adopts
     * the service's instance if the two match, leaves a different playlist alone while it is
     * preparing, playing or paused, or otherwise replaces it. Without a playlist, it adopts the
     * service's playlist only when it was started by this screen.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            // A null reference leaves serviceBound false and skips all setup; the binding stays in
            // place.
            audioService = (AudioService) binder.serviceReference.get();
            if (audioService != null) {
            	serviceBound = true;
				updateSeekBar();
	            if (playlist != null) {
					final Playlist servicePlaylist = audioService.getPlaylist();
					if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
						// Give the Service this Playlist since it has none
						audioService.setPlaylist(playlist);
						// playerType is set right after setPlaylist so that broadcasts about this
						// playlist carry type 2 and pass the receiver's check.
						audioService.playerType = 2;
					} else {
		            	// See if the current playlist has changed
		            	if (playlist.matches(servicePlaylist)) {
		            		// It hasn't changed
		            		playlist = servicePlaylist;
		            	} else if ((servicePlaylist.playbackState == AudioService.PlaybackState.Preparing) ||
		            			   (servicePlaylist.playbackState == AudioService.PlaybackState.Playing) ||
		            			   (servicePlaylist.playbackState == AudioService.PlaybackState.Paused)) {
		            		// Do nothing. Sorry, someone else is already playing
		            	} else {
	            			// It's changed and we're in no danger of destroying a working playlist
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
		            	}
					}
	            	// The options menu depends on whether the service's playlist matches, so it is
	            	// rebuilt once the connection is known.
	            	supportInvalidateOptionsMenu();

	            	// The user may have navigated away from this Activity and then back while the
	            	// audioService was paused on this track, so show the paused state again.
	            	if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) && (audioService.playbackState == AudioService.PlaybackState.Paused)) {
	            		AudioItem playlistItem = playlist.getCurrentItem();
	            		if ((playlistItem != null) && (playlistItem.isSameItem(audioService.getCurrentItem()))) {
	            			// Only the Paused case needs handling here; the other states reach the
	            			// screen through updateSeekBar above and through state broadcasts.
	            			startBlinking();
	            		}
	            	}
	            } else {
	            	// Resume playback UI in case it's already started.
	        		// See if the playlist that's playing is for us.
	            	final Playlist servicePlaylist = audioService.getPlaylist();
	        		if ((servicePlaylist != null) && (servicePlaylist.size() > 0)) {
	                	final int type = audioService.getPlayerType();
	        			// Type 2 alone is not enough because every instance of this screen uses
	        			// it, so the playlist's recorded class name or class-name fragment must
	        			// also match this class.
	        			if (type == 2) {
		        			// Make sure the playlist is from this Activity. It's either this
		        			// class name, or it contains a partial class name.
		        			final String className = getClass().getName();
		                	if (className.equals(servicePlaylist.className) ||
		                				className.contains(servicePlaylist.classNameFragment)) {
			                	playlist = servicePlaylist;
			                	// The service's current index becomes the displayed track, so
			                	// returning to the screen shows what is playing.
			                	loadTrack(playlist.getCurrentIndex());
		                	}
		        		}
	        		}
	            }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The flags and reference are cleared, but nothing is rebound here; the next onStart
            // binds again.
            serviceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            // cacheBound is set even when the reference is null, so onStop still unbinds.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

        	if (audioCacheService != null) {
                // Switches the service to this screen's cache file before any status or position
                // query, so those queries answer for this podcast.
                audioCacheService.switchFile("Podcast30642_cache.dat");
                
                // If a playlist is already loaded, update the current track
    	        if (playlist != null) {
    	    		AudioItem audioItem = playlist.getItem(trackIndex);
    	    		if (audioItem != null) {
    	    			updateCacheState(audioItem.uri);
    	    			// See if this file is not the current file on which there is audioService activity
    					boolean currentFile = false;
    					if (audioService != null) {
    						Playlist servicePlaylist = audioService.getPlaylist();
    						// When the service is on this very track, the live position comes from
    						// updateSeekBar and POSITION_CHANGED, so the saved position must not
    						// overwrite it.
    						currentFile = playlist.matches(servicePlaylist) &&
    										(audioService.currentTrackIndex == trackIndex);
    					}
    					if (!currentFile) {
	    	    			// Restore the track progress
	    	        		restoreProgress(audioItem.uri);
    					}
    	    		}
    	    		
    	    		// See if the menu item to start a download should be disabled or not
    	    		updateDownloadMenuItems();
    			}
        	}
         }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Once audioCacheService is null, every cache-dependent helper falls back to showing
            // nothing or offering no downloads.
            cacheBound = false;
            audioCacheService = null;
        }
   };

   /**
    * Created when the activity is constructed and used only for the delayed status refresh after a
    * deletion.
    */
   private final Handler handler = new Handler();
   /**
    * Each tick flips blinkOn, so the current-time label alternates between visible and invisible.
    * stopBlinking stops the timer and forces the label visible, so blinking never ends on the
    * hidden phase.
    */
   private BlinkTimer blinker = new BlinkTimer(new Runnable() {
       public void run() {
           if (currentTimeText != null) {
	           if (blinkOn) {
	                  currentTimeText.setVisibility(View.VISIBLE);
	               } else {
	                  currentTimeText.setVisibility(View.INVISIBLE);
	               }
	               blinkOn = !blinkOn;
           }
       }
    });
   private boolean blinkOn;

    /**
     * These are null until onCreateOptionsMenu has run, which is why every update method checks
     * them before use.
     */
    private MenuItem goToCurrentMenuItem;
    private MenuItem downloadMenuItem;
    private MenuItem cancelDownloadMenuItem;
    private MenuItem deleteMenuItem;

    // Whether to show the Share option on the toolbar
    private boolean showShareItem = true;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Inflate the menu
    	MenuInflater inflater = getMenuInflater();
    	
        // The references to the four items are captured right after inflation so the update
        // methods can toggle them without searching the menu.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        goToCurrentMenuItem = menu.findItem(R.id.goto_current_track);
        downloadMenuItem = menu.findItem(R.id.download);
        cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
        deleteMenuItem = menu.findItem(R.id.delete);

        // Disable showing a share item at the option of the class
        if (showShareItem) {
	        MenuItem item = menu.findItem(R.id.share);
	        if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        }

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		        // If desired, you can alter the icon of the Share button here
	            item.setIcon(R.drawable.ic_share_black_24dp);
			}
        } else {
        	menu.removeItem(R.id.share);
        }

        // The superclass overload receives the inflater and the already-inflated menu to finish
        // setting up the toolbar.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// Show "go to current track" only when another track of this playlist is current
    	if (goToCurrentMenuItem != null) {
	    	// "Go to current" appears only when the service holds this playlist and its current
	    	// track is another one; for example, service on track 2 while track 5 is shown.
	    	if ((playlist != null) && (audioService != null)) {
	    		final boolean foundExistingPlaylist = playlist.matches(audioService.getPlaylist());
	    		final int currentTrack = playlist.getCurrentIndex();
	    		goToCurrentMenuItem.setVisible(foundExistingPlaylist && 
	    										(currentTrack != -1) && (currentTrack != trackIndex));
	    	} else {
	    		goToCurrentMenuItem.setVisible(false);
	    	}
    	}

    	// Without the cache service or a playlist there is nothing to download or delete, so all
    	// three items are hidden.
    	if (!downloadEnabled || (audioCacheService == null) || (playlist == null)) {
			if (downloadMenuItem != null) {
				downloadMenuItem.setVisible(false);
			}
			if (cancelDownloadMenuItem != null) {
				cancelDownloadMenuItem.setVisible(false);
			}
			if (deleteMenuItem != null) {
				deleteMenuItem.setVisible(false);
			}
    	} else {
    		// See if the current track's URL is in the cache
			final String fileName = getCurrentFileUri();
			final AudioItem audioItem = playlist.getItem(trackIndex);

			// Only remote files should have downloads enabled
			boolean isRemote = ((audioItem != null) && audioItem.isRemote());
			// Only remote items are ever checked against the cache, so a local file never offers
			// Delete.
			final boolean cached = isRemote && audioCacheService.isCached(fileName);
			
    		if (downloadMenuItem != null) {
    			// Download is offered for an uncached remote file unless the cache already lists
    			// it as queued, downloading, downloaded or playing.
    			downloadMenuItem.setVisible(isRemote && !cached && canDownload(fileName));
    		}
    		if (cancelDownloadMenuItem != null) {
    			// Can only be cancelled if it's queued or running
    			cancelDownloadMenuItem.setVisible(isRemote && !cached && isDownloading(fileName));
    		}
    		if (deleteMenuItem != null) {
    			deleteMenuItem.setVisible(cached);
    		}
    	}

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Event Handling for Individual menu item selected Identify single menu
     * item by it's id
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

        switch (itemId) {
        case R.id.download:
			// When not bound, the DOWNLOAD intent starts AudioCacheService with AUTOPLAY false, so
			// the file is only saved.
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFileUri(), false, false);
			} else {
				// Create the service and start it by having it download the requested item
				final Intent downloadIntent = new Intent("com.garvalix.anak12345.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.garvalix.anak12345.extra.FROM_URI", getCurrentFileUri());
				downloadIntent.putExtra("com.garvalix.anak12345.extra.AUTOPLAY", false);

				startService(downloadIntent);
			}
			return (true);
        case R.id.cancel_download:
    		if (audioCacheService != null) {
    			// With no bound cache service, there is no download this screen can name, so the
    			// item does nothing.
    			audioCacheService.cancelDownload(getCurrentFileUri());
    		}
			return (true);
        case R.id.delete:
    		if (audioCacheService != null) {
    			// Mirrors Download: the service is called directly when bound, or started with a
    			// DELETE intent otherwise.
    			audioCacheService.deleteCachedFile(getCurrentFileUri());
    		} else {
    			// Create the service and start it by having it delete the requested item
    			final Intent deleteIntent = new Intent("com.garvalix.anak12345.AudioCache.action.DELETE", null,
    							getApplicationContext(), AudioCacheService.class);
    			deleteIntent.putExtra("com.garvalix.anak12345.extra.FROM_URI", getCurrentFileUri());
    			
    			startService(deleteIntent);
    		}
			return (true);
        case R.id.goto_current_track:
    		// Shows the playlist's current track on this screen without changing playback.
    		if (playlist != null) {
    			final int currentTrack = playlist.getCurrentIndex();
    			if (currentTrack != -1) {
		    		loadTrack(currentTrack);
    			} else {
    	    		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    			}
    		} else {
    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}
    		return (true);
        case R.id.preferences:
            // On return, onStart re-reads the play mode that this screen may have changed.
            Intent intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            return (true);
        case R.id.rewind:
    		// The service seeks whatever it is playing and position 0 is saved for the playlist's
    		// current item, which can differ from the displayed track. The displayed bar is reset
    		// only when the two are the same.
    		if (isPlaylistLoaded()) {
    			audioService.seekTo(0);
    			if ((audioCacheService != null) && (playlist != null)) {
    				// Remember where we are in case the app is killed and playlist has to be reloaded
    				AudioItem audioItem = playlist.getCurrentItem();
    				if (audioItem != null) {
    					audioCacheService.setIndex(audioItem.uri, 0);
    				}
    			}
    			if ((seekBar() != null) && isCurrentTrackActive()) {
    				seekBar.setProgress(0);
    				setCurrentTime("0:00");
    			}
    		}
			return (true);
        // Builds "title (artist, album, date) uri", leaving out missing parts; for example title T
        // with album B only gives "T (B) uri". A pubDate that DateParser cannot parse adds
        // nothing.
        case R.id.share:
            // Shares the episode title, its details and the file URL

            String shareText = "";
            String activityTitle = getTitle().toString();
            if (playlist != null) {
	            final AudioItem audioItem = playlist.getItem(trackIndex);
	            if (audioItem != null) {	            	
	            	// Format the message to share
	            	String itemText = audioItem.title;
	
	        		boolean hasArtist = (audioItem.artist != null) && (audioItem.artist.length() > 0);
	        		boolean hasAlbum = (audioItem.album != null) && (audioItem.album.length() > 0);
	        		boolean hasPubDate = (audioItem.pubDate != null) && (audioItem.pubDate.length() > 0);
	        	    if (hasArtist || hasAlbum || hasPubDate) {
	        	    	itemText += " (";
	        	    	if (hasArtist) {
	        	    		itemText += audioItem.artist;
	        	    		if (hasAlbum) {
	        	    			itemText += (", " + audioItem.album);
	        	    		}
	        	    		if (hasPubDate) {
	        	    			final Date pubDate = DateParser.parse(audioItem.pubDate);
	        	    			if (pubDate != null) {
	        	    				// FORMAT_SHOW_DATE with FORMAT_ABBREV_ALL gives a short date
	        	    				// in the device locale with no time of day.
	        	    				final int flags = android.text.format.DateUtils.FORMAT_SHOW_DATE |
	        	    									android.text.format.DateUtils.FORMAT_ABBREV_ALL;
	        	    				itemText += (", " + android.text.format.DateUtils.formatDateTime(
	        	    										this, pubDate.getTime(), flags));
	        	    			}
	        	    		}
	        	    	} else if (hasAlbum) {
	        	    		itemText += audioItem.album;
	        	    		if (hasPubDate) {
	        	    			final Date pubDate = DateParser.parse(audioItem.pubDate);
	        	    			if (pubDate != null) {
	        	    				final int flags = android.text.format.DateUtils.FORMAT_SHOW_DATE |
	        	    									android.text.format.DateUtils.FORMAT_ABBREV_ALL;
	        	    				itemText += (", " + android.text.format.DateUtils.formatDateTime(
	        	    										this, pubDate.getTime(), flags));
	        	    			}
	        	    		}
	        	    	} else if (hasPubDate) {
	        	    		final Date pubDate = DateParser.parse(audioItem.pubDate);
	        	    		if (pubDate != null) {
	        	    			final int flags = android.text.format.DateUtils.FORMAT_SHOW_DATE |
	        	    								android.text.format.DateUtils.FORMAT_ABBREV_ALL;
	        	    			itemText += android.text.format.DateUtils.formatDateTime(
	        	    								this, pubDate.getTime(), flags);
	        	    		}
	        	    	}
	        	        itemText += ")";
	        	    }
	        	    
	        	    itemText += " " + audioItem.uri;
	        	    shareText = itemText;
	            } 
            } else {
            	// With no playlist, the activity title is shared instead of an episode.
            	shareText = activityTitle;
            }
        	Intent share = new Intent(android.content.Intent.ACTION_SEND);
        	share.setType("text/plain");
        	// The composed text is placed in the listening_to string and offered to any app that
        	// accepts plain text.
        	share.putExtra(android.content.Intent.EXTRA_TEXT,
        			getString(R.string.listening_to, shareText));

            startActivity(share);
            return true;
        case R.id.stop:
    		if (isPlaylistLoaded()) {
    			// STOP is sent only when the service holds this playlist, so it cannot stop
    			// another screen's playback.
    			final Intent stopIntent = new Intent("com.garvalix.anak12345.audio.action.STOP", null, getApplicationContext(), AudioService.class);
    			startService(stopIntent);
    		}
			return (true);
        default:
            return super.onOptionsItemSelected(item);
        }
    }

	/**
	 * findItem guards against an item that super.onCreateContextMenu or an earlier call already
	 * added.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int id, int titleId) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, titleId);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu != null) {
			// Nothing except the header is added unless both the cache service and a playlist
			// exist.
			menu.setHeaderTitle(R.string.audio_context_menu_title);

			// Only add the options that are enabled
			if ((audioCacheService != null) && (playlist != null)) {
	    		AudioItem audioItem = playlist.getItem(trackIndex);
	    		boolean isRemote = ((audioItem != null) && audioItem.isRemote());
				// A remote file not yet in the cache gets the download, cancel and stream options;
				// every other case goes to the play-oriented branches below.
				boolean remoteNotCached = isRemote && !audioCacheService.isCached(getCurrentFileUri());
				if (remoteNotCached) {
		    		if (downloadEnabled && canDownload(getCurrentFileUri())) {
						addMenuItemIfMissing(menu, MENU_DOWNLOAD_AND_PLAY,
								R.string.audio_context_menu_download_and_play);
						addMenuItemIfMissing(menu, MENU_DOWNLOAD,
								R.string.audio_context_menu_download);
		    		}
		    		if (isDownloading(getCurrentFileUri())) {
						addMenuItemIfMissing(menu, MENU_CANCEL_DOWNLOAD,
											R.string.audio_context_menu_cancel_download);
		    		}
		    		// Stream is offered only when the file is not already streaming, downloading,
		    		// downloaded, playing or paused; for example, a cancelled or never-touched
		    		// file gets it.
		    		CacheItem.CacheState cacheState = ((audioCacheService == null) ? CacheItem.CacheState.NONE :
		    												audioCacheService.getStatus(getCurrentFileUri()));
		    		boolean isDownloaded = ((cacheState == CacheItem.CacheState.STREAMING) ||
		    								(cacheState == CacheItem.CacheState.DOWNLOADING) ||
		    								(cacheState == CacheItem.CacheState.DOWNLOADED) ||
		    								(cacheState == CacheItem.CacheState.PLAYING) ||
		    								(cacheState == CacheItem.CacheState.PAUSED));
		    		if (!isDownloaded) {
		    			addMenuItemIfMissing(menu, MENU_STREAM,
		    								R.string.audio_context_menu_stream);
		    		}
					// isCurrentTrackActive() is evaluated first, so audioService is known to be
					// non-null before isPlaying() is called.
					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItemIfMissing(menu, MENU_PAUSE,
								R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItemIfMissing(menu, MENU_STOP,
								R.string.audio_context_menu_stop);
					}
				} else if (audioService != null) {
					// Play appears whenever this track is not the one the service is currently
					// playing.
					if (!isCurrentTrackActive() || !audioService.isPlaying()) {
						addMenuItemIfMissing(menu, MENU_PLAY, R.string.audio_context_menu_play);
					}
					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItemIfMissing(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItemIfMissing(menu, MENU_STOP, R.string.audio_context_menu_stop);
					}
				} else {
					// In this branch audioService is null, so isCurrentTrackActive() is false and
					// Play is added before the null service would be reached.
					if (!isCurrentTrackActive() || !audioService.isPlaying()) {
						addMenuItemIfMissing(menu, MENU_PLAY, R.string.audio_context_menu_play);
					}
				}
				// Rewind is offered only when the bar shows a position past the start.
				if ((seekBar != null) && (seekBar.getProgress() > 0)) {
					addMenuItemIfMissing(menu, MENU_REWIND,
							R.string.audio_context_menu_rewind);
				}
				if (audioCacheService.isCached(getCurrentFileUri())) {
					addMenuItemIfMissing(menu, MENU_DELETE,
							R.string.audio_context_menu_delete);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean processed = true;
		switch (item.getItemId()) {
		case MENU_DOWNLOAD_AND_PLAY:
    		if (audioCacheService != null) {
    			// The third argument requests playback after the download, as the AUTOPLAY true
    			// extra does on the intent path.
    			audioCacheService.download(getCurrentFileUri(), false, true);
    		} else {
				// Create the service and start it by having it download the requested item
				final Intent downloadIntent = new Intent("com.garvalix.anak12345.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.garvalix.anak12345.extra.FROM_URI", getCurrentFileUri());
				downloadIntent.putExtra("com.garvalix.anak12345.extra.AUTOPLAY", true);

				startService(downloadIntent);
    		}
    		getActivityTitleForAnalytics();
			break;
		case MENU_DOWNLOAD:
    		if (audioCacheService != null) {
    			audioCacheService.download(getCurrentFileUri(), false, false);
    		} else {
				// Create the service and start it by having it download the requested item
				final Intent downloadIntent = new Intent("com.garvalix.anak12345.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.garvalix.anak12345.extra.FROM_URI", getCurrentFileUri());
				downloadIntent.putExtra("com.garvalix.anak12345.extra.AUTOPLAY", false);

				startService(downloadIntent);
    		}
			break;
		case MENU_CANCEL_DOWNLOAD:
    		if (audioCacheService != null) {
    			audioCacheService.cancelDownload(getCurrentFileUri());
    		}
			break;
		case MENU_PLAY:
			// Same as tapping Play: it uses the play mode from preferences.
			startPlayback(playMode);
    		getActivityTitleForAnalytics();
	    	break;
		case MENU_STREAM:
			// Temporarily use streaming instead of downloading
			startPlayback(PlayMode.STREAM);
    		getActivityTitleForAnalytics();
	    	break;
		case MENU_PAUSE:
			// Pausing is allowed only for the track the service is actually on.
			if (isCurrentTrackActive()) {
				pausePlayback();
			}
			break;
		case MENU_STOP:
    		if (isPlaylistLoaded()) {
    			final Intent stopIntent = new Intent("com.garvalix.anak12345.audio.action.STOP", null, getApplicationContext(), AudioService.class);
    			startService(stopIntent);
    		}
			break;
		case MENU_REWIND:
    		if (isPlaylistLoaded()) {
    			// Same steps as the options-menu Rewind: seek the service, save 0 for the
    			// playlist's current item, and reset the bar only if that item is the one shown.
    			audioService.seekTo(0);
    			if ((audioCacheService != null) && (playlist != null)) {
    				// Remember where we are in case the app is killed and playlist has to be reloaded
    				AudioItem audioItem = playlist.getCurrentItem();
    				if (audioItem != null) {
    					audioCacheService.setIndex(audioItem.uri, 0);
    				}
    			}
    			if ((seekBar() != null) && isCurrentTrackActive()) {
    				seekBar.setProgress(0);
    				setCurrentTime("0:00");
    			}
    		}
			break;
		case MENU_DELETE:
    		if (audioCacheService != null) {
    			// The DELETED broadcast from the cache service then updates the status text and
    			// the menu.
    			audioCacheService.deleteCachedFile(getCurrentFileUri());
    		} else {
    			// Create the service and start it by having it delete the requested item
    			final Intent deleteIntent = new Intent("com.garvalix.anak12345.AudioCache.action.DELETE", null,
    							getApplicationContext(), AudioCacheService.class);
    			deleteIntent.putExtra("com.garvalix.anak12345.extra.FROM_URI", getCurrentFileUri());
    			
    			startService(deleteIntent);
    		}
			break;
		default:
			// Ids this screen did not add are passed to the superclass and its result is returned.
			processed = super.onContextItemSelected(item);
    		break;
		}

		return (processed);
	}
	
	@Override
	public void onBackPressed() {
	    // Exit the Activity when the back key is pressed
	    // instead of just putting it to the background.
		finish();
	    super.onBackPressed();
	}

	@Override
	protected void onStop() {
		// The cache is saved first, while audioCacheService may still be bound. When unbound, a
		// SAVE_CACHE intent starts the service with the file name.
		super.onStop();

		// Save the cache
		if (audioCacheService != null) {
			audioCacheService.startSave("Podcast30642_cache.dat");
		} else {
			final Intent saveIntent = new Intent("com.garvalix.anak12345.AudioCache.action.SAVE_CACHE", null,
							getApplicationContext(), AudioCacheService.class);
			saveIntent.putExtra("com.garvalix.anak12345.extra.FILENAME", "Podcast30642_cache.dat");
			startService(saveIntent);
		}

		// Disconnect from the AudioService
		if (serviceBound || serviceBindPending) {
			// Disconnect from the service and indicate that we're no longer bound to it
			unbindService(audioConnection);
			// Both flags are reset so that the next onStart binds again.
			serviceBound = false;
			serviceBindPending = false;
			audioService = null;
		}
		
		// Disconnect from the Audio Cache service we're using to perform downloads
		if (cacheBound || cacheBindPending) {
			// Disconnect from the service and indicate that we're no longer bound to it
			unbindService(cacheConnection);
			// Same reset for the cache connection; helpers that see audioCacheService as null hide
			// downloads until the next bind.
			cacheBound = false;
			cacheBindPending = false;
			audioCacheService = null;
		}
		
		// Remove the broadcast receivers until the Activity is started again
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			// Each receiver field goes back to null, which is the signal onStart uses to register
			// a new one.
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

		// The views are dropped so the next start looks them up again, including through
		// updateSeekBar, which re-finds the bar on every call.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Restored in onCreate under the same key, so a recreated screen reopens the same episode.
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Lazy getter; callers then use the field directly only after checking that this returned
	 * non-null.
	 */
	private SeekBar seekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * True when the service holds a playlist equal to this one, whichever track it is on.
	 */
	private boolean isPlaylistLoaded() {
		boolean loaded = (audioService != null) && (playlist != null) && 
							playlist.matches(audioService.getPlaylist());
		return (loaded);
	}

	/**
	 * Stricter than isPlaylistLoaded: the service must also be on the displayed track.
	 */
	private boolean isCurrentTrackActive() {
		boolean active = (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) &&
							(audioService.currentTrackIndex == trackIndex);
		return (active);
	}

	/**
	 * False while unbound. Otherwise it is true for every state except QUEUED, DOWNLOADING,
	 * DOWNLOADED and PLAYING, so NONE, CANCELLED or ERROR allow a new download.
	 */
	private boolean canDownload(String uri) {
		boolean download = false;

		if (audioCacheService != null) {
			CacheItem.CacheState cacheState = audioCacheService.getStatus(uri);
			download = ((cacheState != CacheItem.CacheState.QUEUED) &&
						(cacheState != CacheItem.CacheState.DOWNLOADING) &&
						(cacheState != CacheItem.CacheState.DOWNLOADED) &&
						(cacheState != CacheItem.CacheState.PLAYING));
		}

		return (download);
	}

	/**
	 * QUEUED counts as downloading so a download that has not started yet can still be cancelled.
	 */
	private boolean isDownloading(String uri) {
		boolean downloading = false;

		if (audioCacheService != null) {
			CacheItem.CacheState cacheState = audioCacheService.getStatus(uri);
			downloading = ((cacheState == CacheItem.CacheState.QUEUED) ||
							(cacheState == CacheItem.CacheState.DOWNLOADING));
		}

		return (downloading);
	}

	/**
	 * The cache status is set to PAUSED before the PAUSE intent is sent, so the file's state is
	 * recorded even before the service broadcasts the change.
	 */
	private void pausePlayback() {
		// See if this is the current track
		if (isPlaylistLoaded() && isCurrentTrackActive()) {
			// Indicate that the file is paused
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentFileUri(), CacheItem.CacheState.PAUSED);
			}

			final Intent pauseIntent = new Intent("com.garvalix.anak12345.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(pauseIntent);
		}
	}

	/**
	 * Returns 0 when there is no bar, which makes playback start at the beginning.
	 */
	private int getSeekPosition() {
		return seekBar() != null ? seekBar.getProgress() : 0;
	}

	/**
	 * Nothing happens without a valid index. Local files and assets play at the bar's position. A
	 * remote item that is not a live stream plays from the cache if cached, streams if the play
	 * mode is STREAM, and otherwise starts a download that plays when complete. A live-stream item
	 * matches neither branch.
	 */
	private void startPlayback(PlayMode playMode) {
		// Pick up the currently selected track
		if ((playlist != null) && (playlist.isValidIndex(trackIndex))) {
			// Update the playlist so the player uses it the next time it's started
			if (audioService != null) {
				// The service is given this playlist on every play request so that TRACK_INDEX
				// refers to it.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setUseCache(true);
			}

	    	// Get the selected track
    		final AudioItem audioItem = playlist.getItem(trackIndex);
	    	if (audioItem != null) {
	    		// Start playback if file is local
	    		if (audioItem.isLocalFile() || audioItem.isAsset()) {
	    			// Start playback
            		final Intent playIntent = new Intent("com.garvalix.anak12345.audio.action.PLAY", null,
            				getApplicationContext(), AudioService.class);
            		playIntent.putExtra("com.garvalix.anak12345.extra.TRACK_INDEX", trackIndex);
            		playIntent.putExtra("com.garvalix.anak12345.extra.PLAYER_TYPE", 2);
            		// Playback starts where the bar shows, which may be a position restored from
            		// the cache or set by dragging; the same value is saved for the file.
            		final int position = getSeekPosition();
            		playIntent.putExtra("com.garvalix.anak12345.extra.SEEK_TO", position);
            		if (audioCacheService != null) {
	            		// Temporarily change the index
	        			audioCacheService.setIndex(audioItem.uri, position);
            		}
	        		// Indicate that the mediaplayer state has changed to playing
	        		showCacheState(CacheItem.CacheState.PLAYING);

					startPlaybackService(playIntent);
	    		} else if (!audioItem.isLiveStream() && audioItem.isRemote()) {		    			
	        		if (audioCacheService != null) {
	        			// See if it's already been downloaded
						boolean cached = audioCacheService.isCached(audioItem.uri);
						if (cached) {
			    			// Start playback
	            			final Intent playIntent = new Intent("com.garvalix.anak12345.audio.action.PLAY", null,
	            								getApplicationContext(), AudioService.class);
	            			playIntent.putExtra("com.garvalix.anak12345.extra.TRACK_INDEX", trackIndex);
	            			playIntent.putExtra("com.garvalix.anak12345.extra.PLAYER_TYPE", 2);
	            			final int position = getSeekPosition();
	            			playIntent.putExtra("com.garvalix.anak12345.extra.SEEK_TO", position);
	            			audioCacheService.setIndex(audioItem.uri, position);
	            			
	            			// The status shown follows what the service already does with this
	            			// file: STREAMING if it is streaming it, PLAYING otherwise.
	            			boolean currentFile = (audioService != null) && isCurrentFile(audioService.getCurrentItem().uri);
	            			if (currentFile && audioService.isStreaming()) {
	                    		// Indicate that the mediaplayer is streaming
	                    		showCacheState(CacheItem.CacheState.STREAMING);
	            			} else {
	            				// Indicate that the mediaplayer state has changed to playing
	            				showCacheState(CacheItem.CacheState.PLAYING);
	            			}

							startPlaybackService(playIntent);
						} else {
			    			// See if the user wants to stream or download the file
				    		if (playMode == PlayMode.STREAM) {
				    			// Start playback
			    				final Intent playIntent = new Intent("com.garvalix.anak12345.audio.action.PLAY", null,
			    								getApplicationContext(), AudioService.class);
			            		playIntent.putExtra("com.garvalix.anak12345.extra.TRACK_INDEX", trackIndex);
			            		playIntent.putExtra("com.garvalix.anak12345.extra.PLAYER_TYPE", 2);
			            		final int position = getSeekPosition();
			            		playIntent.putExtra("com.garvalix.anak12345.extra.SEEK_TO", position);
			            		audioCacheService.setIndex(audioItem.uri, position);
			            		
			            		boolean currentFile = (audioService != null) && isCurrentFile(audioService.getCurrentItem().uri);
			            		// The reverse check: if the service is already playing a local
			            		// copy of this file, the status is PLAYING rather than STREAMING.
			            		if (currentFile && audioService.isPlayingLocalFile()) {
			                		// Indicate that the mediaplayer state has changed to playing
			                		showCacheState(CacheItem.CacheState.PLAYING);
			            		} else {
			            			// Indicate that the mediaplayer state has changed to streaming
			            			showCacheState(CacheItem.CacheState.STREAMING);
			            		}

								startPlaybackService(playIntent);
				    		} else if (canDownload(audioItem.uri)) {
				    			// Download the file for playback
					    		// Don't download the file if the URI is invalid
					    		String fileUri = audioItem.uri;
					    		// An empty URI starts no download and shows no message.
					    		if ((fileUri != null) && (fileUri.length() > 0)) {
					    			// Request download of the file
									if (StorageUtils.isExternalStorageWritable()) {
										// The bar position is saved before the download starts so
										// the displayed progress survives until playback begins.
										audioCacheService.setIndex(audioItem.uri, getSeekPosition());
										boolean success = audioCacheService.download(fileUri, false, true);
										if (!success) {
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									} else {
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
					    		}
				    		}
						}
	        		} else {
						// A remote item cannot be played without the cache service, because that
						// service decides between the cached copy, streaming and download.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
	        		}
	    		}
	    	}
		}
	}

	/**
	 * Returns an empty string when there is no playlist or no item at trackIndex; the
	 * isCurrentFile and receiver checks rely on rejecting that empty value.
	 */
	private String getCurrentFileUri() {
		if (playlist == null) {
			return "";
		}
		final AudioItem audioItem = playlist.getItem(trackIndex);
		return ((audioItem != null) ? audioItem.uri : "");
	}

	/**
	 * Requires a non-empty name, so an empty name never matches even when nothing is loaded.
	 */
	private boolean isCurrentFile(String fileName) {
		boolean currentFile = ((fileName != null) && (fileName.length() > 0) &&
								fileName.equals(getCurrentFileUri()));
		return (currentFile);
	}

	/**
	 * STOPPED and READY clear the line; any other state shows its display text.
	 */
	private void showCacheState(CacheItem.CacheState cacheState) {
   		if (statusText == null) {
   			statusText = (TextView) findViewById(R.id.status_text);
   		}
		if (statusText != null) {
			if ((cacheState == CacheItem.CacheState.STOPPED) || (cacheState == CacheItem.CacheState.READY)) {
				statusText.setText("");
			} else {
				statusText.setText(cacheState.getDisplayText(this));
			}
		}
	}

	private void showStatusText(final String msg) {
   		if (statusText == null) {
   			statusText = (TextView) findViewById(R.id.status_text);
   		}
		if (statusText != null) {
			statusText.setText(msg);
		}
	}

	/**
	 * The bar hides itself once progress reaches max; for example 100 of 100 is GONE while 40 of
	 * 100 is VISIBLE.
	 */
	private void showDownloadProgress(int progress, int max) {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setMax(max);
			downloadProgress.setProgress(progress);
			downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Does nothing when the playlist has no item at that index, so an invalid request keeps the
	 * previous episode and trackIndex. Otherwise it fills the screen, restores status and
	 * progress, refreshes the menus, and syncs play controls with the service when the service is
	 * on this track.
	 */
	private void loadTrack(int requestedTrack) {
		if (playlist != null) {
			final AudioItem audioItem = playlist.getItem(requestedTrack);
			if (audioItem != null) {
				// Cache current track index into instance state so we reload the
				// same track if we are stopped
				trackIndex = requestedTrack;

				String episodeTitle = audioItem.title;
				String descriptionText = audioItem.description;

				String dateText = "";
				if ((audioItem.pubDate != null) && (audioItem.pubDate.length() > 0)) {
					final Date pubDate = DateParser.parse(audioItem.pubDate);
					Date now = new Date();
					if (pubDate != null) {
						// The relative date ("x minutes ago", "x days ago") is measured against
						// the current time at minute resolution with abbreviations; an unparseable
						// pubDate is shown as its raw text.
						dateText = android.text.format.DateUtils.getRelativeTimeSpanString(
								pubDate.getTime(), now.getTime(),
								android.text.format.DateUtils.MINUTE_IN_MILLIS,
								android.text.format.DateUtils.FORMAT_ABBREV_MONTH |
												android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE).toString();
					} else {
						dateText = audioItem.pubDate;
					}
				}

				String artistText = "";
				
				// Update the UI components with the values
				TextView tv = (TextView) findViewById(R.id.title_text);
				if (tv != null) {
					tv.setText(episodeTitle);
				}
				tv = (TextView) findViewById(R.id.track_text);
				if ((trackIndex != -1) && (playlist != null)) {
					// The position is shown counting from one: trackIndex 0 in a 12-item playlist
					// is filled in as 1 and 12.
					final String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (tv != null) {
						tv.setText(trackText);
						tv.setVisibility(View.VISIBLE);
					}
				} else if (tv != null) {
		        	tv.setVisibility(View.GONE);
				}
				tv = (TextView) findViewById(R.id.date_text);
				if ((dateText != null) && (dateText.length() > 0)) {
					if (tv != null) {
						tv.setText(dateText);
						tv.setVisibility(View.VISIBLE);
					}
				} else if (tv != null) {
		        	tv.setVisibility(View.GONE);
				}
				tv = (TextView) findViewById(R.id.description_text);
				if (tv != null) {
					if (descriptionText != null) {
						tv.setText(descriptionText);
					} else {
						// A null description shows the no_description string rather than an empty
						// area.
						tv.setText(getString(R.string.no_description));
					}
				}
				TextView aHeadingView = (TextView) findViewById(R.id.artist_heading);
				View aLineView = findViewById(R.id.artist_line);
				TextView aTextView = (TextView) findViewById(R.id.artist_text);
				if (artistText.length() > 0) {
					if (aHeadingView != null) {
						aHeadingView.setVisibility(View.VISIBLE);
					}
					if (aLineView != null) {
						aLineView.setVisibility(View.VISIBLE);
					}
					if (aTextView != null) {
						aTextView.setText(artistText);
						aTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (aHeadingView != null) {
						aHeadingView.setVisibility(View.GONE);
					}
					if (aLineView != null) {
						aLineView.setVisibility(View.GONE);
					}
					if (aTextView != null) {
						aTextView.setVisibility(View.GONE);
					}
				}

				// The status comes from the cache service and the saved position is restored. Both
				// do nothing while the cache service is unbound; onServiceConnected repeats them
				// later.
				updateCacheState(audioItem.uri);
				restoreProgress(audioItem.uri);
				
				// The duration is in seconds; multiplying by 1000 sets the bar's maximum in the
				// service's position units, for example 300 seconds gives a maximum of 300000. A
				// duration of 0 leaves the previous maximum in place.
				if (audioItem.duration > 0) {
					setTotalTime(FormatUtils.formatDuration(audioItem.duration));
					if (seekBar() != null) {
						seekBar.setMax(audioItem.duration * 1000);
					}
				}
				updateGotoMenuItem();
				updateDownloadMenuItems();

				// Without a bound service, the play state is filled in later by onServiceConnected
				// and the broadcasts. A service on another track leaves this one idle.
				if (isCurrentTrackActive()) {
					setPlayPauseVisible(audioService.isPlaying());
					
					// This mirrors the receiver's STATE_CHANGED handling, so a track loaded during
					// playback looks the same as one that received the broadcast.
					AudioService.PlaybackState playbackState = audioService.getPlaybackState();
					if (playbackState == AudioService.PlaybackState.Playing) {
						updateSeekBar();
                    	stopBlinking();
        				showCacheState(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
					} else if (playbackState == AudioService.PlaybackState.Paused) {
                    	startBlinking();
        				showCacheState(CacheItem.CacheState.PAUSED);
                	} else if (playbackState == AudioService.PlaybackState.Stopped) {
                		resetProgress();
                    	stopBlinking();
        				showCacheState(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
                	} else if (playbackState == AudioService.PlaybackState.Preparing) {
                		stopBlinking();
    					if (playlist != null) {
    		        		AudioItem preparingItem = playlist.getItem(trackIndex);
    		        		if (preparingItem != null) {
    		        			if (preparingItem.isRemote()) {
    		            			final boolean cached =
    		            					(audioCacheService != null) ? audioCacheService.isCached(preparingItem.uri) : false;
    		            			if (!cached) {
    		            				showStatusText(getString(R.string.buffering));
    		            			}
    		        			}
    		        		}
    					}
                	}
				} else if (audioService != null) {
					// The service is bound but on another track, so this screen shows Play with a
					// solid time label.
					setPlayPauseVisible(false);
					stopBlinking();
				}

		        getActivityTitleForAnalytics();
		        StringBuilder subtitle = new StringBuilder();
                subtitle.append("Podcast (").append(ActivityRegistry.getActivityTitle(this, analyticsId)).append(")");
			}
		}
	}

	/**
	 * The options menu is rebuilt only when the visibility actually changes, which avoids repeated
	 * rebuilds while state broadcasts arrive.
	 */
	private void updateGotoMenuItem() {
		if (goToCurrentMenuItem != null) {
			// Change the button if the selected track is different than the playlist's current index
            final boolean currentVisible = goToCurrentMenuItem.isVisible();
			final boolean showCurrent = (audioService != null) && (trackIndex != -1) && isPlaylistLoaded() && 
										((playlist == null) || (playlist.getCurrentIndex() != trackIndex));
            if (currentVisible != showCurrent) {
            	goToCurrentMenuItem.setVisible(showCurrent);
            	supportInvalidateOptionsMenu();
            }
		}
	}

	/**
	 * Same visibility rules as onPrepareOptionsMenu, applied directly to the items so the menu is
	 * rebuilt only when at least one of them changed.
	 */
	private void updateDownloadMenuItems() {
		// See if there are menu items to change
		boolean bChanged = false;

		// Turn on or off the "Download" button if needed
		if (audioCacheService != null && playlist != null) {
			final String fileName = getCurrentFileUri();
			final AudioItem audioItem = playlist.getItem(trackIndex);

			// Only remote files should have downloads enabled
			boolean isRemote = ((audioItem != null) && audioItem.isRemote());
			final boolean cached = isRemote && audioCacheService.isCached(fileName);

			if (downloadMenuItem != null) {
				final boolean downloadVisible = downloadMenuItem.isVisible();
				final boolean showDownload = isRemote && !cached && canDownload(fileName);
				if (downloadVisible != showDownload) {
					downloadMenuItem.setVisible(showDownload);
					bChanged = true;
				}
			}
			if (cancelDownloadMenuItem != null) {
				// Make sure cancel is showing if downloading, but not if not
				final boolean cancelVisible = cancelDownloadMenuItem.isVisible();
				// Here Cancel shows only while the cache reports DOWNLOADING.
				final boolean showCancel = isRemote && !cached && ((audioCacheService != null)
						&& (audioCacheService.getStatus(fileName) == CacheItem.CacheState.DOWNLOADING));
				if (cancelVisible != showCancel) {
					cancelDownloadMenuItem.setVisible(showCancel);
					bChanged = true;
				}
			}
			if (deleteMenuItem != null) {
				final boolean deleteVisible = deleteMenuItem.isVisible();
				final boolean showDelete = cached;
				if (deleteVisible != showDelete) {
					deleteMenuItem.setVisible(showDelete);
					bChanged = true;
				}
			}
		} else {
			// Hide all download options when the cache or playlist is unavailable
			if (downloadMenuItem != null) {
				if (downloadMenuItem.isVisible()) {
					downloadMenuItem.setVisible(false);
					bChanged = true;
				}
			}
			if (cancelDownloadMenuItem != null) {
				if (cancelDownloadMenuItem.isVisible()) {
					cancelDownloadMenuItem.setVisible(false);
					bChanged = true;
				}
			}
			if (deleteMenuItem != null) {
				if (deleteMenuItem.isVisible()) {
					deleteMenuItem.setVisible(false);
					bChanged = true;
				}
			}
		}
		if (bChanged) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * The cache service's state wins unless it is NONE or the service is unbound. For example,
	 * STREAMING is shown as is, while NONE with a default of PLAYING shows PLAYING.
	 */
	private CacheItem.CacheState resolveCacheState(final String fileName, CacheItem.CacheState defaultCacheState) {
		final CacheItem.CacheState serviceCacheState = (audioCacheService != null) ?
									audioCacheService.getStatus(fileName) :
									CacheItem.CacheState.NONE;
		return ((serviceCacheState != CacheItem.CacheState.NONE) ? serviceCacheState : defaultCacheState);
	}

	/**
	 * Leaves the status line untouched when the cache service is unbound.
	 */
	private void updateCacheState(final String fileName) {
		if (audioCacheService != null) {
			final CacheItem.CacheState cacheState = audioCacheService.getStatus(fileName);
			showCacheState(cacheState);
		}
	}

	/**
	 * Only a positive saved position is shown; 0 leaves the bar where it was.
	 */
	private void restoreProgress(final String fileName) {
		// Restore the track progress
		if (audioCacheService != null) {
			final int position = audioCacheService.getIndex(fileName);
			if ((position > 0) && (seekBar() != null)) {
				seekBar.setProgress(position);
				setCurrentTime(FormatUtils.formatTime(position));
			}
		}
	}

	/**
	 * Resets only the display; the saved cache position and the service are not touched.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	/**
	 * The bar is looked up again on every call. If the service is prepared on this track, the live
	 * duration and position are used and the one-second updater starts while playing. Otherwise
	 * the saved position is shown. The drag listener and the play/pause buttons are also set here.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if ((seekBar != null) && (audioService != null)) {
			// See if this audioService is playing the current file
			final boolean servicePlaying = (playlist != null) && playlist.matches(audioService.getPlaylist()) &&
											(audioService.currentTrackIndex == trackIndex);
			if (audioService.isPrepared() && servicePlaying) {
				seekBar.setMax(audioService.getDuration());
				final int position = audioService.getCurrentPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(FormatUtils.formatTime(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				final int duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTime(FormatUtils.formatTime(duration));
				} else {
					setTotalTime("0:00");
				}

				if (audioService.isPlaying()) {
					// Starts the chain; progressUpdater reposts itself each second while the
					// service is playing.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem audioItem = (playlist != null) ? playlist.getItem(trackIndex) : null;
				if ((audioCacheService != null) && (audioItem != null)) {
					// Get the last saved file position
					final int position = audioCacheService.getIndex(audioItem.uri);
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(FormatUtils.formatTime(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			
			// Seek the mediaplayer and update the time when the user moves the seekbar
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onStartTrackingTouch(SeekBar seekBar) {
					// Do nothing
				}
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Do nothing
				}
				// Only drags by the user count. The service seeks only if it is on this track, but
				// the new position is always shown and saved for the file, so a later Play starts
				// there.
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && (audioService != null)) {
						final boolean servicePlaying = (playlist != null) && playlist.matches(audioService.getPlaylist()) &&
							(audioService.currentTrackIndex == trackIndex);
						if (servicePlaying) {
							audioService.seekTo(progress);
						}
						setCurrentTime(FormatUtils.formatTime(progress));
						if (audioCacheService != null) {
							audioCacheService.setIndex(getCurrentFileUri(), progress);
						}
					}
				}
			});

			// Set the Button to show based on playback state of the new track
			setPlayPauseVisible(audioService.isPlaying() && servicePlaying);

		}
	}

	/**
	 * true shows Pause and makes a tap on the container pause; false shows Play and makes a tap
	 * play.
	 */
	private void setPlayPauseVisible(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

    /**
     * Looked up lazily; nothing is shown if the layout has no total-time label.
     */
    private void setTotalTime(final String time) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(time);
		}
    }

    /**
     * The same label is toggled by the blinker, which is why stopBlinking makes it visible again.
     */
    private void setCurrentTime(final String time) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
    }

    /**
     * A single Runnable instance is reposted each time. The chain ends on the first run in which
     * the service is not playing, or after onStop has cleared the seek bar or the service.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
        	// Advances the seek bar and the current time while the
        	// mediaplayer is playing or paused on this track.
        	if ((seekBar != null) && (audioService != null)) {
        		if (audioService.isPlaying() || audioService.isPaused()) {
        			final boolean servicePlaying = (playlist != null) && playlist.matches(audioService.getPlaylist()) &&
                        						(audioService.currentTrackIndex == trackIndex);
	        		if (servicePlaying) {
	    				int position = audioService.getCurrentPosition();
	    				if (position > 0) {
	    					seekBar.setProgress(position);
	    					setCurrentTime(FormatUtils.formatTime(position));
	    				} else {
	    					seekBar.setProgress(0);
	    					setCurrentTime("0:00");
	    				}
	        		}
	        		// Update the SeekBar every second as long as the mediaplayer is playing
	        		if (audioService.isPlaying()) {
	        			seekBar.postDelayed(progressUpdater, 1000);
	        		}
        		}
        	}
        }
    };

    /**
     * The intent is started first so playback begins even while unbound. The same intent is then
     * used to bind, and onServiceConnected calls updateSeekBar. When already bound, updateSeekBar
     * is called straight away.
     */
    private void startPlaybackService(final Intent svcIntent) {
		// Get it playing
		startService(svcIntent);
		if (!serviceBound) {
			serviceBindPending = true;
			// Bind to the started service so we can check the state
			bindService(svcIntent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			// Start the seekBar and playback indicators
			updateSeekBar();
		}
    }

    /**
     * Begins the on/off cycle of the current-time label while playback is paused.
     */
    private void startBlinking() {
    	if (blinker != null) {
    		// Start the BlinkTimer to make the current time show and hide
    		blinker.start();
    	}
    }

    /**
     * Needs the time label to have been looked up; until then there is nothing to make visible.
     */
    private void stopBlinking() {
    	if ((blinker != null) && (currentTimeText != null)) {
    		blinker.stop();
	    	currentTimeText.setVisibility(View.VISIBLE);
    	}
    }

	/**
	 * Each receiver field is non-null exactly while that receiver is registered between onStart
	 * and onStop.
	 */
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Set in onServiceConnected and cleared on disconnect or in onStop; every helper checks it for
	 * null before use.
	 */
	private AudioCacheService audioCacheService;
	private AudioService audioService;
	/**
	 * bound means connected; pending means bindService was called and the connection has not
	 * arrived yet. Either one makes onStop unbind.
	 */
	private boolean serviceBound;
	private boolean serviceBindPending;
	/**
	 * The same bound and pending pair, kept separately for the cache service connection.
	 */
	private boolean cacheBound;
	private boolean cacheBindPending;
}
