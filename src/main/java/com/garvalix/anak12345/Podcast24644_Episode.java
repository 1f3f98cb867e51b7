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

import java.util.Date;

/**
 * Detail screen for one episode of a podcast playlist. Between onStart and onStop it binds
 * AudioService and AudioCacheService and registers three broadcast receivers. The bindings arrive
 * asynchronously and are dropped in onStop, so service calls check for null. The shown episode is
 * trackIndex in playlist, -1 when none.
 */
public class Podcast24644_Episode extends AndromoActivity {
    int analyticsId = -1;

    // The key for storing the track index as an extra in the bundle
    private static final String KEY_TRACK_INDEX = "Track";

    // The player type used by this activity
    private static final int PODCAST_PLAYER_TYPE = 2;

    // The context menu item ids
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    /**
     * These ids, with 11 above, are matched in onContextItemSelected before falling back to super,
     * so they must differ from each other and from other menu ids of this activity.
     */
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE = 19;

    // The action bar menu items
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    // The flag to enable or disable sharing
    private boolean shareEnabled = true;

    // The flag to enable or disable downloading
    private static boolean canDownload = true;

    // The audio service
    private AudioService audioService;

    // The current playlist
    private Playlist playlist;

    // The index of the current track (-1 if none)
    private int trackIndex = -1;

    // Flag to track if we've been bound to the audio service
    private boolean audioBound;

    // Flag to track if audio service bind is in progress
    private boolean audioBindPending;

    // The audio service broadcast receiver
    private AudioServiceReceiver audioReceiver;

    // The download broadcast receiver
    private FileDownloaderReceiver downloadReceiver;

    // The file cache service
    private AudioCacheService cacheService;

    // Flag to track if the file cache is bound
    private boolean cacheBound;

    // Flag to track if the file cache bind is in progress
    private boolean cacheBindPending;

    // The file cache broadcast receiver
    private AudioCacheServiceReceiver cacheReceiver;

    // The current and total time text views
    private TextView timeCurrentText;
    private TextView timeTotalText;

    // The seekbar
    private SeekBar seekBar;

    // The buttons layout
    private View buttonsLayout;

    // The play and pause buttons
    private ImageButton playButton, pauseButton;

    // The download progress bar
    private ProgressBar downloadProgress;

    // The status text view
    private TextView statusText;

    // The on-screen blinker
    private BlinkTimer blinker;
    private boolean blinkOn;

    // The play mode (to determine how to do play)
    private PlayMode playMode = PlayMode.STREAM;

    private int headerColor;
    /**
     * ARGB white with alpha 0xdf (223 of 255); used only until a theme or swatch color replaces
     * it.
     */
    private int toolbarTint = 0xdfffffff;

