/*
 * Shows one podcast episode from the playlist held by Podcast30643_PlaylistManager and lets the
 * user play, pause, seek, rewind, stop, share, download, cancel or delete it. onStart binds
 * AudioService, which plays audio, and AudioCacheService, which tracks download state and the
 * saved position of each uri. onStop unbinds both, and it saves the cache file first. Three
 * receivers refresh the status label, seek bar, buttons and menu items, and each acts only on
 * broadcasts that name the episode on screen. trackIndex is the key the code shares: loadTrack
 * sets it, and most checks compare it with the service's currentTrackIndex once playlist.matches
 * holds. The two service connections can arrive in either order, so each one syncs the screen
 * again when it connects.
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

import com.garvalix.anak12345.CacheItem.CacheState;

import java.util.Date;

public class Podcast30643_Episode extends AndromoActivity 
{
    /**
     * Read by onPrepareOptionsMenu and onCreateContextMenu. When it is false, the options menu
     * hides the download, cancel and delete items, and the context menu leaves out its two
     * download entries (11 and 12). The cancel (13) and delete (19) context entries do not check
     * it.
     */
    private static boolean downloadsEnabled = true;
    /**
     * Static, so every instance of this activity shares one helper. It is used only by
     * isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentNavHelper = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared helper, passing this activity and a fixed key string.
        return parentNavHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from a string-array resource, so the list can change without
        // a code change.
        return getResources().getStringArray(com.garvalix.anak12345.R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(com.garvalix.anak12345.R.string.Podcast30643_activity_title);
    }

    @Override
    protected void setContentView()
    {
        setContentView(com.garvalix.anak12345.R.layout.audio_episode_main);
    }

    /**
     * Set by audioConnection when it connects and cleared in onStop and onServiceDisconnected.
     * Every use is guarded against null, because the bind is asynchronous and the screen is built
     * before it completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * audioBindPending is set as soon as bindService is called, and audioBound only once
     * onServiceConnected gets a non-null service. onStart checks both so it does not request a
     * second bind while one is outstanding. onStop unbinds when either is set and then clears
     * both.
     */
    private boolean audioBound;
    private boolean audioBindPending;
    private boolean audioCacheBound;
    private boolean audioCacheBindPending;
    /**
     * Looked up once in onCreate. loadTrack reads it when it asks ActivityRegistry for this
     * activity's title.
     */
    int appIndex = -1;
    /**
     * The playlist this screen shows. It comes from Podcast30643_PlaylistManager in onStart or
     * onNewIntent. When the audio service holds a matching list, audioConnection replaces it with
     * the service's own object, so getCurrentIndex and getCurrentItem then report the service's
     * position.
     */
    private Playlist playlist;
    /**
     * Index into playlist of the episode on screen. It stays -1 until loadTrack accepts an index
     * that has an item. It is saved under "Track" across recreation and is compared with
     * audioService.currentTrackIndex to decide whether the live player is on this episode.
     */
    private int trackIndex = -1;
    /**
     * Decides in onCreateOptionsMenu whether the share item is kept, as an always-shown action
     * with an icon, or removed.
     */
    private boolean shareEnabled = true;
    /**
     * Starts as STREAM and is replaced in onStart from PodcastPreferences. The play button and
     * context entry 15 pass it to playTrack; context entry 14 always forces STREAM.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * The handler is created when the activity is constructed, so it posts to the thread that
     * built it. The DELETED handler uses it to restore the status label after a delay.
     */
    private final Handler handler = new Handler();

    private TextView statusText;
    private TextView totalTimeText;
    private TextView currentTimeText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    /**
     * Set from the swatch's primary colour and painted behind the music controls and the episode
     * header.
     */
    private int headerColor;
    /**
     * The default tint for icons and labels. It is kept unless the toolbar theme or a swatch text
     * colour supplies another.
     */
    private int toolbarColor = 0xDFFFFFFF;
    private MenuItem goToTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Flipped on every blinkTimer tick, so the current-time label alternates between visible and
     * invisible while paused.
     */
    private boolean blinkVisible;

    /**
     * Single instances, reused both on the buttons and on buttonsView, which
     * updatePlayPauseButtons switches between them.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(com.garvalix.anak12345.R.string.Podcast30643_activity_title);
        // These lookups guard against null, which is the same lazy pattern updatePlayPauseButtons
        // uses later. Each button is registered for a context menu, so a long press opens the menu
        // that onCreateContextMenu builds.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(com.garvalix.anak12345.R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(com.garvalix.anak12345.R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
        {
            buttonsView = findViewById(com.garvalix.anak12345.R.id.buttons);
        }
        if (buttonsView != null)
        {
            registerForContextMenu(buttonsView);
        }

        // The activity index is computed once per instance; -1 means it has not been looked up
        // yet.
        if (appIndex == -1)
        {
            appIndex = ActivityRegistry.getActivityIndex(this, "com.garvalix.anak12345.Podcast30643");
        }

        // Only the saved index is kept here. onStart sees trackIndex != -1 and calls loadTrack
        // with it once it has fetched the playlist. Bundle.getInt returns 0 when the key is
        // missing, but onSaveInstanceState always writes "Track".
        if (savedInstanceState != null)
        {
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1)
            {
                loadTrack(trackIndex);
            }
        }

        // The intent's TRACK_INDEX defaults to -1, and loadTrack ignores an index that has no
        // item.
        if (playlist != null && trackIndex == -1)
        {
            Intent intent = getIntent();
            if (intent != null)
            {
                int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast30643_PlaylistManager.getCurrentPlaylist();
                loadTrack(intentTrackIndex);
            }
        }

        // The ad loader is given the content ad container; the layout may lack it, in which case
        // the lookup returns null.
        LinearLayout contentAdLayout = (LinearLayout)findViewById(com.garvalix.anak12345.R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);

        // While this activity is in front, the hardware volume keys adjust the music stream rather
        // than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyToolbarColor to take the colour from the toolbar theme.
        applyToolbarColor(-1);
    }

    private void applyToolbarColor(int customColor)
    {
        // -1 selects the theme's toolbar text colour; any other value is used directly. If the
        // theme attribute resolves to 0, toolbarColor keeps its previous value. Because -1 is also
        // opaque white as an ARGB int, a swatch text colour of opaque white falls back to the
        // theme as well. The colour is then applied to the play and pause icons with SRC_IN, which
        // keeps each icon's shape and alpha but replaces its colour, and to the time, status,
        // track and date labels.
        if (customColor == -1)
        {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            toolbarColor = customColor;
        }

        ImageView playIcon = (ImageView)findViewById(com.garvalix.anak12345.R.id.play);
        if (playIcon != null)
        {
            playIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView)findViewById(com.garvalix.anak12345.R.id.pause);
        if (pauseIcon != null)
        {
            pauseIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTime = (TextView)findViewById(com.garvalix.anak12345.R.id.time_current);
        if (currentTime != null) { currentTime.setTextColor(toolbarColor); }

        // This local shadows the statusText field, so the field's cached view is left as it was.
        TextView statusText = (TextView)findViewById(com.garvalix.anak12345.R.id.status_text);
        if (statusText != null) { statusText.setTextColor(toolbarColor); }

        TextView totalTime = (TextView)findViewById(com.garvalix.anak12345.R.id.time_total);
        if (totalTime != null) { totalTime.setTextColor(toolbarColor); }

        TextView trackText = (TextView)findViewById(com.garvalix.anak12345.R.id.track_text);
        if (trackText != null) { trackText.setTextColor(toolbarColor); }

        TextView dateText = (TextView)findViewById(com.garvalix.anak12345.R.id.date_text);
        if (dateText != null) { dateText.setTextColor(toolbarColor); }
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int bodyTextColor)
    {
        // A primaryColor of -1 means the swatch has no header colour, and the backgrounds are left
        // unchanged. The body text colour always goes on to applyToolbarColor, so -1 there means
        // the theme colour.
        if (primaryColor != -1)
        {
            headerColor = primaryColor;

            LinearLayout musicControls = (LinearLayout)findViewById(com.garvalix.anak12345.R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(headerColor);
            }
            LinearLayout episodeHeader = (LinearLayout)findViewById(com.garvalix.anak12345.R.id.episode_header);
            if (episodeHeader != null)
            {
                episodeHeader.setBackgroundColor(headerColor);
            }
        }
        applyToolbarColor(bodyTextColor);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The playlist is fetched only when none is held. A playlist adopted from the service in
        // audioConnection therefore survives a stop and start.
        if (playlist == null)
        {
            playlist = Podcast30643_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast30643_PlaylistManager.getCurrentPlaylist();
        }

        // A restored or previously loaded trackIndex wins over the launching intent's TRACK_INDEX.
        // The intent is read only while no episode has been loaded.
        if (playlist != null)
        {
            if (trackIndex != -1)
            {
                loadTrack(trackIndex);
            }
            else
            {
                Intent intent = getIntent();
                if (intent != null)
                {
                    int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (intentTrackIndex != -1)
                    {
                        loadTrack(intentTrackIndex);
                    }
                }
            }
        }

        // This is read on every start, so a mode changed on the PodcastPreferences screen, opened
        // from the options menu, applies on return.
        playMode = PodcastPreferences.getPlayMode(this);

        // BIND_AUTO_CREATE creates the service if it is not running. The PLAYER_TYPE extra of 2 is
        // the same type this screen sets on the service and checks in STATE_CHANGED broadcasts.
        if (!audioBound && !audioBindPending)
        {
            audioBindPending = true;
            Intent serviceIntent = new Intent("com.garvalix.anak12345.audio.action.START", null, getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.garvalix.anak12345.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound the same way. Its connection switches it to this podcast's
        // cache file and then syncs the status and position.
        if (!audioCacheBound && !audioCacheBindPending)
        {
            audioCacheBindPending = true;
            Intent cacheIntent = new Intent("com.garvalix.anak12345.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null. onStop unregisters
        // them and nulls the fields, so every start registers one fresh set. The filters list
        // every action that the matching onReceive handles.
        if (audioReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.garvalix.anak12345.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.garvalix.anak12345.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.garvalix.anak12345.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.garvalix.anak12345.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.garvalix.anak12345.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                AudioCacheService.registerAppReceiver(this, audioReceiver, audioFilter);
            }
        }

        if (downloadReceiver == null)
        {
            IntentFilter downloadFilter = new IntentFilter("com.garvalix.anak12345.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.garvalix.anak12345.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.garvalix.anak12345.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.garvalix.anak12345.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null)
            {
                AudioCacheService.registerAppReceiver(this, downloadReceiver, downloadFilter);
            }
        }

        if (cacheReceiver == null)
        {
            IntentFilter cacheFilter = new IntentFilter("com.garvalix.anak12345.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.garvalix.anak12345.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.garvalix.anak12345.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.garvalix.anak12345.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.garvalix.anak12345.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.garvalix.anak12345.AudioCache.broadcast.ERROR");
            cacheFilter.addAction("com.garvalix.anak12345.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.garvalix.anak12345.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
            {
                AudioCacheService.registerAppReceiver(this, cacheReceiver, cacheFilter);
            }
        }

        // This looks the seek bar up again, which onStop cleared. If the audio service is not
        // connected yet, it does little; onServiceConnected calls it again once the bind
        // completes.
        syncSeekBar();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // setIntent makes later getIntent calls, such as the one in onStart, see the new extras.
        // The playlist is replaced only when the manager has one. A TRACK_INDEX of -1 keeps the
        // episode already shown.
        if (intent != null)
        {
            setIntent(intent);
            Playlist managerPlaylist = Podcast30643_PlaylistManager.getCurrentPlaylist();
            if (managerPlaylist != null)
            {
                playlist = managerPlaylist;
            }
            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrackIndex != -1)
            {
                loadTrack(newTrackIndex);
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The cache is saved under the same file name the cache connection switches to and the
        // LOADED handler filters on. This must run before the unbinding below, which nulls
        // audioCacheService; when the service is not bound, a SAVE_CACHE intent started through
        // startService does the save instead.
        if (audioCacheService != null)
        {
            audioCacheService.startSave("Podcast30643_cache.dat");
        }
        else
        {
            Intent saveIntent = new Intent("com.garvalix.anak12345.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            saveIntent.putExtra("com.garvalix.anak12345.extra.FILENAME", "Podcast30643_cache.dat");
            startService(saveIntent);
        }

        // unbindService is called even while the bind is only pending, which cancels a connection
        // that has not arrived yet. Clearing both flags lets the next onStart bind again.
        if (audioBound || audioBindPending)
        {
            unbindService(audioConnection);
            audioBound = false;
            audioBindPending = false;
            audioService = null;
        }

        if (audioCacheBound || audioCacheBindPending)
        {
            unbindService(cacheConnection);
            audioCacheBound = false;
            audioCacheBindPending = false;
            audioCacheService = null;
        }

        // Nulling each receiver lets onStart register a new one. While stopped, no broadcasts
        // reach this screen.
        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloadReceiver != null)
        {
            unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }

        if (cacheReceiver != null)
        {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // statusText and seekBar are cleared so the next use finds them again. The other cached
        // views, totalTimeText, currentTimeText, the buttons and downloadProgress, stay set.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        // finish is called before the default back handling.
        finish();
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Read back in onCreate. -1 is saved when no episode was loaded.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.garvalix.anak12345.R.menu.podcast_episode_options_menu, menu);

        // The item references are kept so onPrepareOptionsMenu, updateGotoItem and
        // updateDownloadItems can change their visibility later. Any of them is null if the menu
        // resource lacks that id, and every use checks for null.
        goToTrackItem = menu.findItem(com.garvalix.anak12345.R.id.goto_current_track);
        downloadItem = menu.findItem(com.garvalix.anak12345.R.id.download);
        cancelDownloadItem = menu.findItem(com.garvalix.anak12345.R.id.cancel_download);
        deleteItem = menu.findItem(com.garvalix.anak12345.R.id.delete);

        // While sharing is enabled, the share item is forced into the toolbar as an action with
        // its own icon. Otherwise it is removed, so findItem for it returns null afterwards.
        if (shareEnabled)
        {
            MenuItem shareItem = menu.findItem(com.garvalix.anak12345.R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.garvalix.anak12345.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(com.garvalix.anak12345.R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // "Go to current track" shows when this playlist matches the service's, the playlist has a
        // current index, and that index is not the one on screen. For example, with the service on
        // track 3 and the screen on track 5, it is visible, and choosing it loads track 3. Without
        // a bound service or a playlist, it is hidden.
        if (goToTrackItem != null)
        {
            if (playlist != null && audioService != null)
            {
                boolean playlistActive = playlist.matches(audioService.getPlaylist());
                int currentServiceTrack = playlist.getCurrentIndex();
                goToTrackItem.setVisible(playlistActive && currentServiceTrack != -1 && currentServiceTrack != trackIndex);
            }
            else
            {
                goToTrackItem.setVisible(false);
            }
        }

        // Download shows for a remote, uncached episode whose cache state canDownload accepts.
        // Cancel shows for a remote, uncached episode that is queued or downloading. Delete shows
        // for a remote episode already in the cache. When downloads are disabled or the cache
        // service is unbound, all three are hidden.
        if (downloadsEnabled && audioCacheService != null && playlist != null)
        {
            String currentUri = getCurrentUri();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean isUrlEpisode = currentItem != null && currentItem.isRemote() && !audioCacheService.isCached(currentUri);

            if (downloadItem != null)
            {
                boolean isVisible = isUrlEpisode && canDownload(currentUri);
                downloadItem.setVisible(isVisible);
            }

            if (cancelDownloadItem != null)
            {
                boolean isVisible = isUrlEpisode && isDownloading(currentUri);
                cancelDownloadItem.setVisible(isVisible);
            }

            if (deleteItem != null)
            {
                boolean isVisible = currentItem != null && currentItem.isRemote() && audioCacheService.isCached(currentUri);
                deleteItem.setVisible(isVisible);
            }
        }
        else
        {
            if (downloadItem != null) { downloadItem.setVisible(false); }
            if (cancelDownloadItem != null) { cancelDownloadItem.setVisible(false); }
            if (deleteItem != null) { deleteItem.setVisible(false); }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId())
        {
            // This loads the playlist's current index, which is the service's position once
            // audioConnection has adopted the service's list.
            case com.garvalix.anak12345.R.id.goto_current_track:
            {
                if (playlist != null)
                {
                    int currentServiceTrack = playlist.getCurrentIndex();
                    if (currentServiceTrack != -1)
                    {
                        loadTrack(currentServiceTrack);
                    }
                    else
                    {
                        Toast.makeText(this, com.garvalix.anak12345.R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, com.garvalix.anak12345.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }

            case com.garvalix.anak12345.R.id.download:
            {
                // When the cache service is bound, it is called directly. Otherwise a DOWNLOAD
                // intent with the same uri and AUTOPLAY false starts it, mirroring the false third
                // argument here.
                if (audioCacheService != null)
                {
                    audioCacheService.download(getCurrentUri(), false, false);
                }
                else
                {
                    Intent downloadIntent = new Intent("com.garvalix.anak12345.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.garvalix.anak12345.extra.FROM_URI", getCurrentUri());
                    downloadIntent.putExtra("com.garvalix.anak12345.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                break;
            }

            case com.garvalix.anak12345.R.id.cancel_download:
            {
                if (audioCacheService != null)
                {
                    // There is no intent fallback for cancel, so nothing happens while the cache
                    // service is unbound.
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                break;
            }

            case com.garvalix.anak12345.R.id.delete:
            {
                if (audioCacheService != null)
                {
                    audioCacheService.deleteCachedFile(getCurrentUri());
                }
                else
                {
                    Intent deleteIntent = new Intent("com.garvalix.anak12345.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.garvalix.anak12345.extra.FROM_URI", getCurrentUri());
                    startService(deleteIntent);
                }
                break;
            }

            case com.garvalix.anak12345.R.id.share:
            {
                // The share text is built as "title (album, artist, date) uri". Missing parts
                // are dropped together with their comma, and the date is included only if
                // DateParser parses it. Without a playlist the text is the podcast title alone,
                // and without an item it is empty.
                String title = "";
                String podcastTitle = getTitle().toString();

                if (playlist != null)
                {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null)
                    {
                        String episodeTitle = currentItem.title;
                        String album = currentItem.album;
                        String artistText = currentItem.artist;
                        String dateStamp = currentItem.pubDate;

                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasArtistText = artistText != null && artistText.length() > 0;
                        boolean hasDateStamp = dateStamp != null && dateStamp.length() > 0;

                        // Worked example: episode "Ep 1", album "Show", artist "Host", no date
                        // gives "Ep 1 (Show, Host) <uri>". If only a date is present and
                        // DateParser returns null, the parentheses stay empty. If no album, artist
                        // or date is present, the text is just the episode title and the uri.
                        if (hasAlbum || hasArtistText || hasDateStamp)
                        {
                            title += episodeTitle + " (";

                            if (hasAlbum)
                            {
                                title += album;
                                if (hasArtistText)
                                {
                                    title += ", " + artistText;
                                }
                                if (hasDateStamp)
                                {
                                    Date parsedDate = DateParser.parse(dateStamp);
                                    if (parsedDate != null)
                                    {
                                        String formattedDate = DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                        title += ", " + formattedDate;
                                    }
                                }
                            }
                            else if (hasArtistText)
                            {
                                title += artistText;
                                if (hasDateStamp)
                                {
                                    Date parsedDate = DateParser.parse(dateStamp);
                                    if (parsedDate != null)
                                    {
                                        String formattedDate = DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                        title += ", " + formattedDate;
                                    }
                                }
                            }
                            else if (hasDateStamp)
                            {
                                Date parsedDate = DateParser.parse(dateStamp);
                                if (parsedDate != null)
                                {
                                    String formattedDate = DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    title += formattedDate;
                                }
                            }

                            title += ")";
                        }
                        else
                        {
                            title += episodeTitle;
                        }

                        // The uri is appended after a space, so a null uri would add the text
                        // "null".
                        title += " ";
                        title += currentItem.uri;
                    }
                }
                else
                {
                    title = podcastTitle;
                }

                // The text is sent as plain text through ACTION_SEND, wrapped in the listening_to
                // string resource.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(com.garvalix.anak12345.R.string.listening_to, title));
                startActivity(shareIntent);
                break;
            }

            case com.garvalix.anak12345.R.id.rewind:
            {
                // The rewind acts only while the service holds this playlist. The cache index is
                // reset for the playlist's current item, which is the service's track. The
                // on-screen seek bar is reset only when that track is also the one displayed, so
                // rewinding while viewing another episode leaves its saved position alone.
                if (isPlaylistActive())
                {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                        {
                            audioCacheService.setIndex(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackActive())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            }

            case com.garvalix.anak12345.R.id.stop:
            {
                if (isPlaylistActive())
                {
                    // Stop is sent as a STOP intent through startService rather than through the
                    // binder, so it reaches the service whether or not it is bound.
                    Intent stopIntent = new Intent("com.garvalix.anak12345.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                break;
            }

            case com.garvalix.anak12345.R.id.preferences:
            {
                // PodcastPreferences is the screen whose play mode onStart reads back.
                Intent prefsIntent = new Intent(this, PodcastPreferences.class);
                startActivity(prefsIntent);
                break;
            }

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    private static void addMenuItem(ContextMenu menu, int itemId, int titleResId)
    {
        // An item is added only if the menu has no item with that id yet, so calling this twice
        // with one id adds it once.
        if (menu.findItem(itemId) == null)
        {
            menu.add(0, itemId, 0, titleResId);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Entries are added only when the cache service is bound and a playlist is loaded;
        // otherwise the menu has just its header. The numeric ids 11 to 19 are the cases in
        // onContextItemSelected.
        if (menu != null)
        {
            menu.setHeaderTitle(com.garvalix.anak12345.R.string.audio_context_menu_title);

            String currentUri;
            AudioItem currentItem;
            boolean shouldShow;

            if (audioCacheService != null && (playlist != null))
            {
                currentItem = playlist.getItem(trackIndex);
                if (currentItem != null && currentItem.isRemote() && !audioCacheService.isCached(getCurrentUri()))
                {
                    // This branch is for a remote episode not yet in the cache. It offers download
                    // and play (11) and download (12) when downloads are enabled and the state
                    // allows it, and cancel (13) while the episode is queued or downloading.
                    if (downloadsEnabled && canDownload(getCurrentUri()))
                    {
                        addMenuItem(menu, 11, com.garvalix.anak12345.R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, com.garvalix.anak12345.R.string.audio_context_menu_download);
                    }

                    if (isDownloading(getCurrentUri()))
                    {
                        addMenuItem(menu, 13, com.garvalix.anak12345.R.string.audio_context_menu_cancel_download);
                    }

                    // Streaming is offered only while the episode is not already streaming, downloading or playing
                    shouldShow = false;
                    currentUri = getCurrentUri();
                    if (audioCacheService != null)
                    {
                        CacheState cacheState = audioCacheService.getStatus(currentUri);
                        shouldShow = cacheState != CacheState.STREAMING && cacheState != CacheState.DOWNLOADING
                                && cacheState != CacheState.DOWNLOADED && cacheState != CacheState.PLAYING
                                && cacheState != CacheState.PAUSED;
                    }

                    if (shouldShow)
                    {
                        addMenuItem(menu, 14, com.garvalix.anak12345.R.string.audio_context_menu_stream);
                    }

                    // isCurrentTrackActive returns false when audioService is null, so the &&
                    // stops before audioService is dereferenced. Pause (16) needs this episode
                    // playing; stop (17) needs it playing or paused.
                    if (isCurrentTrackActive() && audioService.isPlaying())
                    {
                        addMenuItem(menu, 16, com.garvalix.anak12345.R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        addMenuItem(menu, 17, com.garvalix.anak12345.R.string.audio_context_menu_stop);
                    }
                }
                else
                {
                    // This branch is for a local, asset or cached episode. Play (15) shows unless
                    // this exact episode is playing.
                    if (audioService != null)
                    {
                        if (!isCurrentTrackActive() || !audioService.isPlaying())
                        {
                            addMenuItem(menu, 15, com.garvalix.anak12345.R.string.audio_context_menu_play);
                        }
                        if (isCurrentTrackActive() && audioService.isPlaying())
                        {
                            addMenuItem(menu, 16, com.garvalix.anak12345.R.string.audio_context_menu_pause);
                        }
                        if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
                        {
                            addMenuItem(menu, 17, com.garvalix.anak12345.R.string.audio_context_menu_stop);
                        }
                    }
                    else
                    {
                        // With no audio service, isCurrentTrackActive is false, so the first
                        // operand is true and play is added without touching audioService.
                        if (!isCurrentTrackActive() || !audioService.isPlaying())
                        {
                            addMenuItem(menu, 15, com.garvalix.anak12345.R.string.audio_context_menu_play);
                        }
                    }
                }

                // Rewind (18) is offered only when the seek bar shows a position past zero. The
                // seekBar field is null after onStop until something looks it up again.
                if (seekBar != null && seekBar.getProgress() > 0)
                {
                    addMenuItem(menu, 18, com.garvalix.anak12345.R.string.audio_context_menu_rewind);
                }

                // Delete (19) depends only on the cache holding the uri, not on downloadsEnabled.
                if (audioCacheService.isCached(getCurrentUri()))
                {
                    addMenuItem(menu, 19, com.garvalix.anak12345.R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId())
        {
            case 11:
            {
                if (audioCacheService != null)
                {
                    // The true third argument pairs with AUTOPLAY true in the intent fallback.
                    // When a DOWNLOADED or ALREADY_IN_CACHE broadcast for this uri carries
                    // AUTOPLAY true, AudioCacheServiceReceiver starts playback.
                    audioCacheService.download(getCurrentUri(), false, true);
                }
                else
                {
                    Intent downloadIntent = new Intent("com.garvalix.anak12345.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.garvalix.anak12345.extra.FROM_URI", getCurrentUri());
                    downloadIntent.putExtra("com.garvalix.anak12345.extra.AUTOPLAY", true);
                    startService(downloadIntent);
                }
                getActivityTitleForAnalytics();
                break;
            }

            case 12:
            {
                if (audioCacheService != null)
                {
                    audioCacheService.download(getCurrentUri(), false, false);
                }
                else
                {
                    Intent downloadIntent = new Intent("com.garvalix.anak12345.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.garvalix.anak12345.extra.FROM_URI", getCurrentUri());
                    downloadIntent.putExtra("com.garvalix.anak12345.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                break;
            }

            case 13:
            {
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                break;
            }

            case 14:
            {
                // Entry 14 forces streaming whatever the saved play mode is; entry 15 below uses
                // the preference.
                playTrack(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                break;
            }

            case 15:
            {
                playTrack(playMode);
                getActivityTitleForAnalytics();
                break;
            }

            case 16:
            {
                // Pause acts only when the service is on this episode, and pausePlayback checks
                // this again.
                if (isCurrentTrackActive())
                {
                    pausePlayback();
                }
                break;
            }

            case 17:
            {
                // Stop and rewind mirror the options-menu cases of the same name, including the
                // rule that the cache index is reset for the service's current item.
                if (isPlaylistActive())
                {
                    Intent stopIntent = new Intent("com.garvalix.anak12345.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                break;
            }

            case 18:
            {
                if (isPlaylistActive())
                {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                        {
                            audioCacheService.setIndex(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackActive())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            }

            case 19:
            {
                if (audioCacheService != null)
                {
                    audioCacheService.deleteCachedFile(getCurrentUri());
                }
                else
                {
                    Intent deleteIntent = new Intent("com.garvalix.anak12345.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.garvalix.anak12345.extra.FROM_URI", getCurrentUri());
                    startService(deleteIntent);
                }
                break;
            }

            default:
                handled = super.onContextItemSelected(item);
                break;
        }

        return handled;
    }

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is a ServiceBinder whose serviceReference can yield null. Then nothing is
            // marked bound, and audioBindPending stays set until onStop.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();

            if (audioService != null)
            {
                audioBound = true;
                syncSeekBar();

                // Three cases follow. If the service holds no list, it gets this playlist and
                // player type 2. If it holds the same list, the screen adopts the service's object
                // so indexes and state are the service's own. If it holds a different list, that
                // list is replaced only when its playbackState is not Preparing, Playing or
                // Paused, which leaves active playback of another list in place.
                if (playlist != null)
                {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList == null || serviceList.size() == 0)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    else if (playlist.matches(serviceList))
                    {
                        playlist = serviceList;
                    }
                    else
                    {
                        AudioService.PlaybackState serviceState = serviceList.playbackState;
                        if (serviceState != AudioService.PlaybackState.Preparing && serviceState != AudioService.PlaybackState.Playing && serviceState != AudioService.PlaybackState.Paused)
                        {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }

                    // This makes onPrepareOptionsMenu run again now that the service is known.
                    supportInvalidateOptionsMenu();

                    // If the service is paused on the episode shown here, the time label starts
                    // blinking at once instead of waiting for the next state broadcast.
                    if (audioService != null && playlist.getCurrentIndex() == trackIndex)
                    {
                        AudioService.PlaybackState state = audioService.playbackState;
                        if (state == AudioService.PlaybackState.Paused)
                        {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null && currentItem.isSameItem(audioService.getCurrentItem()))
                            {
                                startBlinking();
                            }
                        }
                    }
                }
                else
                {
                    // With no playlist of its own, the screen adopts the service's list only when
                    // the player type is 2 and its owner is this class, by exact name or by
                    // containing classNameFragment. It then shows the track the service is on.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2)
                    {
                        // The exact class name or a name that contains the fragment counts as a
                        // match, so playlists owned by this activity class are recognised after
                        // the activity is recreated.
                        String activityClassName = getClass().getName();
                        if (activityClassName.equals(servicePlaylist.className) || activityClassName.contains(servicePlaylist.classNameFragment))
                        {
                            playlist = servicePlaylist;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // audioBindPending is left as it is, so onStop still unbinds this connection.
            audioBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            audioCacheBound = true;

            if (audioCacheService != null)
            {
                // The cache is switched to this podcast's file, the same name onStop saves and the
                // LOADED handler matches.
                audioCacheService.switchFile("Podcast30643_cache.dat");

                if (playlist != null)
                {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null)
                    {
                        // The status always comes from the cache. The position comes from the
                        // cache only when the audio service is not on this exact track; if it is,
                        // syncSeekBar shows the live position instead.
                        syncStatusFor(currentItem.uri);

                        boolean serviceOnThisTrack = false;
                        if (audioService != null)
                        {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            serviceOnThisTrack = playlist.matches(servicePlaylist) && audioService.currentTrackIndex == trackIndex;
                        }

                        if (!serviceOnThisTrack)
                        {
                            syncProgressFor(currentItem.uri);
                        }
                    }
                    // The download items are refreshed once the cache service is available,
                    // because until then updateDownloadItems hides them all.
                    updateDownloadItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            audioCacheBound = false;
            audioCacheService = null;
        }
    };

    private void syncSeekBar()
    {
        // This always looks the view up again, which restores the field that onStop cleared.
        // Nothing else happens without a bound audio service.
        seekBar = (SeekBar)findViewById(com.garvalix.anak12345.R.id.seekbar);
        if (seekBar != null && audioService != null)
        {
            boolean isCurrentTrack = false;
            if (playlist != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                isCurrentTrack = playlist.matches(servicePlaylist) && (audioService.currentTrackIndex == trackIndex);
            }

            // The position has three sources, tried in order. The live player is used when it is
            // prepared and on this track, and only then is the max set from the service's
            // duration. Otherwise the cache's saved index for the uri is used. Otherwise the bar
            // is set to zero. loadTrack sets the max from the item's duration in the other cases.
            if (audioService.isPrepared() && isCurrentTrack)
            {
                seekBar.setMax(audioService.getDuration());

                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition > 0)
                {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(FormatUtils.formatTime(currentPosition));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int totalDuration = audioService.getDuration();
                if (totalDuration > 0)
                {
                    setTotalTime(FormatUtils.formatTime(totalDuration));
                }
                else
                {
                    setTotalTime("0:00");
                }

                // While playing, progressRunnable is scheduled one second ahead, and it keeps
                // rescheduling itself for as long as the service plays.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
            else if (audioCacheService != null)
            {
                // The cached index is shown even for an episode that is not playing, so the bar
                // shows where playback would resume.
                AudioItem currentItem = null;
                if (playlist != null)
                {
                    currentItem = playlist.getItem(trackIndex);
                }

                if (currentItem != null)
                {
                    int cachePosition = audioCacheService.getIndex(currentItem.uri);
                    if (cachePosition > 0)
                    {
                        seekBar.setProgress(cachePosition);
                        setCurrentTime(FormatUtils.formatTime(cachePosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }

            SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only user drags act. A drag seeks the live player only when it is on this
                    // episode, but the label and the cache index are always updated. playTrack
                    // later reads that position back from the bar as SEEK_TO.
                    if (fromUser && audioService != null)
                    {
                        boolean isMatchingTrack = false;
                        if (playlist != null)
                        {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            isMatchingTrack = playlist.matches(servicePlaylist) && (audioService.currentTrackIndex == trackIndex);
                        }

                        if (isMatchingTrack)
                        {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(FormatUtils.formatTime(progress));

                        if (audioCacheService != null)
                        {
                            audioCacheService.setIndex(getCurrentUri(), progress);
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            };

            seekBar.setOnSeekBarChangeListener(seekListener);

            // The buttons show pause only when the service is playing this exact episode.
            boolean isPlaying = audioService.isPlaying() && isCurrentTrack;
            updatePlayPauseButtons(isPlaying);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(com.garvalix.anak12345.R.id.play);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(com.garvalix.anak12345.R.id.pause);
        }
        if (buttonsView == null)
        {
            buttonsView = findViewById(com.garvalix.anak12345.R.id.buttons);
        }

        if (buttonsView != null)
        {
            // A tap anywhere in the buttons row does what the visible button does: pause while
            // playing, play otherwise.
            View.OnClickListener listener = isPlaying ? pauseClickListener : playClickListener;
            buttonsView.setOnClickListener(listener);
        }

        if (playButton != null)
        {
            // With View.GONE the hidden button takes no space and the visible one sits alone
            // in the row.
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    private SeekBar getSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(com.garvalix.anak12345.R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * This is true when the service holds this playlist, on any track. isCurrentTrackActive below
     * also requires the service's track to be the one on screen.
     */
    private boolean isPlaylistActive()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private boolean isCurrentTrackActive()
    {
        if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()))
        {
            return audioService.currentTrackIndex == trackIndex;
        }
        return false;
    }

    /**
     * This returns false when the cache service is unbound. Any state other than QUEUED,
     * DOWNLOADING, DOWNLOADED or PLAYING allows a download, so for example NONE, CANCELLED or
     * ERROR does.
     */
    private boolean canDownload(String fromUri)
    {
        boolean canDownload = false;
        if (audioCacheService != null)
        {
            CacheState cacheState = audioCacheService.getStatus(fromUri);
            if (cacheState != CacheState.QUEUED && cacheState != CacheState.DOWNLOADING
                    && cacheState != CacheState.DOWNLOADED && cacheState != CacheState.PLAYING)
            {
                canDownload = true;
            }
        }
        return canDownload;
    }

    private boolean isDownloading(String fromUri)
    {
        // QUEUED counts as downloading, so cancel is offered before any bytes arrive.
        boolean downloading = false;
        if (audioCacheService != null)
        {
            CacheState cacheState = audioCacheService.getStatus(fromUri);
            if (cacheState == CacheState.QUEUED || cacheState == CacheState.DOWNLOADING)
            {
                downloading = true;
            }
        }
        return downloading;
    }

    private void pausePlayback()
    {
        // Pausing needs the service on this exact episode. The cache records PAUSED before the
        // PAUSE intent is sent, so the cache's status does not wait for a broadcast.
        if (audioService == null || playlist == null)
        {
            return;
        }

        boolean canPause = false;
        Playlist servicePlaylist = audioService.getPlaylist();
        if (playlist.matches(servicePlaylist) && (audioService.currentTrackIndex == trackIndex))
        {
            canPause = true;
        }

        if (canPause)
        {
            String currentUri = getCurrentUri();
            if (audioCacheService != null)
            {
                audioCacheService.setStatus(currentUri, CacheState.PAUSED);
            }
            Intent pauseIntent = new Intent("com.garvalix.anak12345.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }

    private int getSeekPosition()
    {
        int seekPosition = 0;
        if (getSeekBar() != null)
        {
            seekPosition = seekBar.getProgress();
        }
        return seekPosition;
    }

    private void playTrack(PlayMode playMode)
    {
        // This returns without action when there is no playlist or trackIndex is out of range, for
        // example -1 before any episode has loaded.
        if (playlist == null || !playlist.isValidIndex(trackIndex))
        {
            return;
        }

        // The service gets this playlist, player type 2 and cache use before any PLAY intent is
        // sent, so the TRACK_INDEX extra refers to this list.
        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
        }

        String currentUri;
        int seekPosition;
        AudioItem currentItem = playlist.getItem(trackIndex);

        if (currentItem != null)
        {
            // Local files and assets are played at once from the seek bar's position. That same
            // position is stored as the cache index, so the two agree. For example, a bar at 90000
            // sends SEEK_TO 90000 and stores 90000.
            if (currentItem.isLocalFile() || currentItem.isAsset())
            {
                Intent playIntent = new Intent("com.garvalix.anak12345.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                playIntent.putExtra("com.garvalix.anak12345.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.garvalix.anak12345.extra.PLAYER_TYPE", 2);
                seekPosition = getSeekPosition();
                playIntent.putExtra("com.garvalix.anak12345.extra.SEEK_TO", seekPosition);
                if (audioCacheService != null)
                {
                    audioCacheService.setIndex(currentItem.uri, seekPosition);
                }
                showStatus(CacheState.PLAYING);
                startAndBind(playIntent);
            }
            else if (!currentItem.isLiveStream() && currentItem.isRemote())
            {
                // A remote episode needs the cache service; without it, only a toast is shown.
                // Next, a cached episode plays. An uncached one streams in STREAM mode, or in any
                // other mode is downloaded with autoplay when canDownload allows it.
                if (audioCacheService != null)
                {
                    if (audioCacheService.isCached(currentItem.uri))
                    {
                        Intent playIntent = new Intent("com.garvalix.anak12345.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        playIntent.putExtra("com.garvalix.anak12345.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.garvalix.anak12345.extra.PLAYER_TYPE", 2);
                        seekPosition = getSeekPosition();
                        playIntent.putExtra("com.garvalix.anak12345.extra.SEEK_TO", seekPosition);
                        audioCacheService.setIndex(currentItem.uri, seekPosition);

                        // STREAMING is shown only if the service's current item has this uri and
                        // is already streaming. Otherwise PLAYING is shown.
                        boolean isStreaming = false;
                        if (audioService != null)
                        {
                            AudioItem serviceItem = audioService.getCurrentItem();
                            isStreaming = isCurrentUri(serviceItem.uri) && audioService.isStreaming();
                        }

                        if (isStreaming)
                        {
                            showStatus(CacheState.STREAMING);
                        }
                        else
                        {
                            showStatus(CacheState.PLAYING);
                        }

                        startAndBind(playIntent);
                    }
                    else if (playMode == PlayMode.STREAM)
                    {
                        Intent playIntent = new Intent("com.garvalix.anak12345.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        playIntent.putExtra("com.garvalix.anak12345.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.garvalix.anak12345.extra.PLAYER_TYPE", 2);
                        seekPosition = getSeekPosition();
                        playIntent.putExtra("com.garvalix.anak12345.extra.SEEK_TO", seekPosition);
                        audioCacheService.setIndex(currentItem.uri, seekPosition);

                        // The status reads PLAYING rather than STREAMING when the service already
                        // plays this uri from a local file.
                        boolean isDownloaded = false;
                        if (audioService != null)
                        {
                            AudioItem serviceItem = audioService.getCurrentItem();
                            isDownloaded = isCurrentUri(serviceItem.uri) && audioService.isPlayingLocalFile();
                        }

                        if (isDownloaded)
                        {
                            showStatus(CacheState.PLAYING);
                        }
                        else
                        {
                            showStatus(CacheState.STREAMING);
                        }

                        startAndBind(playIntent);
                    }
                    else if (canDownload(currentItem.uri))
                    {
                        // An empty uri cannot be downloaded, so playTrack returns without a
                        // message.
                        currentUri = currentItem.uri;
                        if (currentUri == null || currentUri.length() <= 0)
                        {
                            return;
                        }

                        // The download needs writable external storage. The seek position is
                        // stored first, so the autoplay that starts after the download can use it.
                        if (StorageUtils.isExternalStorageWritable())
                        {
                            audioCacheService.setIndex(currentItem.uri, getSeekPosition());
                            // A false result from download shows a toast; the status label stays
                            // unchanged.
                            if (!audioCacheService.download(currentUri, false, true))
                            {
                                Toast.makeText(this, com.garvalix.anak12345.R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, com.garvalix.anak12345.R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, com.garvalix.anak12345.R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void startAndBind(Intent intent)
    {
        // startService keeps the service running beyond the binding. The bind is requested only if
        // none has completed. When the service is already bound, the seek bar syncs at once;
        // otherwise onServiceConnected does it.
        startService(intent);
        if (!audioBound)
        {
            audioBindPending = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            syncSeekBar();
        }
    }

    /**
     * With no playlist, or no item at trackIndex, this returns "". Every receiver requires a
     * non-empty uri, so that result never matches a broadcast.
     */
    private String getCurrentUri()
    {
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            return item != null ? item.uri : "";
        }
        return "";
    }

    private boolean isCurrentUri(String uri)
    {
        // Null and empty strings never match, so an empty getCurrentUri result cannot equal a
        // broadcast's uri.
        return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
    }

    private void showStatus(CacheState cacheState)
    {
        if (statusText == null)
        {
            statusText = (TextView)findViewById(com.garvalix.anak12345.R.id.status_text);
        }
        if (statusText != null)
        {
            String statusLabel;
            // STOPPED and READY clear the label. Every other state shows its display text.
            if (cacheState == CacheState.STOPPED || cacheState == CacheState.READY)
            {
                statusLabel = "";
            }
            else
            {
                statusLabel = cacheState.getDisplayText(this);
                statusText.setText(statusLabel);
                return;
            }
            statusText.setText(statusLabel);
        }
    }

    private void showStatusMessage(String message)
    {
        // This shows free text, such as buffering, download progress or errors, instead of a
        // state's display text.
        if (statusText == null)
        {
            statusText = (TextView)findViewById(com.garvalix.anak12345.R.id.status_text);
        }
        if (statusText != null)
        {
            statusText.setText(message);
        }
    }

    private void loadTrack(int index)
    {
        // Without a playlist, or when the index has no item, for example -1, trackIndex and the
        // screen are left unchanged.
        if (playlist == null)
        {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item == null)
        {
            return;
        }

        trackIndex = index;

        String title = item.title;
        String description = item.description;

        // A parseable date is shown relative to now, at minute resolution and abbreviated. An
        // unparseable value is shown as the raw string, and an empty one hides the date label.
        String dateStamp = "";
        if (item.pubDate != null && item.pubDate.length() > 0)
        {
            Date parsedDate = DateParser.parse(item.pubDate);
            Date now = new Date();
            if (parsedDate != null)
            {
                long time = parsedDate.getTime();
                long nowMillis = now.getTime();
                dateStamp = DateUtils.getRelativeTimeSpanString(time, nowMillis, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            }
            else
            {
                dateStamp = item.pubDate;
            }
        }
        else
        {
            dateStamp = "";
        }

        TextView titleView = (TextView)findViewById(com.garvalix.anak12345.R.id.title_text);
        if (titleView != null)
        {
            titleView.setText(title);
        }

        TextView trackText = (TextView)findViewById(com.garvalix.anak12345.R.id.track_text);
        if (trackIndex != -1 && playlist != null)
        {
            // The displayed number is one-based. For index 0 in a 12-item playlist, x_of_y
            // receives 1 and 12.
            String trackCountText = getString(com.garvalix.anak12345.R.string.x_of_y, trackIndex + 1, playlist.size());
            if (trackText != null)
            {
                trackText.setText(trackCountText);
                trackText.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (trackText != null)
            {
                trackText.setVisibility(View.GONE);
            }
        }

        TextView dateText = (TextView)findViewById(com.garvalix.anak12345.R.id.date_text);
        if (dateStamp != null && dateStamp.length() > 0)
        {
            if (dateText != null)
            {
                dateText.setText(dateStamp);
                dateText.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (dateText != null)
            {
                dateText.setVisibility(View.GONE);
            }
        }

        // A null description is replaced by the no_description string; an empty one is shown as it
        // is.
        TextView descriptionText = (TextView)findViewById(com.garvalix.anak12345.R.id.description_text);
        if (descriptionText != null)
        {
            if (description != null)
            {
                descriptionText.setText(description);
            }
            else
            {
                descriptionText.setText(getString(com.garvalix.anak12345.R.string.no_description));
            }
        }

        TextView artistHeading = (TextView)findViewById(com.garvalix.anak12345.R.id.artist_heading);
        View artistLine = findViewById(com.garvalix.anak12345.R.id.artist_line);
        TextView artistText = (TextView)findViewById(com.garvalix.anak12345.R.id.artist_text);

        String artistInfo = "";
        if (artistInfo.length() > 0)
        {
            if (artistHeading != null)
            {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null)
            {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null)
            {
                artistText.setText(artistInfo);
                artistText.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (artistHeading != null)
            {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null)
            {
                artistLine.setVisibility(View.GONE);
            }
            if (artistText != null)
            {
                artistText.setVisibility(View.GONE);
            }
        }

        // The status and saved position come from the cache before the live state below can
        // override them. The position changes only when the cache holds a value above zero.
        syncStatusFor(item.uri);
        syncProgressFor(item.uri);

        // The bar's max is the item duration times 1000, to match the scale of the positions it
        // shows. For example, a duration of 125 becomes a max of 125000.
        if (item.duration > 0)
        {
            setTotalTime(FormatUtils.formatDuration(item.duration));

            if (getSeekBar() != null)
            {
                seekBar.setMax(item.duration * 1000);
            }
        }

        // The menu items are rechecked because the episode on screen changed.
        updateGotoItem();
        updateDownloadItems();

        // A service on another track leaves this one idle.
        if (isCurrentTrackActive())
        {
            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);

            // Each state gets the same treatment as in the STATE_CHANGED broadcast handler. For
            // Playing and Stopped, the label shows the cache's status when it has one.
            AudioService.PlaybackState playbackState = audioService.getPlaybackState();

            if (playbackState == AudioService.PlaybackState.Playing)
            {
                syncSeekBar();
                stopBlinking();
                CacheState activeState = resolveState(getCurrentUri(), CacheState.PLAYING);
                showStatus(activeState);
            }
            else if (playbackState == AudioService.PlaybackState.Paused)
            {
                startBlinking();
                showStatus(CacheState.PAUSED);
            }
            else if (playbackState == AudioService.PlaybackState.Stopped)
            {
                resetProgress();
                stopBlinking();
                CacheState stoppedState = resolveState(getCurrentUri(), CacheState.STOPPED);
                showStatus(stoppedState);
            }
            else if (playbackState == AudioService.PlaybackState.Preparing)
            {
                // Buffering is shown only for a remote episode that is not cached, since a cached
                // file is read from local storage.
                stopBlinking();

                if (playlist != null)
                {
                    AudioItem currentItem = null;
                    currentItem = playlist.getItem(trackIndex);

                    if (currentItem != null && currentItem.isRemote())
                    {
                        boolean isCached = audioCacheService != null && audioCacheService.isCached(currentItem.uri);

                        if (!isCached)
                        {
                            String bufferingText = getString(com.garvalix.anak12345.R.string.buffering);
                            showStatusMessage(bufferingText);
                        }
                    }
                }
            }
        }
        else if (audioService != null)
        {
            // The audio service is on another episode, so this one shows play and a steady label.
            updatePlayPauseButtons(false);
            stopBlinking();
        }

        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(ActivityRegistry.getActivityTitle(this, appIndex)).append(")");
    }

    private void resetProgress()
    {
        // The bar goes back to zero and the label to "0:00"; the saved cache index is not changed
        // here.
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(com.garvalix.anak12345.R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updateGotoItem()
    {
        // The item is shown while the service plays a different track of this playlist. Visibility
        // is set only when it changes, and the invalidation that follows makes
        // onPrepareOptionsMenu run again, which recomputes it with its own test.
        if (goToTrackItem == null)
        {
            return;
        }

        // Shown only while the service plays another track of this playlist
        boolean shouldShow = audioService != null && trackIndex != -1 && isPlaylistActive()
                && !(playlist != null && playlist.getCurrentIndex() == trackIndex);

        if (goToTrackItem.isVisible() != shouldShow)
        {
            goToTrackItem.setVisible(shouldShow);
            supportInvalidateOptionsMenu();
        }
    }

    private void updateDownloadItems()
    {
        // anyChanged collects whether any item flipped, so the options menu is invalidated at most
        // once per call and not at all when nothing changed.
        boolean anyChanged = false;
        if (audioCacheService == null || playlist == null)
        {
            if (downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                anyChanged = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                anyChanged = true;
            }
            if (deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                anyChanged = true;
            }
        }
        else
        {
            String currentUri = getCurrentUri();
            AudioItem currentItem = playlist.getItem(trackIndex);
            // The three rules match onPrepareOptionsMenu, except that cancel here requires
            // DOWNLOADING exactly, while isDownloading also accepts QUEUED.
            boolean isUrlEpisode = currentItem != null && currentItem.isRemote() && !audioCacheService.isCached(currentUri);

            if (downloadItem != null)
            {
                boolean currentShown = downloadItem.isVisible();
                boolean shouldShow = isUrlEpisode && canDownload(currentUri);
                if (currentShown != shouldShow)
                {
                    downloadItem.setVisible(shouldShow);
                    anyChanged = true;
                }
            }

            if (cancelDownloadItem != null)
            {
                boolean currentShown = cancelDownloadItem.isVisible();
                boolean shouldShow = isUrlEpisode && (audioCacheService != null && audioCacheService.getStatus(currentUri) == CacheState.DOWNLOADING);
                if (currentShown != shouldShow)
                {
                    cancelDownloadItem.setVisible(shouldShow);
                    anyChanged = true;
                }
            }

            if (deleteItem != null)
            {
                boolean shouldShow = currentItem != null && currentItem.isRemote() && audioCacheService.isCached(currentUri);
                if (deleteItem.isVisible() != shouldShow)
                {
                    deleteItem.setVisible(shouldShow);
                    anyChanged = true;
                }
            }
        }

        if (anyChanged)
        {
            supportInvalidateOptionsMenu();
        }
    }

    private CacheState resolveState(String uri, CacheState fallback)
    {
        // The cache status is used unless it is NONE or the service is unbound; then the fallback
        // is returned. For example, a DOWNLOADED episode that plays shows DOWNLOADED rather than
        // PLAYING.
        CacheState state = CacheState.NONE;
        if (audioCacheService != null)
        {
            state = audioCacheService.getStatus(uri);
        }
        return state == CacheState.NONE ? fallback : state;
    }

    private void syncStatusFor(String uri)
    {
        // This does nothing while the cache service is unbound, so the label keeps its text.
        if (audioCacheService != null)
        {
            CacheState state = audioCacheService.getStatus(uri);
            showStatus(state);
        }
    }

    private void syncProgressFor(String uri)
    {
        // Only positions above zero are applied, so a zero or missing index leaves the bar where
        // it is.
        if (audioCacheService != null)
        {
            int progress = audioCacheService.getIndex(uri);
            if (progress > 0 && getSeekBar() != null)
            {
                seekBar.setProgress(progress);
                setCurrentTime(FormatUtils.formatTime(progress));
            }
        }
    }

    private void setTotalTime(String totalTime)
    {
        // The label is looked up once and cached. onStop does not clear this field.
        if (totalTimeText == null)
        {
            totalTimeText = (TextView)findViewById(com.garvalix.anak12345.R.id.time_total);
        }
        if (totalTimeText != null)
        {
            totalTimeText.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime)
    {
        if (currentTimeText == null)
        {
            currentTimeText = (TextView)findViewById(com.garvalix.anak12345.R.id.time_current);
        }
        if (currentTimeText != null)
        {
            currentTimeText.setText(currentTime);
        }
    }

    private void startBlinking()
    {
        // The pause blink relies on blinkTimer, which repeatedly runs the runnable defined below.
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    private void stopBlinking()
    {
        // The label is forced visible after stopping, so a stop during the hidden half of a blink
        // does not leave it hidden. Nothing happens until setCurrentTime has cached the label.
        if (blinkTimer != null && currentTimeText != null)
        {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    // Toggles the current time label while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick flips the label's visibility and then the flag, so successive ticks
            // alternate between hidden and shown.
            if (currentTimeText != null)
            {
                if (blinkVisible)
                {
                    currentTimeText.setVisibility(View.VISIBLE);
                }
                else
                {
                    // View.INVISIBLE keeps the label's space so neighbouring views do
                    // not shift while it blinks.
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            // The loop ends when the seek bar was cleared by onStop, the service is gone, or it is
            // neither playing nor paused.
            if (seekBar == null || audioService == null || (!audioService.isPlaying() && !audioService.isPaused()))
            {
                return;
            }

            int currentPosition;
            Playlist servicePlaylist = null;
            boolean isMatchingTrack = false;
            if (playlist != null)
            {
                servicePlaylist = audioService.getPlaylist();
                isMatchingTrack = playlist.matches(servicePlaylist);
            }

            // The position is applied only when the service is on this playlist and this episode,
            // so a viewer of another episode keeps its own bar.
            boolean shouldUpdate = false;
            if (isMatchingTrack && audioService.currentTrackIndex == trackIndex)
            {
                shouldUpdate = true;
            }

            if (shouldUpdate)
            {
                currentPosition = audioService.getCurrentPosition();
                if (currentPosition > 0)
                {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(FormatUtils.formatTime(currentPosition));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }

            // The runnable reposts itself every second only while playing. A paused tick updates
            // once and then stops the loop.
            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    private final class PlayClickListener implements View.OnClickListener
    {
        private PlayClickListener()
        {
        }

        @Override
        public final void onClick(View view)
        {
            // Play uses the play mode loaded in onStart.
            playTrack(playMode);
            getActivityTitleForAnalytics();
        }
    }

    private final class PauseClickListener implements View.OnClickListener
    {
        private PauseClickListener()
        {
        }

        @Override
        public final void onClick(View view)
        {
            pausePlayback();
        }
    }

    /**
     * Handles broadcasts from the audio service: playback state, position, track changes and
     * errors. Each updates the screen only when it concerns the episode shown.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.garvalix.anak12345.broadcast.STATE_CHANGED".equals(action))
            {
                // A missing player type reads as 0, which fails the check below.
                String stateValue = intent.getStringExtra("com.garvalix.anak12345.extra.STATE");
                int playerType = intent.getIntExtra("com.garvalix.anak12345.extra.PLAYER_TYPE", 0);
                AudioItem broadcastItem = intent.getParcelableExtra("com.garvalix.anak12345.extra.CURRENT_ITEM");

                // The state is applied only for player type 2 when the playlist's current item is
                // the episode on screen and equals the broadcast item. Any other state broadcast,
                // such as one from another player type or another track, resets this screen to
                // idle: bar at zero, play button, steady label.
                if (playerType == 2 && playlist != null && broadcastItem != null
                        && playlist.getCurrentIndex() == trackIndex && broadcastItem.isSameItem(playlist.getCurrentItem()))
                {
                    // Enum.valueOf throws if the STATE extra is missing or names no constant.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);

                    boolean isPlaying = state == AudioService.PlaybackState.Playing;
                    updatePlayPauseButtons(isPlaying);

                    if (state == AudioService.PlaybackState.Playing)
                    {
                        syncSeekBar();
                        stopBlinking();
                        CacheState resolved = resolveState(getCurrentUri(), CacheState.PLAYING);
                        showStatus(resolved);
                    }
                    else if (state == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                        showStatus(CacheState.PAUSED);
                    }
                    else if (state == AudioService.PlaybackState.Stopped)
                    {
                        resetProgress();
                        stopBlinking();
                        CacheState resolved = resolveState(getCurrentUri(), CacheState.STOPPED);
                        showStatus(resolved);
                    }
                    else if (state == AudioService.PlaybackState.Preparing)
                    {
                        stopBlinking();

                        if (playlist != null)
                        {
                            AudioItem currentPlaylistItem = null;
                            currentPlaylistItem = playlist.getItem(trackIndex);

                            if (currentPlaylistItem != null && currentPlaylistItem.isRemote())
                            {
                                boolean isCached = audioCacheService != null && audioCacheService.isCached(currentPlaylistItem.uri);
                                if (!isCached)
                                {
                                    String bufferingText = getString(com.garvalix.anak12345.R.string.buffering);
                                    showStatusMessage(bufferingText);
                                }
                            }
                        }
                    }

                    AudioService.PlaybackState parsedState = AudioService.PlaybackState.valueOf(stateValue);
                    if (parsedState == AudioService.PlaybackState.Playing)
                    {
                        updateGotoItem();
                    }
                }
                else
                {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
            }
            else if ("com.garvalix.anak12345.broadcast.POSITION_CHANGED".equals(action))
            {
                // The FILE extra must equal the uri on screen. The position goes to both the bar
                // and the cache's saved index, so a later play from this screen resumes there.
                String filePath = intent.getStringExtra("com.garvalix.anak12345.extra.FILE");
                if (isCurrentUri(filePath))
                {
                    int seekPosition = intent.getIntExtra("com.garvalix.anak12345.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(FormatUtils.formatTime(seekPosition));
                    }

                    if (audioCacheService != null)
                    {
                        audioCacheService.setIndex(filePath, seekPosition);
                    }
                }
            }
            else if ("com.garvalix.anak12345.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Now-playing text is not shown on this screen
            }
            else if ("com.garvalix.anak12345.broadcast.TRACK_CHANGED".equals(action))
            {
                int newTrackIndex = intent.getIntExtra("com.garvalix.anak12345.extra.TRACK_INDEX", -1);
                // loadTrack leaves the screen unchanged when the index has no item, as with the -1
                // default. An index of another playlist the service holds is ignored.
                if (newTrackIndex != trackIndex && isPlaylistActive())
                {
                    loadTrack(newTrackIndex);
                }
            }
            else if ("com.garvalix.anak12345.broadcast.ERROR".equals(action))
            {
                // ERROR is shown only while the audio service is bound; a null state is not shown.
                if (audioService != null)
                {
                    showStatus(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Handles broadcasts from the cache service: file loaded, downloading, downloaded or already
     * cached, cancelled, error, deleted and status changes. All except LOADED act only for the uri
     * on screen.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.garvalix.anak12345.AudioCache.broadcast.LOADED".equals(action))
            {
                // Only this podcast's cache file counts; loads of other files are ignored.
                String filename = intent.getStringExtra("com.garvalix.anak12345.extra.FILENAME");
                if (filename != null && filename.equals("Podcast30643_cache.dat"))
                {
                    updateDownloadItems();
                }
            }
            else if ("com.garvalix.anak12345.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.garvalix.anak12345.extra.FROM_URI");
                // A download start for this episode refreshes the menu so cancel can show.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    updateDownloadItems();
                }
            }
            else if ("com.garvalix.anak12345.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.garvalix.anak12345.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("com.garvalix.anak12345.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    // The download progress bar is hidden once the file is present, whether it was
                    // just downloaded or already cached.
                    if (downloadProgress == null)
                    {
                        downloadProgress = (ProgressBar)findViewById(com.garvalix.anak12345.R.id.download_progress);
                    }
                    if (downloadProgress != null)
                    {
                        downloadProgress.setVisibility(View.GONE);
                    }

                    updateDownloadItems();

                    // AUTOPLAY false is the default when the extra is absent, so the plain
                    // downloaded path runs.
                    boolean autoPlay = intent.getBooleanExtra("com.garvalix.anak12345.extra.AUTOPLAY", false);
                    if (autoPlay)
                    {
                        // The PLAY intent carries no SEEK_TO. The cache's status is set to
                        // PLAYING, or to PLAYING with the live position when the service is on
                        // this episode.
                        Intent playIntent = new Intent("com.garvalix.anak12345.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        showStatus(CacheState.PLAYING);

                        if (fromUri != null && audioCacheService != null && playlist != null)
                        {
                            // The value stays -1 unless the audio service is on this episode, and
                            // then only the state is recorded.
                            int audioServicePosition = -1;

                            if (isCurrentTrackActive())
                            {
                                audioServicePosition = audioService.getCurrentPosition();
                            }

                            if (audioServicePosition != -1)
                            {
                                audioCacheService.setIndexAndStatus(fromUri, audioServicePosition, CacheState.PLAYING);
                            }
                            else
                            {
                                audioCacheService.setStatus(fromUri, CacheState.PLAYING);
                            }
                        }

                        // The intent targets the on-screen track in player type 2 and binds if the
                        // service is not bound yet.
                        playIntent.putExtra("com.garvalix.anak12345.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.garvalix.anak12345.extra.PLAYER_TYPE", 2);
                        startAndBind(playIntent);
                    }
                    else
                    {
                        // Without autoplay, DOWNLOADED is shown and recorded the same way, keeping
                        // a live position when the service is on this episode.
                        showStatus(CacheState.DOWNLOADED);

                        if (fromUri != null && audioCacheService != null && playlist != null)
                        {
                            int audioServicePosition = -1;
                            if (isCurrentTrackActive())
                            {
                                audioServicePosition = audioService.getCurrentPosition();
                            }

                            if (audioServicePosition != -1)
                            {
                                audioCacheService.setIndexAndStatus(fromUri, audioServicePosition, CacheState.DOWNLOADED);
                            }
                            else
                            {
                                audioCacheService.setStatus(fromUri, CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            }
            else if ("com.garvalix.anak12345.AudioCache.broadcast.CANCELLED".equals(action))
            {
                // A cancelled cache download shows CANCELLED and refreshes the menu so download
                // can show again.
                String fromUri = intent.getStringExtra("com.garvalix.anak12345.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    showStatus(CacheState.CANCELLED);
                    updateDownloadItems();
                }
            }
            else if ("com.garvalix.anak12345.AudioCache.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.garvalix.anak12345.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    // A non-empty message is shown through the error_message string. Otherwise the
                    // ERROR state's own text is shown.
                    String errorMessage = intent.getStringExtra("com.garvalix.anak12345.extra.ERROR_MESSAGE");

                    String statusMessage;
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        statusMessage = context.getString(com.garvalix.anak12345.R.string.error_message, errorMessage);
                        showStatusMessage(statusMessage);
                    }
                    else
                    {
                        showStatus(CacheState.ERROR);
                    }
                    updateDownloadItems();
                }
            }
            else if ("com.garvalix.anak12345.AudioCache.broadcast.DELETED".equals(action))
            {
                // The deleted notice stays for 4500 ms. The status is then rebuilt from the player
                // first, playing or paused, and otherwise from the cache.
                String fromUri = intent.getStringExtra("com.garvalix.anak12345.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    showStatusMessage(context.getString(com.garvalix.anak12345.R.string.status_deleted));

                    if (handler != null)
                    {
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                if (audioService != null)
                                {
                                    if (audioService.isPlaying())
                                    {
                                        showStatus(CacheState.PLAYING);
                                    }
                                    else if (audioService.isPaused())
                                    {
                                        showStatus(CacheState.PAUSED);
                                    }
                                    else if (audioCacheService != null)
                                    {
                                        CacheState cacheState = audioCacheService.getStatus(getCurrentUri());
                                        showStatus(cacheState);
                                    }
                                }
                                else if (audioCacheService != null)
                                {
                                    CacheState cacheState = audioCacheService.getStatus(getCurrentUri());
                                    showStatus(cacheState);
                                }

                                updateDownloadItems();
                            }
                        }, 4500L);
                    }

                    // The toast is shown at once, alongside the delayed status restore.
                    String toastMessage = context.getString(com.garvalix.anak12345.R.string.downloaded_file_deleted);
                    Toast.makeText(Podcast30643_Episode.this, toastMessage, Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.garvalix.anak12345.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                String filePath = intent.getStringExtra("com.garvalix.anak12345.extra.FILE");
                if (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentUri()))
                {
                    // A null STATUS is ignored. Enum.valueOf throws on a name that is not a
                    // CacheState constant.
                    String statusName = intent.getStringExtra("com.garvalix.anak12345.extra.STATUS");
                    if (statusName != null)
                    {
                        CacheState cacheState = CacheState.valueOf(statusName);
                        showStatus(cacheState);
                        updateDownloadItems();
                    }
                }
            }
        }
    }

    /**
     * Handles byte-level download broadcasts: progress, cancellation and errors. Each drives the
     * status text and progress bar for the uri on screen.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.garvalix.anak12345.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.garvalix.anak12345.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    // Missing byte counts read as 0. A total of 0 means the size is unknown, which
                    // selects the bytes-only text below.
                    long progress = intent.getLongExtra("com.garvalix.anak12345.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.garvalix.anak12345.extra.TOTAL_BYTES", 0L);

                    if (total > 0L)
                    {
                        String progressText = FormatUtils.formatDownloadProgress(context, progress, total, context.getString(com.garvalix.anak12345.R.string.downloading_x_of_y_bytesize));
                        showStatusMessage(progressText);

                        // Both byte counts go through the same conversion, so the bar's progress
                        // and max share one scale.
                        int progressBytes = FormatUtils.toProgressValue(progress);
                        int downloadBytes = FormatUtils.toProgressValue(total);

                        if (downloadProgress == null)
                        {
                            downloadProgress = (ProgressBar)findViewById(com.garvalix.anak12345.R.id.download_progress);
                        }
                        if (downloadProgress != null)
                        {
                            downloadProgress.setMax(downloadBytes);
                            downloadProgress.setProgress(progressBytes);

                            // The bar hides itself once the converted progress reaches the
                            // converted total and stays visible before that.
                            int visibility = progressBytes >= downloadBytes ? View.GONE : View.VISIBLE;
                            downloadProgress.setVisibility(visibility);
                        }
                    }
                    else
                    {
                        // With an unknown total, only the downloaded size is shown and the
                        // progress bar is left untouched.
                        String progressText = FormatUtils.formatDownloadedSize(context, progress, context.getString(com.garvalix.anak12345.R.string.downloading_x_bytesize));
                        showStatusMessage(progressText);
                    }
                    updateDownloadItems();
                }
            }
            else if ("com.garvalix.anak12345.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.garvalix.anak12345.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    // Cancelling shows CANCELLED, hides the progress bar and refreshes the menu.
                    showStatus(CacheState.CANCELLED);
                    if (downloadProgress == null)
                    {
                        downloadProgress = (ProgressBar)findViewById(com.garvalix.anak12345.R.id.download_progress);
                    }
                    if (downloadProgress != null)
                    {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateDownloadItems();
                }
            }
            else if ("com.garvalix.anak12345.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.garvalix.anak12345.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    // Errors are shown as with cache errors, with the message when one is given
                    // and the ERROR state otherwise, and the progress bar is hidden.
                    String errorMessage = intent.getStringExtra("com.garvalix.anak12345.extra.ERROR_MESSAGE");

                    String statusMessage;
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        statusMessage = context.getString(com.garvalix.anak12345.R.string.error_message, errorMessage);
                        showStatusMessage(statusMessage);
                    }
                    else
                    {
                        showStatus(CacheState.ERROR);
                    }

                    if (downloadProgress == null)
                    {
                        downloadProgress = (ProgressBar)findViewById(com.garvalix.anak12345.R.id.download_progress);
                    }
                    if (downloadProgress != null)
                    {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateDownloadItems();
                }
            }
        }
    }
}