    /**
     * Single instances, so updateControlButtons can swap the layout's click listener between them.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Static, so one checker is shared by every instance.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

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
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast24644_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each tick flips the current-time text between visible and invisible to mark the paused
        // state. timeCurrentText stays null until setCurrentTime first looks it up, so earlier
        // ticks do nothing.
        blinker = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (timeCurrentText != null) {
                    if (blinkOn) {
                        timeCurrentText.setVisibility(View.VISIBLE);
                    } else {
                        timeCurrentText.setVisibility(View.INVISIBLE);
                    }
                    blinkOn = !blinkOn;
                }
            }
        });

        setToolbarTitle(R.string.Podcast24644_activity_title);

        // Setup play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // The play button, pause button and their layout all open the same context menu, built
            // in onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        // Setup pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        // Register the buttons layout for the context menu
        if (buttonsLayout == null) {
            buttonsLayout = findViewById(R.id.buttons);
        }
        if (buttonsLayout != null) {
            registerForContextMenu(buttonsLayout);
        }

        if (analyticsId == -1) {
            analyticsId = ActivityRegistry.getActivityIndex(this, "com.garvalix.anak12345.Podcast24644");
        }

        // If we have previous state (after screen rotation, etc)
        if (savedInstanceState != null) {
            // Restore the track index
            trackIndex = savedInstanceState.getInt(KEY_TRACK_INDEX);
            // Bundle.getInt returns 0 for a missing key, but onSaveInstanceState always stores
            // this key, -1 included. The track is loaded here only if a playlist is already
            // present; otherwise onStart loads it.
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        // If we have a playlist but no track
        if (playlist != null && trackIndex == -1) {
            // Get the track index from the intent
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast24644_PlaylistManager.getCurrentPlaylist();
                loadTrack(index);
            }
        }

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Hardware volume keys adjust media volume while this screen is in front, even before
        // anything plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        applyThemeColor(-1);
    }

    /**
     * -1 means the tint is taken from the toolbar theme's title color; any other value is used as
     * is. Opaque white (0xffffffff) equals -1 as an int and is treated the same way.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            // A theme id of 0 means the attribute did not resolve, so the previous tint stays.
            if (themeId != 0) {
                toolbarTint = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
            }
        } else {
            toolbarTint = color;
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN paints the tint into the icon's opaque pixels, so the icon keeps its shape
            // and only changes color.
            imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int rgb, int titleColor) {
        // -1 means no swatch: the backgrounds stay, but the title color is still applied, and a
        // title color of -1 falls back to the theme.
        if (rgb != -1) {
            headerColor = rgb;

            LinearLayout containerLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (containerLayout != null) {
                containerLayout.setBackgroundColor(headerColor);
            }

            containerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (containerLayout != null) {
                containerLayout.setBackgroundColor(headerColor);
            }
        }

        applyThemeColor(titleColor);
    }

    @Override
    protected void onStart() {
        // Call the super method
        super.onStart();

        // If no playlist
        if (playlist == null) {
            // Get the playlist from the playlist manager
            playlist = Podcast24644_PlaylistManager.getCurrentPlaylist();

            playlist = Podcast24644_PlaylistManager.getCurrentPlaylist();
        }

        // Reloading on every start refreshes metadata and status. The intent's TRACK_INDEX is used
        // only when no track is shown yet, and a missing extra (-1) is ignored.
        if (playlist != null && trackIndex != -1) {
            loadTrack(trackIndex);
        } else if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                if (index != -1) {
                    loadTrack(index);
                }
            }
        }

        // Read on every start so a change made in PodcastPreferences, which opens from the menu,
        // applies on return.
        playMode = PodcastPreferences.getPlayMode(this);

        // If the Audio Service is not already bound
        if (!audioBound && !audioBindPending) {
            // Bind to the audio service
            audioBindPending = true;
            // The pending flag keeps a second bindService from being issued while this one is
            // outstanding; both flags are cleared only in onStop.
            Intent bindIntent = new Intent("com.garvalix.anak12345.audio.action.START", null, getApplicationContext(),
                    AudioService.class);
            // The same player type is sent with every PLAY intent.
            bindIntent.putExtra("com.garvalix.anak12345.extra.PLAYER_TYPE", PODCAST_PLAYER_TYPE);
            // BIND_AUTO_CREATE creates the service if needed. The connection arrives later in
            // audioConnection, so every method here checks audioService for null.
            bindService(bindIntent, audioConnection, BIND_AUTO_CREATE);
        }

        // If the Audio Cache is not already bound
        if (!cacheBound && !cacheBindPending) {
            // Bind to the audio cache service
            cacheBindPending = true;
            Intent bindIntent = new Intent("com.garvalix.anak12345.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            bindService(bindIntent, cacheConnection, BIND_AUTO_CREATE);
        }

        // If the audio receiver is not already created
        if (audioReceiver == null) {
            // Define the intent filter of received broadcasts
            IntentFilter intentFilter = new IntentFilter("com.garvalix.anak12345.broadcast.STATE_CHANGED");
            // Receivers live from onStart to onStop, so the screen only reacts to broadcasts while
            // it is visible; the null checks keep a receiver from being registered twice.
            intentFilter.addAction("com.garvalix.anak12345.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.garvalix.anak12345.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.garvalix.anak12345.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.garvalix.anak12345.broadcast.ERROR");
            // A filter must contain every category an intent carries, so adding CATEGORY_DEFAULT
            // lets broadcasts that carry that category match.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the audio broadcast receiver and register the receiver
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                AudioCacheService.registerAppReceiver(this, audioReceiver, intentFilter);
            }
        }

        // If the download receiver is not already created
        if (downloadReceiver == null) {
            // Define the intent filter of received broadcasts
            IntentFilter intentFilter = new IntentFilter("com.garvalix.anak12345.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.garvalix.anak12345.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.garvalix.anak12345.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.garvalix.anak12345.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the download broadcast receiver and register the receiver
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                AudioCacheService.registerAppReceiver(this, downloadReceiver, intentFilter);
            }
        }

        // If the cache receiver is not already created
        if (cacheReceiver == null) {
            // Define the intent filter of received broadcasts
            IntentFilter intentFilter = new IntentFilter("com.garvalix.anak12345.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.garvalix.anak12345.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.garvalix.anak12345.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.garvalix.anak12345.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.garvalix.anak12345.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.garvalix.anak12345.AudioCache.broadcast.ERROR");
            intentFilter.addAction("com.garvalix.anak12345.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.garvalix.anak12345.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the cache broadcast receiver and register the receiver
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                AudioCacheService.registerAppReceiver(this, cacheReceiver, intentFilter);
            }
        }

        // Sync the seekbar position
        syncProgress();
    }


    @Override
    protected void onResume() {
        // Call the super method
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // On a reused instance, the intent is saved so onStart reads its TRACK_INDEX. The playlist
        // is replaced only when the manager has one, and an index of -1 keeps the shown track.
        if (intent != null) {
            // Save the intent
            setIntent(intent);

            // Get the playlist from the playlist manager
            Playlist playlist = Podcast24644_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                this.playlist = playlist;
            }

            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                loadTrack(index);
            }
        }
    }

    @Override
    protected void onPause() {
        // Call the super method
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Call the super method
        super.onStop();

        // If we have a cache service
        if (cacheService != null) {
            // Save the cache to file
            cacheService.startSave("Podcast24644_cache.dat");
        } else {

            // Save the cache to file
            Intent saveIntent = new Intent("com.garvalix.anak12345.AudioCache.action.SAVE_CACHE", null,
                    getApplicationContext(), AudioCacheService.class);
            // Without a bound cache service, the save goes as a SAVE_CACHE start command, so the
            // cache is written even if the connection never completed. The save has to come before
            // the unbind below, which nulls cacheService.
            saveIntent.putExtra("com.garvalix.anak12345.extra.FILENAME", "Podcast24644_cache.dat");
            startService(saveIntent);
        }

        // Clean up
        if (audioBound || audioBindPending) {
            // Both flags and the reference are reset together, so the next onStart binds again.
            unbindService(audioConnection);
            audioBound = false;
            audioBindPending = false;
            audioService = null;
        }

        // Clean up
        if (cacheBound || cacheBindPending) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindPending = false;
            cacheService = null;
        }

        // Unregister the audio receiver
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Unregister the download receiver
        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }

        // Unregister the cache receiver
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cleared so the next use looks the views up again; with seekBar and audioService both
        // null, a progress tick still queued after stopping does nothing.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Finish the activity
        finish();
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Call the super method
        super.onSaveInstanceState(savedInstanceState);

        // Save the current track index
        savedInstanceState.putInt(KEY_TRACK_INDEX, trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Call the super method
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the options menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Cached so updateGotoTrackItem and updateDownloadItems can change visibility outside
        // onPrepareOptionsMenu. They stay null until the menu is created, and every user checks
        // for that.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // When sharing is off, the item is removed, so R.id.share does not appear in the menu at
        // all.
        if (shareEnabled) {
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update go to track menu item
        if (gotoTrackItem != null) {
            // Go to track shows only when the service holds this playlist and its current index is
            // a track other than the one shown.
            if (playlist != null && audioService != null) {
                boolean visible = playlist.matches(audioService.getPlaylist());
                int current = playlist.getCurrentIndex();
                if (visible && current != -1 && current != trackIndex) {
                    gotoTrackItem.setVisible(true);
                } else {
                    gotoTrackItem.setVisible(false);
                }
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        // The base condition for the download and cancel items is that the shown item is remote and
        // not yet in the cache; delete needs it remote and cached.
        if (canDownload && cacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem currentAudioItem = playlist.getItem(trackIndex);
            boolean visible = (currentAudioItem != null && currentAudioItem.isRemote() && !cacheService
                    .isCached(uri));
            if (downloadItem != null) {
                downloadItem.setVisible(visible && isDownloadable(uri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(visible && isDownloading(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(currentAudioItem != null && currentAudioItem.isRemote()
                        && cacheService.isCached(uri));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Switch on the menu item
        switch (item.getItemId()) {
            case R.id.cancel_download:
                // Cancel acts only through a bound cache service; without one the selection does
                // nothing.
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                break;
            case R.id.delete:
                if (cacheService != null) {
                    // Without a bound cache service, delete and download go as start commands
                    // carrying FROM_URI, so they still reach AudioCacheService.
                    cacheService.deleteCachedFile(getCurrentUri());
                } else {
                    // The intent to delete file from cache
                    Intent deleteIntent = new Intent("com.garvalix.anak12345.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.garvalix.anak12345.extra.FROM_URI", getCurrentUri());
                    startService(deleteIntent);
                }
                break;
            case R.id.download:
                if (cacheService != null) {
                    // The third argument is the autoplay flag, matching AUTOPLAY false in the
                    // fallback intent below.
                    cacheService.download(getCurrentUri(), false, false);
                } else {
                    // The intent to run the download task manually
                    Intent downloadIntent = new Intent("com.garvalix.anak12345.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.garvalix.anak12345.extra.FROM_URI", getCurrentUri());
                    downloadIntent.putExtra("com.garvalix.anak12345.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                break;
            case R.id.goto_current_track:
                if (playlist != null) {
                    int current = playlist.getCurrentIndex();
                    if (current != -1) {
                        // Only changes which track is shown; playback is not touched.
                        loadTrack(current);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                break;
            case R.id.rewind:
                // Rewinds the service and stores 0 for the playlist's current item, which is the
                // playing one and may differ from the shown track. The bar is reset only when the
                // shown track is the playing one.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    // If we have a cache service
                    if (cacheService != null && playlist != null) {
                        // Update the position of the item
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setIndex(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            case R.id.share:
                // The text is the title, then author, album and date in parentheses, joined by ",
                // " with absent parts skipped, then a space and the item URI. A date that does not
                // parse is left out. Example: title "Ep 1", author "A", no album and a parsable
                // date gives "Ep 1 (A, <abbreviated date>) " followed by the URI.
                String shareText = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        shareText = currentItem.title;
                        String author = currentItem.artist;
                        String album = currentItem.album;
                        String dateText = currentItem.pubDate;
                        boolean isAuthorValid = (author != null && author.length() > 0);
                        boolean isAlbumValid = (album != null && album.length() > 0);
                        boolean isDateValid = (dateText != null && dateText.length() > 0);

                        // If we have an author, album or date
                        if (isAuthorValid || isAlbumValid || isDateValid) {

                            // Append the text
                            shareText += " (";
                            if (isAuthorValid) {
                                // Append the text
                                shareText += author;

                                // If album is valid
                                if (isAlbumValid) {
                                    shareText += ", " + album;
                                }

                                // If date is valid
                                if (isDateValid) {
                                    // Parse and format the date
                                    Date date = DateParser.parse(dateText);
                                    if (date != null) {
                                        shareText += ", "
                                                + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE
                                                        | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (isAlbumValid) {
                                // Append the text
                                shareText += album;

                                // If date is valid
                                if (isDateValid) {
                                    // Parse and format the date
                                    Date date = DateParser.parse(dateText);
                                    if (date != null) {
                                        shareText += ", "
                                                + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE
                                                        | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (isDateValid) {
                                // Parse and format the date
                                Date date = DateParser.parse(dateText);
                                if (date != null) {
                                    shareText += DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE
                                                    | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            // Append the text
                            shareText += ")";
                        }
                        shareText += " ";
                        shareText += currentItem.uri;
                    }
                } else {
                    // Without a playlist, only the activity title is shared, with no URI.
                    shareText = title;
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The built text goes in as the format argument of listening_to.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                startActivity(shareIntent);
                break;
            case R.id.stop:
                // STOP is sent only when the service holds this playlist, so playback started from
                // another playlist keeps running.
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.garvalix.anak12345.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * A method to add a menu if it does not exist already
     *
     * @param menu The context menu
     * @param id   The menu id
     * @param text The menu text
     */
    private static void addMenuItem(ContextMenu menu, int id, int text) {
        // The findItem check keeps an id from being added twice to the same menu.
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, 0, text);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            // Items are added only once both the cache service and a playlist are present; before
            // that, the menu shows just its header and whatever super adds.
            if (cacheService != null && playlist != null) {
                AudioItem currentItem = playlist.getItem(trackIndex);
                // Remote items not yet cached offer download, cancel, stream, pause and stop but
                // no Play. Local, bundled and cached items offer play, pause and stop.
                if (currentItem != null && currentItem.isRemote() && !cacheService
                        .isCached(getCurrentUri())) {
                    if (canDownload && isDownloadable(getCurrentUri())) {
                        addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY,
                                R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, MENU_DOWNLOAD,
                                R.string.audio_context_menu_download);
                    }
                    if (isDownloading(getCurrentUri())) {
                        addMenuItem(menu, MENU_CANCEL_DOWNLOAD,
                                R.string.audio_context_menu_cancel_download);
                    }
                    String uri = getCurrentUri();
                    boolean visible;
                    if (cacheService != null) {
                        CacheItem.CacheState state = cacheService.getStatus(uri);
                        // Stream is offered only while the cache state is none of STREAMING,
                        // DOWNLOADING, DOWNLOADED, PLAYING or PAUSED.
                        visible = (state != CacheItem.CacheState.STREAMING
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING
                                && state != CacheItem.CacheState.PAUSED);
                    } else {
                        visible = false;
                    }
                    if (visible) {
                        addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
                    }
                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                    }
                } else {
                    // The audio service must be active
                    if (audioService != null) {
                        // If we are not currently playing this track
                        if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                            addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                        }

                        // If we are currently playing this track
                        if (isCurrentTrackActive() && audioService.isPlaying()) {
                            addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                        }

                        // If we are currently playing or paused on this track
                        if (isCurrentTrackActive()
                                && (audioService.isPlaying() || audioService.isPaused())) {
                            addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                        }
                    } else {
                        // With audioService null, isCurrentTrackActive() is false, so the ||
                        // short-circuits before audioService is used and Play is always offered.
                        if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                            addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                        }
                    }
                }

                // Rewind appears only when the bar is past 0.
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
                }

                if (cacheService.isCached(getCurrentUri())) {
                    addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case MENU_DOWNLOAD_AND_PLAY:
                if (cacheService != null) {
                    // With autoplay true, AudioCacheServiceReceiver starts playback when a
                    // DOWNLOADED or ALREADY_IN_CACHE broadcast for the shown URI carries AUTOPLAY
                    // true.
                    cacheService.download(getCurrentUri(), false, true);
                } else {
                    // The intent to run the download task manually
                    Intent downloadIntent = new Intent("com.garvalix.anak12345.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.garvalix.anak12345.extra.FROM_URI", getCurrentUri());
                    downloadIntent.putExtra("com.garvalix.anak12345.extra.AUTOPLAY", true);
                    startService(downloadIntent);
                }
                getActivityTitleForAnalytics();
                return true;
            case MENU_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.download(getCurrentUri(), false, false);
                } else {
                    // The intent to run the download task manually
                    Intent downloadIntent = new Intent("com.garvalix.anak12345.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.garvalix.anak12345.extra.FROM_URI", getCurrentUri());
                    downloadIntent.putExtra("com.garvalix.anak12345.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            case MENU_CANCEL_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case MENU_PLAY:
                // Play follows the preferred play mode; Stream below forces streaming for an
                // uncached item.
                playTrack(playMode);
                getActivityTitleForAnalytics();
                return true;
            case MENU_STREAM:
                playTrack(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                return true;
            case MENU_PAUSE:
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                return true;
            case MENU_STOP:
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.garvalix.anak12345.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            case MENU_REWIND:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    // If we have a cache service
                    if (cacheService != null && playlist != null) {
                        // Update the position of the item
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setIndex(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case MENU_DELETE:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUri());
                } else {
                    // The intent to delete the file from the cache
                    Intent deleteIntent = new Intent("com.garvalix.anak12345.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.garvalix.anak12345.extra.FROM_URI", getCurrentUri());
                    startService(deleteIntent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * A function to get the seek bar
     *
     * @return The seek bar object, or null, if none could be found
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * A utility function to check if the current playlist is active
     *
     * @return True, if current playlist is active, false otherwise
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * A utility function to check if the current track is active in the
     * playlist that is playing
     *
     * @return True, if current track is active and playing, false otherwise
     */
    private boolean isCurrentTrackActive() {
        // Checks only that the service holds this playlist and sits on the shown index. Whether it
        // is playing or paused is left to callers, which add isPlaying() or isPaused().
        return audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * A function to check whether a track is downloadable
     *
     * @param uri The URI of the file
     * @return True is track is downloadable, false otherwise
     */
    private boolean isDownloadable(String uri) {
        // If we have a cache service
        if (cacheService != null) {
            // Get the cache state
            CacheItem.CacheState state = cacheService.getStatus(uri);

            // If the track is in any one of these states, it is not downloadable
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING
                    || state == CacheItem.CacheState.DOWNLOADED
                    || state == CacheItem.CacheState.PLAYING) {
                // STREAMING and PAUSED still count as downloadable; without a bound cache service,
                // nothing is.
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * A function to check whether a track is downloading
     *
     * @param uri The URI of the file
     * @return True if track is queued or downloading, false otherwise
     */
    private boolean isDownloading(String uri) {
        // If we have a cache service
        if (cacheService != null) {
            // Get the cache state
            CacheItem.CacheState state = cacheService.getStatus(uri);

            // If the track is in any one of these states, it is downloading
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                // QUEUED counts as downloading, so Cancel is offered before the transfer begins.
                return true;
            }
        }
        return false;
    }

    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean isCurrentPlaylistPlaying = playlist.matches(audioService.getPlaylist());
            boolean isCurrentTrackPlaying = isCurrentPlaylistPlaying && audioService.currentTrackIndex == trackIndex;
            // Pauses only when the service is on the shown track. The cache entry is marked PAUSED
            // before PAUSE goes to the service as a start command.
            if (isCurrentPlaylistPlaying && isCurrentTrackPlaying) {
                if (cacheService != null) {
                    cacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
                }

                Intent pauseIntent = new Intent("com.garvalix.anak12345.audio.action.PAUSE", null,
                        getApplicationContext(), AudioService.class);
                startService(pauseIntent);
            }
        }
    }

    /**
     * A utility function to get the seek bar position
     *
     * @return The seek bar position
     */
    private int getSeekPosition() {
        // Seek bar values are milliseconds. loadTrack sets the max to the item duration in seconds
        // times 1000 (95 s gives 95000); syncProgress uses the service's duration instead. Returns
        // 0 when the bar cannot be found.
        int position = 0;
        if (getSeekBar() != null) {
            position = seekBar.getProgress();
        }
        return position;
    }

    /**
     * A method to play the current track
     *
     * @param mode The play mode to use when the file is not in the cache
     */
    private void playTrack(PlayMode mode) {
        // If we have a playlist and a valid track index
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // If the audio service is active
            if (audioService != null) {
                // Set the playlist
                audioService.setPlaylist(playlist);
                // onServiceConnected checks this player type through getPlayerType() before
                // adopting the service's playlist on a later visit.
                audioService.playerType = PODCAST_PLAYER_TYPE;
                audioService.setUseCache(true);
            }

            // Get the item
            AudioItem item = playlist.getItem(trackIndex);
            // Decision order: local files and app resources play directly, and live streams are
            // not started here. A remote item plays from the cache if it is downloaded, streams in
            // STREAM mode, and otherwise is downloaded with autoplay. A remote item that is
            // queued, downloading, downloaded or playing and not cached gets nothing. Every PLAY
            // intent carries the track index, the podcast player type and the current bar position
            // as SEEK_TO, and that position is also written to the cache when it is bound.
            if (item != null) {
                // If the item can be played directly
                if (item.isLocalFile() || item.isAsset()) {
                    // The intent to get and play the audio file
                    Intent playIntent = new Intent("com.garvalix.anak12345.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.garvalix.anak12345.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.garvalix.anak12345.extra.PLAYER_TYPE", PODCAST_PLAYER_TYPE);

                    int position = getSeekPosition();

                    // Store the seek position
                    playIntent.putExtra("com.garvalix.anak12345.extra.SEEK_TO", position);

                    if (cacheService != null) {
                        cacheService.setIndex(item.uri, position);
                    }

                    // Update the status text
                    updateStatus(CacheItem.CacheState.PLAYING);

                    startAudioService(playIntent);
                } else if (!item.isLiveStream()) {
                    // If the file can be downloaded
                    if (item.isRemote()) {

                        // If we have a cache service
                        if (cacheService != null) {
                            // If the file was already downloaded
                            if (cacheService.isCached(item.uri)) {
                                // The intent to get and play the file in the cache
                                Intent playIntent = new Intent("com.garvalix.anak12345.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                playIntent.putExtra("com.garvalix.anak12345.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.garvalix.anak12345.extra.PLAYER_TYPE", PODCAST_PLAYER_TYPE);

                                int position = getSeekPosition();

                                // Store the seek position
                                playIntent.putExtra("com.garvalix.anak12345.extra.SEEK_TO", position);

                                cacheService.setIndex(item.uri, position);

                                // Update the status text
                                boolean isCurrent = false;
                                if (audioService != null) {
                                    isCurrent = isCurrentTrack(audioService.getCurrentItem().uri);
                                }

                                // If streaming in progress
                                if (isCurrent && audioService.isStreaming()) {
                                    updateStatus(CacheItem.CacheState.STREAMING);
                                } else {
                                    updateStatus(CacheItem.CacheState.PLAYING);
                                }
                                startAudioService(playIntent);
                            } else {
                                // If streaming is required
                                if ((mode == PlayMode.STREAM)) {
                                    // Get the play intent
                                    Intent playIntent = new Intent("com.garvalix.anak12345.audio.action.PLAY", null,
                                            getApplicationContext(), AudioService.class);
                                    playIntent.putExtra("com.garvalix.anak12345.extra.TRACK_INDEX", trackIndex);
                                    playIntent.putExtra("com.garvalix.anak12345.extra.PLAYER_TYPE", PODCAST_PLAYER_TYPE);

                                    int position = getSeekPosition();

                                    // Store the seek position
                                    playIntent.putExtra("com.garvalix.anak12345.extra.SEEK_TO", position);

                                    cacheService.setIndex(item.uri, position);

                                    // Update the status text
                                    boolean isCurrent = false;
                                    if (audioService != null) {
                                        isCurrent = isCurrentTrack(audioService.getCurrentItem().uri);
                                    }

                                    // If the local file is playing
                                    if (isCurrent && audioService.isPlayingLocalFile()) {
                                        updateStatus(CacheItem.CacheState.PLAYING);
                                    } else {
                                        updateStatus(CacheItem.CacheState.STREAMING);
                                    }
                                    startAudioService(playIntent);
                                } else if (isDownloadable(item.uri)) {
                                    // Get the file name
                                    String fileName = item.uri;

                                    // If the file name is valid
                                    if (fileName != null && fileName.length() > 0) {
                                        // If the SD card is available
                                        if (StorageUtils.isExternalStorageWritable()) {
                                            // Store the seek position
                                            cacheService.setIndex(item.uri,
                                                    getSeekPosition());

                                            // Download the file
                                            boolean success = cacheService.download(
                                                    fileName, false, true);
                                            // download returns false when the download could not
                                            // be started. The third argument true asks for
                                            // autoplay, matching AUTOPLAY true in the DOWNLOAD
                                            // start command. The download needs external storage,
                                            // and an empty URI does nothing.
                                            if (!success) {
                                                // Show a message
                                                Toast.makeText(this,
                                                        R.string.error_unable_to_start_download, Toast.LENGTH_LONG)
                                                        .show();
                                            }
                                        } else {
                                            // Show a message
                                            Toast.makeText(this, R.string.error_external_storage_not_available,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        } else {
                            // Show a message
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * A function to return the current URI
     *
     * @return The current URI string
     */
    private String getCurrentUri() {
        String uri = "";
        if (playlist != null && playlist.getItem(trackIndex) != null) {
            uri = playlist.getItem(trackIndex).uri;
        }
        return uri;
    }

    /**
     * A function to check if the passed URI is the current one
     *
     * @param uri The URI to check
     */
    private boolean isCurrentTrack(String uri) {
        // A null or empty URI never counts as the current track.
        return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
    }

    /**
     * A function to update the status text
     *
     * @param state The cache state
     */
    private void updateStatus(CacheItem.CacheState state) {
        // If the status Text View is still not set
        if (statusText == null) {
            // Initialize the status Text View
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY clear the status line; every other state shows its label.
            if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(state.getDisplayText(this));
            }
        }
    }

    private void showStatus(String status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // Free text such as buffering, progress or error messages; the next updateStatus
            // replaces it.
            statusText.setText(status);
        }
    }

    /**
     * A method to load a specific track given the track
     *
     * @param track The track index
     */
    private void loadTrack(int track) {
        // If no playlist
        if (playlist == null) {
            // With no playlist, or no item at the index, nothing changes, trackIndex included, and
            // the previous track stays shown.
            return;
        }

        // Get the track
        AudioItem item = playlist.getItem(track);
        // If track is null
        if (item == null) {
            return;
        }

        // Get the track index and metadata
        trackIndex = track;
        String title = item.title;
        String description = item.description;
        String dateString = "";
        // A parsed date is shown relative to now, with minutes as the smallest unit and
        // abbreviated months; a date that does not parse is shown as given.
        if (item.pubDate != null && item.pubDate.length() > 0) {
            Date date = DateParser.parse(item.pubDate);
            Date now = new Date();
            if (date != null) {
                dateString = DateUtils
                        .getRelativeTimeSpanString(date.getTime(), now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE
                                | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                dateString = item.pubDate;
            }
        }

        // Set the title
        TextView textView = (TextView) findViewById(R.id.title_text);
        if (textView != null) {
            textView.setText(title);
        }

        // Set the track text
        textView = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // Shown 1-based: index 0 in a 12-item playlist passes 1 and 12 to x_of_y.
            String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (textView != null) {
                textView.setText(trackText);
                textView.setVisibility(View.VISIBLE);
            }
        } else if (textView != null) {
            textView.setVisibility(View.GONE);
        }

        // Set the date text
        textView = (TextView) findViewById(R.id.date_text);
        if (dateString != null && dateString.length() > 0) {
            if (textView != null) {
                textView.setText(dateString);
                textView.setVisibility(View.VISIBLE);
            }
        } else if (textView != null) {
            textView.setVisibility(View.GONE);
        }

        textView = (TextView) findViewById(R.id.description_text);
        if (textView != null) {
            // Only null falls back to no_description; an empty description is shown empty.
            if (description != null) {
                textView.setText(description);
            } else {
                textView.setText(getString(R.string.no_description));
            }
        }

        TextView headingView = (TextView) findViewById(R.id.artist_heading);
        View lineView = findViewById(R.id.artist_line);
        textView = (TextView) findViewById(R.id.artist_text);
        String artist = "";

        if (artist.length() > 0) {
            if (headingView != null) {
                headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(artist);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (headingView != null) {
                headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        // The cache state and saved position are shown first; when the audio service is bound, its
        // playback state then overrides the status below.
        updateStatusForUri(item.uri);
        updateProgressForUri(item.uri);

        // Set the total time text
        if (item.duration > 0) {
            setTotalTime(FormatUtils.formatDuration(item.duration));
            if (getSeekBar() != null) {
                // Duration is in seconds while the bar works in milliseconds, so 180 s becomes a
                // max of 180000.
                seekBar.setMax(item.duration * 1000);
            }
        }

        updateGotoTrackItem();

        updateDownloadItems();

        // If the active audio service is on this track; on another one this track is idle
        if (isCurrentTrackActive()) {
            boolean isActive = audioService.isPlaying();
            // Set the the pause button visibility
            updateControlButtons(isActive);

            // Mirrors the STATE_CHANGED handling in AudioServiceReceiver; a change to one belongs
            // in the other.
            AudioService.PlaybackState currentState = audioService.getPlaybackState();
            if (currentState == AudioService.PlaybackState.Playing) {
                syncProgress();
                stopBlink();
                // resolveCacheState prefers a known cache state over the given default.
                updateStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
            } else if (currentState == AudioService.PlaybackState.Paused) {
                startBlink();
                updateStatus(CacheItem.CacheState.PAUSED);
            } else if (currentState == AudioService.PlaybackState.Stopped) {
                resetProgress();
                stopBlink();
                updateStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
            } else if (currentState == AudioService.PlaybackState.Preparing) {
                stopBlink();
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null && currentItem.isRemote()) {
                        if (cacheService == null || !cacheService.isCached(currentItem.uri)) {
                            showStatus(getString(R.string.buffering));
                        }
                    }
                }
            }
        } else if (audioService != null) {
            updateControlButtons(false);
            stopBlink();
        }
        getActivityTitleForAnalytics();
        String analyticsName = "Podcast (" + ActivityRegistry.getActivityTitle(this, analyticsId) + ")";
    }

    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            // Same rule as in onPrepareOptionsMenu. The menu is invalidated only when visibility
            // actually changes, so loading a track does not rebuild it each time.
            boolean oldVisibility = gotoTrackItem.isVisible();
            boolean newVisibility = true;
            if (audioService == null || trackIndex == -1) {
                newVisibility = false;
            } else if (!isPlaylistActive()) {
                newVisibility = false;
            } else if (playlist != null && playlist.getCurrentIndex() == trackIndex) {
                newVisibility = false;
            }
            if (oldVisibility != newVisibility) {
                gotoTrackItem.setVisible(newVisibility);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void updateDownloadItems() {
        if (cacheService != null && playlist != null) {
            // Same base rule as in onPrepareOptionsMenu; the menu is invalidated only if some item
            // changed.
            boolean invalidateMenu = false;
            String uri = getCurrentUri();
            AudioItem currentAudioItem = playlist.getItem(trackIndex);
            boolean visible = (currentAudioItem != null && currentAudioItem.isRemote() && !cacheService
                    .isCached(uri));
            if (downloadItem != null) {
                boolean currentVisibility = downloadItem.isVisible();
                boolean downloadVisibility = visible && isDownloadable(uri);
                if (currentVisibility != downloadVisibility) {
                    downloadItem.setVisible(downloadVisibility);
                    invalidateMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean currentVisibility = cancelDownloadItem.isVisible();
                boolean cancelVisibility = (visible && (cacheService != null && cacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING));
                if (currentVisibility != cancelVisibility) {
                    cancelDownloadItem.setVisible(cancelVisibility);
                    invalidateMenu = true;
                }
            }
            if (deleteItem != null) {
                boolean currentVisibility = deleteItem.isVisible();
                boolean deleteVisibility = (currentAudioItem != null && currentAudioItem.isRemote()
                        && cacheService.isCached(uri));
                if (currentVisibility != deleteVisibility) {
                    deleteItem.setVisible(deleteVisibility);
                    invalidateMenu = true;
                }
            }
            if (invalidateMenu) {
                supportInvalidateOptionsMenu();
            }
        } else {
            boolean invalidateMenu = false;
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    invalidateMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    invalidateMenu = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    invalidateMenu = true;
                }
            }
            if (invalidateMenu) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    private CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState defaultState) {
        // NONE, or no cache service, yields the default: a NONE state with default PLAYING gives
        // PLAYING.
        CacheItem.CacheState state = CacheItem.CacheState.NONE;
        if (cacheService != null) {
            state = cacheService.getStatus(uri);
        }
        if (state == CacheItem.CacheState.NONE) {
            state = defaultState;
        }
        return state;
    }

    private void updateStatusForUri(String uri) {
        // If we have a cache service
        if (cacheService != null) {
            CacheItem.CacheState state = cacheService.getStatus(uri);
            updateStatus(state);
        }
    }

    private void updateProgressForUri(String uri) {
        // If we have a cache service
        if (cacheService != null) {
            // Only a positive saved position moves the bar; 0 leaves it as it is.
            int position = cacheService.getIndex(uri);

            // If the seek bar should be updated
            if (position > 0 && getSeekBar() != null) {
                seekBar.setProgress(position);
                setCurrentTime(FormatUtils.formatTime(position));
            }
        }
    }

    /**
     * A function to reset the seek bar and the current time
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        // The time text is reset even when the bar cannot be found.
        setCurrentTime("0:00");
    }

    /**
     * A method to sync the seekbar progress
     */
    private void syncProgress() {
        // Set it to the progress being played
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // seekBar is looked up again on every call because onStop clears it. With a prepared
        // service on the shown track, the bar takes the player's duration and live position, and
        // the update loop starts if playing. Otherwise it shows the position saved in the cache,
        // or 0.
        if (seekBar != null && audioService != null) {
            // Whether we are on the track being played
            boolean isCurrentPlaylist = (playlist != null && playlist
                    .matches(audioService.getPlaylist()));
            boolean isCurrentTrack = isCurrentPlaylist && audioService.currentTrackIndex == trackIndex;
            if (audioService.isPrepared() && isCurrentTrack) {
                int progressMax = audioService.getDuration();
                seekBar.setMax(progressMax);
                int position = audioService.getCurrentPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(FormatUtils.formatTime(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                progressMax = audioService.getDuration();
                if (progressMax > 0) {
                    setTotalTime(FormatUtils.formatTime(progressMax));
                } else {
                    setTotalTime("0:00");
                }

                // If the player is currently playing
                if (audioService.isPlaying()) {
                    // Post a Runnable on the message queue
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                AudioItem currentItem = null;
                if (playlist != null) {
                    currentItem = playlist.getItem(trackIndex);
                }
                if (cacheService != null && currentItem != null) {
                    int position = cacheService.getIndex(currentItem.uri);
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
            // Set again on every sync; the new listener replaces the previous one.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // If the user changed the seek bar
                    if (fromUser && audioService != null) {
                        // If seek was done on current file
                        boolean isCurrentPlaylist = (playlist != null && playlist
                                .matches(audioService.getPlaylist()));
                        boolean isCurrentTrack = isCurrentPlaylist && audioService.currentTrackIndex == trackIndex;
                        if (isCurrentTrack) {
                            // Seek the player to the new position
                            audioService.seekTo(progress);
                        }

                        // Set the progression time
                        setCurrentTime(FormatUtils.formatTime(progress));

                        // If we have a cache service
                        if (cacheService != null) {
                            cacheService.setIndex(getCurrentUri(), progress);
                        }
                    }
                }
            });
            // The Pause button shows only when the service is playing the shown track.
            updateControlButtons(audioService.isPlaying() && isCurrentTrack);
        }
    }

    /**
     * A utility function to update the control buttons
     *
     * @param isPlaying Whether they are playing
     */
    private void updateControlButtons(boolean isPlaying) {
        if (playButton == null) {
            // Initialize the play button
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (pauseButton == null) {
            // Initialize the pause button
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (buttonsLayout == null) {
            buttonsLayout = findViewById(R.id.buttons);
        }

        if (buttonsLayout != null) {
            // The layout click follows the visible button: pause while playing, play otherwise.
            // Exactly one of the two buttons is visible.
            buttonsLayout.setOnClickListener((isPlaying) ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility((isPlaying) ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility((isPlaying) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A method to set the total time for the track
     *
     * @param time The time in the format "XX:YY"
     */
    private void setTotalTime(String time) {
        if (timeTotalText == null) {
            timeTotalText = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalText != null) {
            timeTotalText.setText(time);
        }
    }

    /**
     * A method to set the current time for the track
     *
     * @param time The time in the format "XX:YY"
     */
    private void setCurrentTime(String time) {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(time);
        }
    }

    /**
     * A method to run the Audio Service with an intent
     *
     * @param intent The intent to start the service with
     */
    private void startAudioService(Intent intent) {
        // Start the service with the specified intent
        startService(intent);

        // If we have still not bound to the service
        if (!audioBound) {
            // Bind to the service
            audioBindPending = true;
            // Binds with the same PLAY intent. The service was also started above, so it keeps
            // running after onStop unbinds. When already bound, only the display is refreshed.
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        } else {
            // Sync the progress
            syncProgress();
        }
    }

    /**
     * A method to start blinking
     */
    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * A method to stop blinking
     */
    private void stopBlink() {
        if (blinker != null && timeCurrentText != null) {
            // Visibility is restored so stopping mid-blink leaves the time text shown.
            blinker.stop();

            // Make it VISIBLE
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The click listener of the play button
     */
    private final class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            playTrack(playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The click listener of the pause button
     */
    private final class PauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * A handler for delayed status updates
     */
    private final Handler handler = new Handler();

    /**
     * The Runnable that updates the seek bar while playing
     */
    private Runnable progressRunnable = new Runnable() {

        // Reposts itself every 1000 ms only while playing; a paused player gets one last update
        // and the loop ends. Once onStop has nulled seekBar and audioService, a pending tick does
        // nothing. The bar moves only while the service is on the shown track.
        @Override
        public void run() {
            // If the seek bar and the audio service are available
            if (seekBar != null && audioService != null) {
                // If the audio service is not playing or is paused then there is
                // nothing to do
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean isCurrentPlaylist = (playlist != null && playlist
                            .matches(audioService.getPlaylist()));
                    boolean isCurrentTrack = isCurrentPlaylist && audioService.currentTrackIndex == trackIndex;
                    if (isCurrentTrack) {
                        int position = audioService.getCurrentPosition();
                        if (position > 0) {
                            seekBar.setProgress(position);
                            setCurrentTime(FormatUtils.formatTime(position));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }

                    // If the player is currently playing
                    if (audioService.isPlaying()) {
                        // Post a Runnable on the message queue
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * The connection to the Audio Service
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // serviceReference is read with get(); when it yields null, nothing is marked bound.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService != null) {
                audioBound = true;

                syncProgress();

                // If the playlist is not null
                if (playlist != null) {
                    // Get the active playlist
                    Playlist activePlaylist = audioService.getPlaylist();

                    // If the active playlist is empty, use ours; if it is another
                    // playlist, only replace it when it is not playing/preparing/paused
                    if (activePlaylist == null || activePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PODCAST_PLAYER_TYPE;
                    } else if (!playlist.matches(activePlaylist)) {
                        // If the active playlist is not playing/preparing/paused
                        if (activePlaylist.playbackState != AudioService.PlaybackState.Preparing
                                && activePlaylist.playbackState != AudioService.PlaybackState.Playing
                                && activePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = PODCAST_PLAYER_TYPE;
                        }
                    } else {
                        playlist = activePlaylist;
                    }
                    // Go to track depends on the service's playlist, so the menu is rebuilt.
                    supportInvalidateOptionsMenu();

                    // If the audio service is active
                    if (audioService != null) {
                        // If the service is paused on the shown track, blinking starts so the
                        // paused state shows right away.
                        if (playlist.getCurrentIndex() == trackIndex
                                && audioService.playbackState == AudioService.PlaybackState.Paused) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            if (audioItem != null && audioItem.isSameItem(audioService.getCurrentItem())) {
                                startBlink();
                            }
                        }
                    }
                } else {
                    Playlist activePlaylist = audioService.getPlaylist();
                    if (activePlaylist != null && activePlaylist.size() > 0
                            && audioService.getPlayerType() == PODCAST_PLAYER_TYPE) {
                        // With no playlist of our own, a playlist left in the service is adopted
                        // only when it was set up for the podcast player type and its source
                        // matches this activity. The match is an exact class name or a class name
                        // containing classNameFragment. The screen then shows the service's current
                        // track.
                        boolean isPodcast = getClass().getName().equals(activePlaylist.className) || getClass().getName().contains(activePlaylist.classNameFragment);
                        if (isPodcast) {
                            playlist = activePlaylist;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the connection to the service is lost, not on unbindService; later calls
            // then find audioService null.
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * The connection to the Audio Cache Service
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // Set even when the reference came back null, so onStop still unbinds this connection.
            cacheBound = true;
            if (cacheService != null) {
                // This file name must match the one saved in onStop and the one checked for the
                // LOADED broadcast, or this podcast's entries are read from and written to
                // different files.
                cacheService.switchFile("Podcast24644_cache.dat");
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        updateStatusForUri(currentItem.uri);
                        if (audioService != null) {
                            boolean isCurrent = false;
                            // The track the service is on gets its live position from
                            // syncProgress; only other tracks take the position saved in the
                            // cache.
                            if (playlist.matches(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
                                isCurrent = true;
                            }
                            if (!isCurrent) {
                                updateProgressForUri(currentItem.uri);
                            }
                        } else {
                            updateProgressForUri(currentItem.uri);
                        }
                    }
                    updateDownloadItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * The Audio Service Broadcast Receiver (Local)
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the action
            String action = intent.getAction();

            // If the player state changed
            if ("com.garvalix.anak12345.broadcast.STATE_CHANGED".equals(action)) {
                // If the intent was for the local player
                String state = intent.getStringExtra("com.garvalix.anak12345.extra.STATE");
                int type = intent.getIntExtra("com.garvalix.anak12345.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.garvalix.anak12345.extra.CURRENT_ITEM");

                // Only a state change of the podcast player, for the playlist's current item and
                // while that item is the one shown here, updates the display. Any other state
                // change resets the progress, shows the Play button and stops blinking.
                if ((type == PODCAST_PLAYER_TYPE) && (playlist != null && item != null)
                        && playlist.getCurrentIndex() == trackIndex && item.isSameItem(playlist.getCurrentItem())) {
                    // Update pause button
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
                    updateControlButtons(newState == AudioService.PlaybackState.Playing);

                    // Update the display for the new state
                    if (newState == AudioService.PlaybackState.Playing) {
                        syncProgress();
                        stopBlink();
                        updateStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
                    } else if (newState == AudioService.PlaybackState.Paused) {
                        startBlink();
                        updateStatus(CacheItem.CacheState.PAUSED);
                    } else if (newState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlink();
                        updateStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
                    } else if (newState == AudioService.PlaybackState.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(trackIndex);
                            if (currentItem != null && currentItem.isRemote()) {
                                if (cacheService == null || !cacheService.isCached(currentItem.uri)) {
                                    showStatus(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    // Reset the progress
                    resetProgress();

                    // Reset the pause button
                    updateControlButtons(false);

                    stopBlink();
                }
            } else if ("com.garvalix.anak12345.broadcast.POSITION_CHANGED".equals(action)) {
                // Get the file name
                String fileName = intent.getStringExtra("com.garvalix.anak12345.extra.FILE");

                // If the file is the current one
                if (isCurrentTrack(fileName)) {
                    // FILE carries the URI of the playing item. Its position in milliseconds moves
                    // the bar and is saved to the cache.
                    int seekPosition = intent.getIntExtra("com.garvalix.anak12345.extra.SEEK_POSITION", 0);

                    // If the seek bar should be updated
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(FormatUtils.formatTime(seekPosition));
                    }

                    // If we have a cache service
                    if (cacheService != null) {
                        cacheService.setIndex(fileName, seekPosition);
                    }
                }
            } else if ("com.garvalix.anak12345.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.garvalix.anak12345.broadcast.TRACK_CHANGED".equals(action)) {
                final int index = intent.getIntExtra("com.garvalix.anak12345.extra.TRACK_INDEX", -1);
                // Only a different index of this playlist reloads, so the shown episode follows
                // the service to its new track.
                if (index != trackIndex && isPlaylistActive()) {
                    loadTrack(index);
                }
            } else if ("com.garvalix.anak12345.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    updateStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Each action acts only when its URI or file name matches the shown track or this
         * podcast's cache file.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the action
            String action = intent.getAction();

            // If the cache file was loaded
            if ("com.garvalix.anak12345.AudioCache.broadcast.LOADED".equals(action)) {
                // Get the file name
                String fileName = intent.getStringExtra("com.garvalix.anak12345.extra.FILENAME");

                // If the file is the cache file of this podcast
                if (fileName != null && fileName.equals("Podcast24644_cache.dat")) {
                    // Only this podcast's cache file counts, the one named in switchFile and
                    // onStop.
                    updateDownloadItems();
                }
            } else if ("com.garvalix.anak12345.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.anak12345.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    updateDownloadItems();
                }
            } else if ("com.garvalix.anak12345.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.garvalix.anak12345.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.anak12345.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateDownloadItems();
                    // If autoplay is enabled
                    boolean autoplay = intent.getBooleanExtra("com.garvalix.anak12345.extra.AUTOPLAY", false);
                    if (autoplay) {
                        // The intent to get and play the file in the cache
                        Intent playIntent = new Intent("com.garvalix.anak12345.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);

                        // Update the status text
                        updateStatus(CacheItem.CacheState.PLAYING);

                        // If we have a cache service
                        if (fromUri != null && cacheService != null && playlist != null) {
                            int position;
                            if (isCurrentTrackActive()) {
                                position = audioService.getCurrentPosition();
                            } else {
                                // -1 marks that no audio service is on this track; then only the
                                // status is written, not the position.
                                position = -1;
                            }
                            if (position != -1) {
                                cacheService.setIndexAndStatus(fromUri, position, CacheItem.CacheState.PLAYING);
                            } else {
                                cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                            }
                        }
                        // This PLAY intent carries the shown track index and the player type but
                        // no SEEK_TO.
                        playIntent.putExtra("com.garvalix.anak12345.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.garvalix.anak12345.extra.PLAYER_TYPE", PODCAST_PLAYER_TYPE);
                        startAudioService(playIntent);
                    } else {
                        // Update the status text
                        updateStatus(CacheItem.CacheState.DOWNLOADED);

                        // If we have a cache service
                        if (fromUri != null && cacheService != null && playlist != null) {
                            int position;
                            if (isCurrentTrackActive()) {
                                position = audioService.getCurrentPosition();
                            } else {
                                position = -1;
                            }
                            if (position != -1) {
                                cacheService.setIndexAndStatus(fromUri, position, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                cacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.garvalix.anak12345.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.anak12345.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    showStatus(context.getString(R.string.status_deleted));

                    if (handler != null) {
                        // "Deleted" stays for 4500 ms; then the line shows the playing, paused or
                        // cache state again.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        updateStatus(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        updateStatus(CacheItem.CacheState.PAUSED);
                                    } else if (cacheService != null) {
                                        updateStatus(cacheService.getStatus(getCurrentUri()));
                                    }
                                } else if (cacheService != null) {
                                    updateStatus(cacheService.getStatus(getCurrentUri()));
                                }
                                updateDownloadItems();
                            }
                        }, 4500);
                    }

                    Toast.makeText(Podcast24644_Episode.this, context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            } else if ("com.garvalix.anak12345.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.anak12345.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    updateStatus(CacheItem.CacheState.CANCELLED);
                    updateDownloadItems();
                }
            } else if ("com.garvalix.anak12345.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.anak12345.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("com.garvalix.anak12345.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        showStatus(context.getString(R.string.error_message, errorMessage));
                    } else {
                        updateStatus(CacheItem.CacheState.ERROR);
                    }
                    updateDownloadItems();
                }
            } else if ("com.garvalix.anak12345.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileName = intent.getStringExtra("com.garvalix.anak12345.extra.FILE");
                if (fileName != null && fileName.length() > 0) {
                    if (fileName.equals(getCurrentUri())) {
                        String statusCode = intent.getStringExtra("com.garvalix.anak12345.extra.STATUS");
                        if (statusCode != null) {
                            // STATUS must be the exact name of a CacheState constant or valueOf
                            // throws; a missing extra is skipped by the null check above.
                            CacheItem.CacheState state = CacheItem.CacheState.valueOf(statusCode);
                            updateStatus(state);
                            updateDownloadItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * The File Downloader Broadcast Receiver
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action
            String action = intent.getAction();

            // If the file download progressed
            if ("com.garvalix.anak12345.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Get the URI
                String fromUri = intent.getStringExtra("com.garvalix.anak12345.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    // If we are downloading the current track
                    if (fromUri.equals(getCurrentUri())) {
                        // Sizes are in bytes. A total of 0 or less means the size is unknown, so
                        // only the downloaded amount is shown and the bar is left untouched.
                        long downloaded = intent.getLongExtra("com.garvalix.anak12345.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.garvalix.anak12345.extra.TOTAL_BYTES", 0);

                        // If the total is valid
                        if (total > 0) {
                            // Show the download size and total size
                            showStatus(FormatUtils.formatDownloadProgress(context, downloaded, total,
                                    context.getString(R.string.downloading_x_of_y_bytesize)));
                            // ProgressBar takes int values, so both byte counts go through
                            // toProgressValue; the bar hides once downloaded reaches total.
                            int downloadedValue = FormatUtils.toProgressValue(downloaded);
                            int totalValue = FormatUtils.toProgressValue(total);
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(totalValue);
                                downloadProgress.setProgress(downloadedValue);
                                downloadProgress.setVisibility((downloadedValue < totalValue) ?
                                        View.VISIBLE : View.GONE);
                            }
                        } else {
                            // Show the download size
                            showStatus(FormatUtils.formatDownloadedSize(context, downloaded,
                                    context.getString(R.string.downloading_x_bytesize)));
                        }
                        updateDownloadItems();
                    }
                }
            } else if ("com.garvalix.anak12345.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.anak12345.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    updateStatus(CacheItem.CacheState.CANCELLED);
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateDownloadItems();
                }
            } else if ("com.garvalix.anak12345.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.anak12345.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("com.garvalix.anak12345.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        showStatus(context.getString(R.string.error_message, errorMessage));
                    } else {
                        updateStatus(CacheItem.CacheState.ERROR);
                    }
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateDownloadItems();
                }
            }
        }
    }
}
