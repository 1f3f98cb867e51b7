/*
 * Shows a podcast episode list and drives playback and downloads through two bound services: the
 * audio service and the audio cache service. A playlist manager service is reached by start
 * intents and answers by broadcast. onCreate either builds the playlist directly from string-array
 * resources or asks the manager to load a saved copy or expand a fresh one, and
 * PlaylistManagerReceiver installs whatever the manager delivers and refreshes the adapter.
 * onStart binds both services and registers four broadcast receivers, and onStop releases all of
 * them. The ServiceConnection callbacks reconcile the activity's playlist with the service's and
 * start a CacheSyncTask that matches cache entries against files on disk and the current playback
 * state. Context-menu actions are coded as group ids, track info is fetched by background tasks
 * into dialogs 2 and 3, and ringtone actions pass through write-settings and storage permission
 * checks first.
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

/**
 * Podcast Audio List with streaming and download capabilities
 */

public class Podcast30643 extends AndromoActivity
    implements
        android.view.View.OnClickListener,
        EpisodeListAdapter.OnEpisodeClickListener,
        EpisodeListAdapter.OnContextMenuCreateListener,
        PlaylistAdapterBase.OnPlaylistItemListener,
        PlaylistAdapterBase.OnPlaylistChangeListener
{
    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the static ParentChecker shared by all instances of this class, passing the
        // fixed style key "material".
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Get the parent navigation class names
     *
     * @return Array of parent activity class names
     */
    @Override
    public String [] getParentClassNamesArray()
    {
        // The parent names come from the R.array.activity_000_classes resource, so the
        // up-navigation targets are set in resources rather than in code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast30643_activity_title);
    }

    @Override
    protected void setContentView()
    {
        // The audio_main layout must provide the music_controls stub, the recycler view and the
        // contentAdLayout container, because onCreate looks each of them up by id and uses the
        // results without a null check, apart from the ad container, which is passed on as is.
        setContentView(R.layout.audio_main); 
    }

    /**
     * -1 means "not resolved yet"; onCreate fills it from ActivityRegistry, and both share
     * fallbacks pass it to ActivityRegistry.getActivityTitle to build the default "listening to"
     * text.
     */
    int themeId = -1;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast30643_activity_title);

        // The music controls are inflated from the stub; onClick handles their buttons.
        android.view.ViewStub controls = (android.view.ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the inflated layout, so the play, pause, prev, next and
        // indicator views exist only after inflate(); the findViewById loop below depends on this
        // order and would get null before it.
        controls.setLayoutResource(R.layout.music_controls);
        controls.inflate();
        // Each of these six views routes its taps to onClick, which tells them apart by view id.
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat})
        {
            findViewById(id).setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true); // size does not change - performance gain
        // The layout manager is kept in a field because savePreferences reads the first visible
        // position from it and updateAdapter scrolls it back to the stored position.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The field initializer sets -1 on every new instance, so this lookup runs once per
        // activity instance.
        if (themeId == -1)
        {
            themeId = ActivityRegistry.getActivityIndex(this);
        }

        // Set when a track-info fetch was in progress at save time; it forces a playlist age limit
        // of zero further down, so the saved playlist file is not reused.
        boolean trackInfoChanged = false;

        // Each key read here must match the key written in onSaveInstanceState exactly, including
        // "LastBad7Html"; a mismatch silently yields null, false or the default.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
            {
                trackInfoChanged = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored status text is written straight back into the title view, so an error
            // message shown before a rotation stays visible afterwards.
            statusText = savedInstanceState.getString("StatusText");
            if ( statusText != null )
            {
                setTrackTitle(statusText);
            }

            // These three flags are restored before the playlist decision below, which may
            // overwrite playlistExpandable and needRefreshAction when the manager is idle.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a start without saved state counts as fresh; updateAdapter or the audio
        // ServiceConnection then may start track 0 once and clear the flag.
        isFreshStart = (savedInstanceState == null);

        // When the manager is already loading or expanding, no second request is sent; its result
        // arrives through PlaylistManagerReceiver once onStart registers it.
        if (!Podcast30643_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandable playlists go through the manager service and show the refresh action,
            // while other playlists are built synchronously right here from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30643_track_types, R.array.Podcast30643_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                /*
                    When the track info dialog was showing or its info was being fetched,
                    a saved playlist is not reused: use a timeout of zero.
                    Otherwise a saved playlist up to one day old is accepted.
                 */
                long maxPlaylistAge;

                if ((showingTrackInfo) || (trackInfoChanged))
                {
                    maxPlaylistAge = 0;
                }
                else
                {
                    // 24*60*60*1000 = 86,400,000 milliseconds, which fits in an int before
                    // widening to the long passed to loadPlaylist.
                    maxPlaylistAge = 24*60*60*1000; // 24 hours in milliseconds
                }

                loadPlaylist(maxPlaylistAge);
            }
            else
            {
                // Non-expandable path: the playlist id, modes and class name match those set in
                // expandPlaylist, so both paths configure the playlist the same way.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.playlistId = "Podcast30643/podcast_playlist_651337_647135_30643";
                // The object returned by fromResources replaces the local expander, and the mode
                // fields below are set on that returned object before build().
                playlistExpander = playlistExpander.fromResources(this, R.array.Podcast30643_track_files, R.array.Podcast30643_track_titles, R.array.Podcast30643_track_descriptions, R.array.Podcast30643_track_types);
                playlistExpander.advanceMode = Playlist.AdvanceMode.MANUAL;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.className = "com.garvalix.anak12345.Podcast30643_Episode";
                playlist = playlistExpander.build();
                // The first call creates the adapter; on a fresh start this may also begin
                // playback if the audio service is already bound.
                updateAdapter();
            }
        }
        else
        {
            // While the manager is busy, the expandable flag is only recomputed on a fresh start;
            // after recreation the values restored from the Bundle are kept.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30643_track_types, R.array.Podcast30643_track_files);
            }

            // startRefreshProgress may run before the options menu exists; it then sets
            // startProgressWhenReady so onCreateOptionsMenu starts the spinner later.
            if (Podcast30643_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        }

        // With this stream set, the hardware volume keys change the music volume while this
        // activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // get the designated display
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            // displayRotation keeps its -1 default when no default display is returned.
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor)
    {
        // -1 is the "no swatch" value, so the previous toolbarColor is kept in that case.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
        }
    }

    private static String getEventName()
    {
    	// Lower-cases the fixed activity type, giving "podcast_event".
    	return "Podcast".toLowerCase() + "_event";    	
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();

        // The play mode is reread on every start, so a change made in PodcastPreferences takes
        // effect when the user comes back to this screen.
        playerMode = PodcastPreferences.getPlayMode(this);

        // bindAudioService checks audioBound and audioBindPending itself, so calling it on every
        // start does not bind twice.
        bindAudioService();

        // The pending flag is set before bindService, so a second onStart before the connection
        // arrives does not bind again; onStop unbinds when either flag is set.
        if (!cacheBound && !cacheBindPending)
        {
            cacheBindPending = true;
            Intent cacheStartIntent = new Intent("com.garvalix.anak12345.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheStartIntent, cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver field is null-checked and onStop unregisters and nulls it, so each
        // onStart/onStop pair registers and removes exactly one receiver of each kind.
        if (audioCacheReceiver == null)
        {
            IntentFilter audioCacheFilter = new IntentFilter("com.garvalix.anak12345.AudioCache.broadcast.DOWNLOADED");
            audioCacheFilter.addAction("com.garvalix.anak12345.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheFilter.addAction("com.garvalix.anak12345.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheFilter.addAction("com.garvalix.anak12345.AudioCache.broadcast.DELETED");
            audioCacheFilter.addAction("com.garvalix.anak12345.AudioCache.broadcast.LOADED");
            audioCacheFilter.addAction("com.garvalix.anak12345.AudioCache.broadcast.CANCELLED");
            audioCacheFilter.addAction("com.garvalix.anak12345.AudioCache.broadcast.ERROR");
            audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
            {
                AudioCacheService.registerAppReceiver(this, audioCacheReceiver, audioCacheFilter);
            }
        }

        // The audio service broadcasts state, position, now-playing text, track and error events;
        // AudioServiceReceiver drops all of them unless this screen's playlist is the one being
        // played.
        if (audioServiceReceiver == null)
        {
            // set up the intent filter
            IntentFilter audioServiceFilter = new IntentFilter("com.garvalix.anak12345.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.garvalix.anak12345.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.garvalix.anak12345.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.garvalix.anak12345.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.garvalix.anak12345.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                AudioCacheService.registerAppReceiver(this, audioServiceReceiver, audioServiceFilter);
            }
        }

        // Results of SetRingtoneService, started by setRingtone, come back through this filter.
        if (setRingtoneReceiver == null)
        {
            // set up the intent filter
            IntentFilter setRingtoneFilter = new IntentFilter("com.garvalix.anak12345.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.garvalix.anak12345.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                AudioCacheService.registerAppReceiver(this, setRingtoneReceiver, setRingtoneFilter);
            }
        }

        // The playlist manager reports load, save, expand and error results here; the action names
        // carry this screen's name, so another screen's manager broadcasts do not match this
        // filter.
        if (playlistManagerReceiver == null)
        {
            // set up the intent filter
            IntentFilter playlistManagerFilter = new IntentFilter("com.garvalix.anak12345.Podcast30643.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.garvalix.anak12345.Podcast30643.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.garvalix.anak12345.Podcast30643.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.garvalix.anak12345.Podcast30643.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.garvalix.anak12345.Podcast30643.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                AudioCacheService.registerAppReceiver(this, playlistManagerReceiver, playlistManagerFilter);
            }
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only manager-backed playlists are refreshed on restart: an EXPANDED status triggers a
        // new expansion, a SAVED status reloads the file with a one-day age limit, and any other
        // status does nothing.
        if (playlistExpandable)
        {
            AdLoader.resetInterstitial();
        	PlaylistStatus status = Podcast30643_PlaylistManager.readStatus(this);

        	if (status == PlaylistStatus.EXPANDED)
        	{
        		expandPlaylist();
        	}
        	else
            if (status == PlaylistStatus.SAVED)
            {
                // reload the saved playlist, accepting it only if it is not older than one day
                long maxPlaylistAge = 24*60*60*1000; // 24 hours in milliseconds
                loadPlaylist(maxPlaylistAge);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saving on pause stores the scroll position and current track before the activity can be
        // stopped or killed.
        savePreferences();
        // onRetainCustomNonConfigurationInstance sets this back to true when the pause is part of
        // a configuration change.
        retainingConfig = false;
    }

    @Override
    protected void onUserLeaveHint()
    {
        // the activity is being background. User pressed Home button
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            // No second save is queued while the manager is still saving or expanding (an
            // expansion saves when it ends).
            if (!Podcast30643_PlaylistManager.isSavingOrExpanding(this))
            {
                // savePlaylist hands the current playlist to the manager through its static slot
                // before starting the save.
                savePlaylist();
            }
        }

        // The sync task reads audioCacheService and audioService on its background thread, so it
        // is cancelled here before either service is unbound.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also happens while a bind is only pending, since bindService was already
        // called; both flags are reset so the next onStart binds again. The audioService reference
        // itself is kept until onDestroy.
        if (audioBound || audioBindPending)
        {
            unbindService(audioConnection);
            audioBound = audioBindPending = false;
        }

        // The adapter is detached from the cache index before the cache service is unbound, so
        // rows drawn afterwards do not query it.
        EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            adapter.setCacheIndex(null);
        }

        if (cacheBound || cacheBindPending)
        {
            unbindService(cacheConnection);
            cacheBound = cacheBindPending = false;
        }

        // Each receiver is unregistered and nulled so that onStart registers a new one next time.
        if (audioCacheReceiver != null)
        {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so they are looked up again; with seekBar null, progressUpdater
        // and POSITION_CHANGED no longer touch the progress bar.
        trackTitleView = null;
        seekBar = null;

        // The spinner is collapsed and the deferred start flag cleared, so a later
        // onCreateOptionsMenu does not restart it unless onCreate or a refresh asks again.
        stopRefreshProgress();

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // cancel(true) interrupts a running info fetch; clearing pendingTrackInfoItem as well
        // means no fetch is pending after destruction.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        // The service was unbound in onStop; dropping the reference here lets the activity stop
        // holding it.
        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The item is written only while a fetch is in progress, and onCreate uses its presence to
        // set trackInfoChanged and skip the saved playlist.
        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read live from the dialog only while it is visible; otherwise no
        // value is written and onCreate reads the default 0.
        if ( (showingTrackInfo) && (trackInfoView != null) )
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Null fields are written as null and read back as null, which onPrepareDialog treats the
        // same as empty and hides the section.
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
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Ask the playlist manager to expand the playlist from the resources and save it afterwards
     */
    private void expandPlaylist()
    {
        // The application context is used for the intent, so the request does not hold on to this
        // activity instance.
        Intent serviceIntent = new Intent("com.garvalix.anak12345.Podcast30643.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast30643_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.playlistId = "Podcast30643/podcast_playlist_651337_647135_30643";
        playlistExpander.advanceMode = Playlist.AdvanceMode.MANUAL;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.className = "com.garvalix.anak12345.Podcast30643_Episode";
        // The expander placed in the manager's static slot carries only the id, modes and class
        // name; the tracks come from the four resource ids put into the extras below.
        Podcast30643_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        serviceIntent.putExtra("com.garvalix.anak12345.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast30643_track_files);

        serviceIntent.putExtra("com.garvalix.anak12345.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast30643_track_titles);
        serviceIntent.putExtra("com.garvalix.anak12345.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast30643_track_descriptions);
        serviceIntent.putExtra("com.garvalix.anak12345.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast30643_track_types);
        serviceIntent.putExtra("com.garvalix.anak12345.PlaylistManager.extra.FILENAME", "Podcast30643_playlist.json");
        serviceIntent.putExtra("com.garvalix.anak12345.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives in
        // PlaylistManagerReceiver.
        startRefreshProgress();
    }

    private void updateAdapter()
    {       
        // Creates the adapter on the first call, passing the cache service even if it is still
        // null; later calls swap in the new playlist and attach the cache index only once the
        // cache service is bound. Then the stored list position is restored and a fresh start may
        // trigger auto-play.
        if (recyclerView != null)
        {            
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new EpisodeListAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast30643));
            }
            else
            {
                EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null)
                    {
                        adapter.setCacheIndex(audioCacheService);
                    }
                }
            }
            // getPreferences uses a file private to this activity; "listIndex" is written by
            // savePreferences, and the default 0 scrolls to the top.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Auto-play needs both the playlist and the bound service; when the service is not
            // bound yet, isFreshStart stays true and the audio ServiceConnection performs the same
            // check on connect.
            if (isFreshStart)
            {
                if ( (playlist != null) && (audioService != null) )
                {
                    if (audioService.mayStartPlaylist(playlist))
                    {
                        // switch service to playlist mode
                        playTrack(0);
                    }

                    // The flag is cleared whether or not playback started, so the decision is
                    // taken at most once per fresh start.
                    isFreshStart = false;
                }
            }
        }
    }

    @Override
    public final void onEpisodeClick(int index)
    {
        // A negative index, such as RecyclerView.NO_POSITION (-1), is ignored.
        if (index >= 0)
        {
            Intent playbackIntent = new Intent(this, Podcast30643_Episode.class);
            // CLEAR_TOP makes an episode screen already in the task come to the front instead of
            // stacking a second copy above it.
            playbackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            playbackIntent.putExtra("TRACK_INDEX", index);
            // The playlist travels through the manager's static slot rather than the intent, so
            // the episode screen reads it from there; only the track index is put into the intent.
            Podcast30643_PlaylistManager.setCurrentPlaylist(playlist);
            // The episode screen is launched through the interstitial ad loader, which receives a
            // factory for the launch intent.
            AdLoader.showInterstitial(this, new LaunchIntentFactory(this, playbackIntent));
        }
    }

    private void playTrack(int index)
    {
        if (playlist != null)
        {
            // The playlist's current index is set even when the service is not bound, so the list
            // shows the selection before playback starts.
            playlist.setCurrentIndex(index);
        }
        EpisodeListAdapter adapter  = (EpisodeListAdapter)recyclerView.getAdapter();
        // The item is taken from the adapter, so nothing plays until updateAdapter has created
        // one; an index outside the list yields no item and no playback.
        AudioItem audioItem = (adapter != null ? adapter.getItem(index) : null);
        if ((audioItem != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.garvalix.anak12345.extra.TRACK_INDEX", index);

            if (audioCacheService != null)
            {
                // The cache stores a resume position per URI; a negative value is not sent, so the
                // service then uses its default start position.
                int seekTo = audioCacheService.getIndex(audioItem.uri);

                if (seekTo >= 0)
                {
                    playIntent.putExtra("com.garvalix.anak12345.extra.SEEK_TO", seekTo);
                }
            }

            startService(playIntent);
            trackTitleView = null;      // ensure that it will be looked up again
            // The play intent doubles as the bind intent; audioBindPending stops bindAudioService
            // from binding a second time before the connection arrives.
            if (!audioBound)
            {
                audioBindPending = true;
                bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
    {
        if (audioService != null)
        {
            // The mode goes to three places: the bound service, the local playlist and the shared
            // preferences file, so all of them agree after each change.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getSharedPreferences("com.garvalix.anak12345.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                // The enum name is stored, for example "ONE_TRACK", so it can be turned back into
                // a RepeatMode by name.
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit() writes synchronously on the UI thread before the toast is shown.
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0)
        {
            if (msg != null && msg.length() > 0)
            {
                // One Toast is created lazily and reused, so rapid taps replace its text instead
                // of queueing several toasts.
                if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null)
                {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else
                if (audioService != null)
                {
                    shuffleMode = audioService.getShuffleMode();
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
        }
        return shuffleMode;
    }

    private void savePreferences()
    {
        if (layoutManager != null)
        {
            // findFirstCompletelyVisibleItemPosition gives the first row that is fully on screen,
            // so a partly scrolled top row is not the one restored.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition(); // the index of the 1st visible view
            if (listIndex == RecyclerView.NO_POSITION) // this indicates that the list is empty
            {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    // Playback state and track are stored only when a playlist exists;
                    // currentTrack can be -1 when no track is current.
                    if (playlist != null)
                    {
                        // The enum name is stored, for example "Playing".
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // downloadMenuEnabled decides whether the share item is kept and shown as an action with
        // its icon, or removed from the menu.
        if (downloadMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        
        // refreshMenuItem is kept only when the refresh action exists, so startRefreshProgress and
        // stopRefreshProgress do nothing to the menu when it was removed.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Covers a refresh that began before the menu existed, as recorded by
            // startRefreshProgress.
            if (startProgressWhenReady)
            {
                startRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem gotoCurrentTrack = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrack != null)
        {
            // The item is visible only when the bound service plays this playlist and it has a
            // current track; supportInvalidateOptionsMenu calls from the connection and the
            // manager receiver make the menu re-run this check.
            if ( (playlist != null) && (audioService != null) )
            {
                boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex(); // returns -1 if there is no current track
                gotoCurrentTrack.setVisible( (isPlayingPlaylist) && (trackIndex != -1) );
            }
            else
            {
                gotoCurrentTrack.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean eventHandled = false;

        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }

            case R.id.repeat_mode_all:
            {
                // The repeat items require a playlist; without one eventHandled stays false and
                // the item goes on to the superclass.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    eventHandled = true;
                }
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    eventHandled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    eventHandled = true;
                }
                break;
            }

            case R.id.goto_current_track:
            {
                // Uses the same test as onPrepareOptionsMenu, so a stale menu still shows the
                // toast instead of opening an empty episode screen; the item is marked handled in
                // every case.
                if ( (playlist != null) && (audioService != null) )
                {
                    boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex(); // returns -1 if there is no current track
                    if ( (!isPlayingPlaylist) || (trackIndex == -1) )
                    {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent playbackIntent = new Intent(this, Podcast30643_Episode.class);
                        playbackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        playbackIntent.putExtra("TRACK_INDEX", trackIndex);
                        // The playlist is handed over through the manager's static slot before the
                        // episode screen starts, just as in onEpisodeClick.
                        Podcast30643_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(playbackIntent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                
                eventHandled = true;
                break;
            }

            case R.id.preferences:
            {
                startActivity(new Intent(this, PodcastPreferences.class));
                eventHandled = true;
                break;
            }

            case R.id.refresh:
            {
                // The scroll position is saved first so the list returns to it when the expanded
                // playlist is installed; PLAYLIST_EXPANDED then replaces the playlist and stops
                // the spinner.
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                eventHandled = true;                    
                break;
            }

            case R.id.share:
            {
                String message = "";
                
                // When the service has a prepared track, the text is its now-playing text plus the
                // current URI; otherwise it comes from the playlist's current item.
                if ((audioService != null) && (audioService.isPrepared()))
                {
                    String source = audioService.getNowPlayingText();
                    // The no_track placeholder is excluded, so it never appears in a shared
                    // message.
                    if ((source != null) && (source.length() > 0) && (!source.equals(getString(R.string.no_track))))
                    {
                        message += getString(R.string.listening_to, source);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        if (message.length() > 0) message += " ";
                        // Example: now-playing text "Ep 5" and URI "ep5.mp3" give the listening_to
                        // string filled with "Ep 5", followed by a space and "ep5.mp3".
                        message += currentItem.uri;
                    }                    
                }
                else
                {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    {
                        message = buildNowPlayingText(playlist.getCurrentItem());
                    }                        
                }
                
                // An empty message falls back to the activity title from ActivityRegistry, looked
                // up with themeId.
                if (message.length() == 0)
                {
                    message = getString(R.string.listening_to, ActivityRegistry.getActivityTitle(this, themeId));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                eventHandled = true;
                break;
            }
            
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                eventHandled = true;
                break;
            }
        }

        // Items that leave eventHandled false, including ones with no matching case, are passed to
        // the superclass.
        return eventHandled || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingPlaylist()
    {
        // True only when a service is bound, a playlist exists and the service's playlist matches
        // this one; the receiver and the prev and next buttons use it to decide whether the
        // service or the local list acts.
        return (audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist()));
    }

    @Override
    public final void onContextMenuCreate(ContextMenu menu, int index)
    {
        // Each added item carries the track index as its item id and the action code as its group
        // id; onContextItemSelected decodes both. An invalid index produces an empty menu.
        if ( (playlist != null) && (playlist.isValidIndex(index)) )
        {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                // Group 6 is the track-info action; it is offered only when the playlist returns
                // an item for this index.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // All cache and playback entries need the bound cache service; without it only the
            // share entry can be added.
            if (audioCacheService != null)
            {
                boolean downloadableLink = false;

                if (audioItem != null)
                {
                    // A track counts as downloadable when it is remote, not a local file and not
                    // yet cached; anything else goes to the play, pause, stop, rewind and delete
                    // branch below.
                    downloadableLink = (audioItem.isRemote()) && (!audioItem.isLocalFile()) && (!audioCacheService.isCached(audioItem.uri));
                }

                if (downloadableLink)
                {
                    if (downloadEnabled)
                    {
                        CacheItem.CacheState cacheState = audioCacheService.getStatus(audioItem.uri);
                        // Download entries are offered only when the track is not queued,
                        // downloading, downloaded or playing; "download and play" is also left out
                        // while the track is streaming.
                        if ( (cacheState != CacheItem.CacheState.QUEUED) && (cacheState != CacheItem.CacheState.DOWNLOADING)
                                && (cacheState != CacheItem.CacheState.DOWNLOADED) && (cacheState != CacheItem.CacheState.PLAYING) )
                        {
                            if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING)
                            {
                                menu.add(11,      // Download and then play this track
                                         index, 0,
                                         R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12,          // Download this track
                                     index, 0,
                                     R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel is offered only while the track's cache state is DOWNLOADING.
                    if (audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING)
                    {
                        menu.add(13,              // Cancel the currently downloading audio item
                                 index, 0,
                                 R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheState streamState = audioCacheService.getStatus(audioItem.uri);
                    // Streaming is offered unless the track is already streaming, downloading,
                    // downloaded or playing.
                    if ( (streamState != CacheItem.CacheState.STREAMING) && (streamState != CacheItem.CacheState.DOWNLOADING)
                            && (streamState != CacheItem.CacheState.DOWNLOADED) && (streamState != CacheItem.CacheState.PLAYING) )
                    {
                        menu.add(14,          // Stop the current track and start streaming this one
                                 index, 0,
                                 R.string.audio_context_menu_stream);
                    }

                    boolean samePlaylist = ((audioService != null) && (playlist.matches(audioService.getPlaylist())));
                    // isSelectedIndex can only be true when audioService is non-null, because
                    // samePlaylist requires it. So the isPlaying and isPaused calls below always have
                    // a service.
                    boolean isSelectedIndex = samePlaylist && (playlist.isCurrentIndex(index));

                    // Pause needs the service to report that it is playing this selected track.
                    if ((isSelectedIndex) && (audioService.isPlaying()))
                    {
                        menu.add(16,          // Pause playback
                                 index, 0,
                                 R.string.audio_context_menu_pause);
                    }

                    // For the selected track, rewind depends on the live player position; for any
                    // other track, it depends on the resume position stored in the cache.
                    if ((isSelectedIndex) && ((audioService.isPlaying()) || (audioService.isPaused())))
                    {
                        menu.add(17,          // Stop playback
                                index, 0,
                                R.string.audio_context_menu_stop);
                        if ((audioService != null) && (audioService.getCurrentPosition() > 0))
                        {
                            menu.add(18,      // Rewind to start
                                    index, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                    else
                    {
                        if (audioCacheService.getIndex(audioItem.uri) > 0)
                        {
                            menu.add(18,      // Rewind to start
                                    index, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                }
                else
                {
                    // In this branch the playback state is read from the playlist rather than
                    // queried from the service.
                    boolean samePlaylist = ((audioService != null) && (playlist.matches(audioService.getPlaylist())));
                    boolean isSelectedIndex = samePlaylist && (playlist.isCurrentIndex(index));

                    AudioService.PlaybackState playbackState = playlist.playbackState;

                    // Play is offered unless this track is the selected one and its state is
                    // Playing; for example, a selected track that is Paused gets Play and Stop but
                    // not Pause.
                    if ((!isSelectedIndex) || (playbackState != AudioService.PlaybackState.Playing))
                    {
                        menu.add(15,      // Play selected item
                                 index, 0,
                                 R.string.audio_context_menu_play);
                    }

                    if (isSelectedIndex)
                    {
                        // Pause is also offered while the track is Preparing, so the start can be
                        // interrupted before audio begins.
                        if ((playbackState == AudioService.PlaybackState.Playing) || (playbackState == AudioService.PlaybackState.Preparing))
                        {
                            menu.add(16,      // Pause playback
                                     index, 0,
                                     R.string.audio_context_menu_pause);
                        }

                        if (playbackState != AudioService.PlaybackState.Stopped)
                        {
                            menu.add(17,      // Stop playback
                                     index, 0,
                                     R.string.audio_context_menu_stop);
                        }

                        if ((audioService != null) && (audioService.getCurrentPosition() > 0))
                        {
                            menu.add(18,      // Rewind to start
                                     index, 0,
                                     R.string.audio_context_menu_rewind);
                        }
                    }
                    else
                    {
                        if (audioCacheService.getIndex(audioItem.uri) > 0)
                        {
                            menu.add(18,      // Rewind to start
                                     index, 0,
                                     R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete appears only for items the cache reports as cached.
                    if ( (audioItem != null) && (audioCacheService.isCached(audioItem.uri)) )
                    {
                        menu.add(19,      // Delete a downloaded disk item
                                 index, 0,
                                 R.string.audio_context_menu_delete);
                    }

                }
            }

            // Share is added for every valid index while shareEnabled is set, whether or not the
            // cache service is bound.
            if (shareEnabled)
            {
                menu.add(4,               // Share this track
                        index, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // onContextMenuCreate puts the track index in the item id and the action code in the group
        // id. -1 means the item carries no track index and belongs to the superclass.
        int index = item.getItemId();

        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }

        // The group id selects the action; the values match those used by onContextMenuCreate.
        int group = item.getGroupId();

        switch (group)
        {
            case 1: // Set as Ringtone for incoming calls
            {
                // Each of the ringtone, notification and alarm actions needs its enabled flag.
                // Without write-settings access, the settings screen is requested first, and
                // onActivityResult then resumes with the same code and index.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(1, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            }

            case 2: // Set as Notification Sound
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(2, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, index);
                    }
                }

                break;
            }

            case 3: // Set as Alarm Sound
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(3, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, index);
                    }
                }

                break;
            }

            case 6: // Get and show info about the selected item
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioItem.source.isLiveStream();
                        // The item is stored before showDialog(3), because onPrepareDialog reads
                        // pendingTrackInfoItem to start the fetch.
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }

            case 11:    // Download and then play this track
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);

                    // Only remote items that are not live streams can be downloaded.
                    if ( (audioItem != null) && (audioItem.isRemote()) && (!audioItem.source.isLiveStream()) )
                    {
                        if (audioCacheService != null)
                        {
                            // When the service is bound it is called directly; otherwise a
                            // DOWNLOAD intent is sent. The third argument differs between groups
                            // 11 and 12 in the same way the AUTOPLAY extra does.
                            audioCacheService.download(audioItem.uri, false, true);
                        }
                        else
                        {
                            // autoplay is requested by an extra of the Intent
                            Intent serviceIntent = new Intent("com.garvalix.anak12345.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.garvalix.anak12345.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.garvalix.anak12345.extra.AUTOPLAY", true);
                            startService(serviceIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }

            case 12: // Download this track
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);

                    if ( (audioItem != null) && (audioItem.isRemote()) && (!audioItem.source.isLiveStream()) )
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri, false, false);
                        }
                        else
                        {
                            Intent serviceIntent = new Intent("com.garvalix.anak12345.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.garvalix.anak12345.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.garvalix.anak12345.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            }

            case 13: // Cancel currently downloading item
            {
                // Cancelling needs the bound cache service; without it the request is dropped.
                if ( (playlist != null) && (audioCacheService != null) )
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            case 14: // Switch to streaming this URI
            {
                // Groups 14 and 15 both go through playTrack, which hands the playlist to the
                // service and resumes from any stored position.
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 15: // Play selected item
            {
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 16: // Pause playback
            {                        
                // Pause and stop act only when the service plays this playlist and this index is
                // its current track, so a stale menu cannot pause a different track.
                if ( (audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(index)) )
                {
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }

            case 17:   // Stop playback
            {
                if ( (audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(index)) )
                {
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            case 18: // Rewind to 1st playback position
            {
                // The service must be bound even for a track that is not current. The current
                // track is seeked to 0 and its stored position cleared; any other track only has
                // its stored position cleared, which needs the cache service.
                if ( (audioService != null) && (playlist != null) )
                {
                    boolean positionCleared = false;
                    boolean samePlaylist = (playlist.matches(audioService.getPlaylist()));
                    boolean isSelectedIndex = samePlaylist && (playlist.isCurrentIndex(index));
                    if (isSelectedIndex)
                    {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        audioService.seekTo(0);   // seek the current track back to the start
                        if (audioCacheService != null)
                        {
                            audioCacheService.setIndex(playlist.getUri(index), 0);  // and clear the stored position
                        }
                        positionCleared = true;
                    }
                    else
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.setIndex(playlist.getUri(index), 0);  // clear the stored position
                            positionCleared = true;
                        }
                    }

                    // The list is redrawn only when a position was actually cleared, so the rewind
                    // indicator disappears from the row.
                    if (positionCleared)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19: // Delete a downloaded disk item
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        // Deletion is done directly when the cache service is bound, otherwise
                        // through a DELETE intent to the service; the DELETED broadcast then shows
                        // a toast.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            Intent serviceIntent = new Intent("com.garvalix.anak12345.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.garvalix.anak12345.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            }

            case 4:     // Share this track
            {
                if (shareEnabled)
                {
                    Intent sendIntent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            // An empty text from buildNowPlayingText falls back to the activity
                            // title, as in the options-menu share.
                            String message = buildNowPlayingText(audioItem);
                            if (message.length() == 0)
                            {
                                message = getString(R.string.listening_to, ActivityRegistry.getActivityTitle(this, themeId));
                            }

                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Every group handled above returns true, even when its conditions were not met and
        // nothing was done.
        return true;
    }

    // Permissions - begin

    private int pendingPermissionRequest = -1;

    /**
     * Together with pendingPermissionRequest, this holds the ringtone request code (1, 2 or 3) and
     * the track index across the explanation dialog, the system permission prompt and the settings
     * screen; -1 means nothing is pending, and each path that ends the request resets both.
     */
    private int pendingTrackIndex = -1;

    private void requestRingtonePermission(int requestCode, int index)
    {
        // The request is stored first, because the result callbacks receive only the request code
        // and read the track index from this field.
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = index;

        // if the permission is not granted, request it from the user
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // check whether request needs to be explained
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                /*
                    display the request user interface with positive and negative buttons
                    that will request that the Activity implementation continue or cancel
                 */
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE: // Positive button pressed: request again the permission
                            {
                                // The stored code, not the parameter, is sent;
                                // onRequestPermissionsResult maps it back to a ringtone type.
                                ActivityCompat.requestPermissions(Podcast30643.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: // Negative button pressed: reset pending request state
                            {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            }

                            default: // Any other button: reset pending request state
                            {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                // request the permission directly
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else
        {
            // With the permission already granted the action runs at once, using the same
            // code-to-type mapping as onRequestPermissionsResult, and the pending state is
            // cleared.
            switch (requestCode)
            {
                case 1:
                {
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2:
                {
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3:
                {
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                break;
            }

            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showPermissionDialog(String text, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        // One listener serves both buttons and tells them apart by the "which" argument; a back
        // press or an outside tap goes to the cancel listener instead.
        new AlertDialog.Builder(this)
            .setMessage(text)
            .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
                .create()
            .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // The result carries only the code, so the track index comes from pendingTrackIndex,
        // stored in requestRingtonePermission.
        switch (requestCode)
        {
            case 1:
            {
                if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // clear the pending request
        pendingPermissionRequest = -1;
        // The pending state is cleared after every result, including denials and codes handled by
        // the superclass.
        pendingTrackIndex = -1;
    }

    private void requestWriteSettingsPermission(int requestCode, int index)
    {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = index;

        // An explanation dialog is always shown first; the positive button opens the system
        // write-settings screen with request code 50, which onActivityResult checks.
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE: // Positive button pressed: open the system screen granting the permission
                    {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI is fixed in the code and must match the application's
                        // package name for the settings screen to show this app.
                        intent.setData(Uri.parse("package:com.garvalix.anak12345"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE: // Negative button pressed: reset pending request state
                    {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                    }

                    default: // Any other button: reset pending request state
                    {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        },
        new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private boolean canWriteSettings()
    {
        // Before API 23 the write-settings permission is granted at install time, so no runtime
        // check is needed.
        if (Build.VERSION.SDK_INT >= 23)
        {
            return (Settings.System.canWrite(this));
        }
        else
        {
            return true;
        }
    }
    // Permissions - end

    /**
     * Forgets the finished info fetch and its item, so a restart does not fetch again.
     */
    void clearPendingTrack()
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * A new result opens the info view scrolled to the top.
     */
    void refreshTrackInfoView()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Removes the progress dialog, so the next fetch shows a fresh one.
     */
    void resetTrackInfoSpinner()
    {
        removeDialog(3);
    }

    void onTrackInfoLoaded(AudioItem item, DownloadResult downloadResult)
    {
        // Clearing these first means a save that happens after this point no longer records an
        // in-progress fetch.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            final AudioItem audioItem = item;
            final DownloadResult result = downloadResult;
            // The dialog work is posted to the handler, which was created on the UI thread, so the
            // callback may come from any thread.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    // The result is compared by reference with DownloadResult.empty(); null or
                    // that object shows only the track title and an empty server section.
                    if ((result == null) || (result == DownloadResult.empty()))
                    {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String newline = System.getProperty("line.separator");

                        if (result.getTitle().length() > 0)
                        {
                            // Example: track title "Morning Show" and server title "Song A" give
                            // "Morning Show", two line separators, then "Song A".
                            trackInfoTitle = audioItem.title + newline + newline + result.getTitle();
                        }
                        else
                        {
                            trackInfoTitle = audioItem.title;
                        }

                        // A non-zero serverStatus means online. Four lines follow, each ended by
                        // the line separator: listeners, peak, max and bitrate. The bitrate line
                        // has no line separator after it.
                        trackInfoShoutcast  = (result.serverStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners,result.currentListeners,result.uniqueListeners) + newline;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners,result.peakListeners) + newline;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners,result.maxListeners) + newline;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate,result.bitrate);
                    }

                    // Live streams have no artist, album or year; empty strings make
                    // onPrepareDialog hide those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Showing dialog 2 runs onPrepareDialog, which copies these fields into the
                    // views.
                    showDialog(2);
                    isDifferentTrackInfoHtml(audioItem.uri);
                }
            });
        }
    }

    private boolean isDifferentTrackInfoHtml(String html)
    {
        // True when the given value is non-null and differs from lastTrackInfoHtml; a null
        // lastTrackInfoHtml makes any non-null value count as different.
        return (html != null) && (!html.equals(lastTrackInfoHtml));
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        // Dialog 2 shows the collected track info and dialog 3 is the progress dialog shown during
        // a fetch; managed dialogs are created once and reused until removeDialog drops them.
        switch (id)
        {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                      .setView(trackInfoView)
                      .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                      {
                         public void onClick(DialogInterface dialog, int id)
                         {
                            // Both OK and cancel clear the flag, so a later save records the
                            // dialog as closed.
                            showingTrackInfo = false;
                         }
                      })
                      .setOnCancelListener(new DialogInterface.OnCancelListener()
                      {
                          public void onCancel(DialogInterface dialog)
                          {
                              showingTrackInfo = false;
                          }
                      });
                dialog = builder.create();
                break;
            }

            case 3: // Getting track info
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the fetch and removes the dialog, so the next
                        // showDialog(3) builds a new one and onPrepareDialog starts a new fetch.
                        // When no task is running, nothing happens.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Runs on every show of a managed dialog, including re-shows after recreation, so the
        // views are refreshed from the trackInfo fields each time.
        if (id == 2) // Track Info Dialog
        {
            if ( (showingTrackInfo) && (trackInfoView != null) )
            {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    // A null or empty title is replaced by the track_has_no_title string.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                    {
                        titleView.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // The artist, album, year, server and description sections follow the same rule:
                // heading, divider and text are shown when the field is non-empty and hidden with
                // GONE otherwise.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
                    if (artistLineView != null) artistLineView.setVisibility(View.GONE);
                    if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
                    if (albumLineView != null) albumLineView.setVisibility(View.GONE);
                    if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
                    if (yearLineView != null) yearLineView.setVisibility(View.GONE);
                    if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
                    if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ( (trackInfoDescription != null) && (trackInfoDescription.length() > 0) )
                {
                    if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after layout; scrollTo on a view
                            // that has not been laid out yet would not move it to the saved
                            // offset.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
                    if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
        else
            if (id == 3) // Getting track info
            {
                // The fetch starts here, on every preparation of dialog 3, so a pending item
                // restored after recreation starts a new fetch when the dialog is shown again.
                final AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null)
                {
                    // Live streams get server status from RemoteTrackInfoTask. Other items get tag
                    // metadata, through AssetTrackInfoLoader for assets or UrlTrackInfoTask for URIs.
                    if (audioItem.source.isLiveStream())
                    {
                        // The fetch starts only when the item's URI differs from
                        // lastTrackInfoHtml; otherwise the empty result is shown at once and only
                        // the title appears.
                        if (isDifferentTrackInfoHtml(audioItem.uri))
                        {
                            pendingTrackInfoItem = audioItem;
                            BackgroundTaskListener trackInfoDownloaderListener = new BackgroundTaskListener()
                            {
                                @Override
                                public void onTaskDone(DownloadResult result)
                                {
                                    onTrackInfoLoaded(audioItem, result);
                                }
                            };

                            RemoteTrackInfoTask downloader = new RemoteTrackInfoTask(trackInfoDownloaderListener);
                            // The task is kept in trackInfoTask so that cancelling the progress
                            // dialog and onDestroy can cancel it.
                            trackInfoTask = downloader;
                            downloader.execute(new String[] { audioItem.uri });
                        }
                        else
                        {
                            onTrackInfoLoaded(audioItem, DownloadResult.empty());
                        }
                    }
                    else
                    {
                        pendingTrackInfoItem = audioItem;
                        // The callback clears the pending state and posts the dialog change to the
                        // UI thread; the dialog text comes from the AudioItem's title, artist,
                        // album, pubDate and description.
                        TrackInfoCallback trackInfoItemFetcherListener =
                                new TrackInfoCallback()
                                {
                                    @Override
                                    public void onTrackInfo(TrackInfo info)
                                    {
                                        trackInfoTask = null;
                                        pendingTrackInfoItem = null;

                                        if (handler != null)
                                        {
                                            handler.post(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    removeDialog(3);
                                                    trackInfoTitle = audioItem.title;
                                                    trackInfoArtist = audioItem.artist;
                                                    trackInfoAlbum = audioItem.album;
                                                    trackInfoYear = audioItem.pubDate;
                                                    trackInfoDescription = audioItem.description;
                                                    trackInfoShoutcast = "";
                                                    trackInfoScrollY = 0;
                                                    showingTrackInfo = true;
                                                    showDialog(2);
                                                }
                                            });
                                        }
                                    }
                                };

                        if (audioItem.isAsset())
                        {
                            AssetTrackInfoLoader trackInfoLoader = new AssetTrackInfoLoader(trackInfoItemFetcherListener);
                            trackInfoTask = trackInfoLoader;
                            try
                            {
                                String assetPath = audioItem.uri;
                                String trackFolderPath = playlist.folder;
                                // Asset paths are relative to the playlist folder when one is set;
                                // for example, folder "audio" and URI "ep1.mp3" open
                                // "audio/ep1.mp3".
                                if ( (trackFolderPath != null) && (!"".equals(trackFolderPath)) )
                                {
                                    assetPath = trackFolderPath + "/" + assetPath;
                                }
                                // openFd throws IOException when the asset is missing or stored
                                // compressed; the catch then shows the dialog with the item's own
                                // fields and no artist or album.
                                AssetFileDescriptor assetDescriptor = getAssets().openFd(assetPath);
                                trackInfoLoader.execute(new AssetFileDescriptor[] { assetDescriptor });
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                            trackInfoTitle = audioItem.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = audioItem.pubDate;
                                            trackInfoDescription = audioItem.description;
                                            trackInfoShoutcast = "";
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            UrlTrackInfoTask itemFetcher = new UrlTrackInfoTask(trackInfoItemFetcherListener);
                            trackInfoTask = itemFetcher;
                            // Items that are neither live streams nor assets are fetched by URI.
                            itemFetcher.execute(new String[] { audioItem.uri });
                        }
                    }
                }
                else
                {
                    if (handler != null)
                    {
                        // With no pending item the progress dialog is removed through a post, so
                        // the removal runs after the current show has finished.
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                }
            }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // returning from the system screen granting the WRITE_SETTINGS permission
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingPermissionRequest != -1) && (pendingTrackIndex != -1))
                {
                    requestRingtonePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setRingtone(int index, int ringtoneType)
    {
        // "mounted" is the value of Environment.MEDIA_MOUNTED; without mounted external storage
        // only a toast naming the ringtone type is shown.
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                // An invalid index gives a null item and the "could not get selected item" toast
                // instead of an exception.
                AudioItem audioItem = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
                if (audioItem != null)
                {
                    if (audioItem.source.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // devices without a phone radio cannot ring for incoming calls
                        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                        // A null TelephonyManager counts as having a phone, so only a reported
                        // PHONE_TYPE_NONE blocks the incoming-call ringtone; notification and
                        // alarm sounds are allowed either way.
                        boolean hasPhone = !((telephonyManager != null) && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE));
                        if ((!hasPhone) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            // The item, its folder and the type go to SetRingtoneService; its
                            // results come back as broadcasts to SetRingtoneReceiver.
                            serviceIntent.putExtra("com.garvalix.anak12345.SetRingtoneService.AUDIO_ITEM", audioItem);
                            serviceIntent.putExtra("com.garvalix.anak12345.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.garvalix.anak12345.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(serviceIntent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType)
    {
        String name;
        // Only the three RingtoneManager type constants have names; every caller in this class
        // passes one of them, and any other value throws IllegalArgumentException.
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    private String buildNowPlayingText(AudioItem audioItem)
    {
        String text;
        // Builds "title (artist, album, date) uri", leaving out the parts that are missing. For
        // example, title "Ep 1" with album "Season 2" and no artist or date gives "Ep 1 (Season 2)
        // ep1.mp3", which is then wrapped in listening_to.
        if (audioItem != null)
        {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0))
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String date = audioItem.pubDate;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasDate = (date != null) && (date.length() > 0);

                // append "(artist, album, date)" with whatever parts are known
                if (hasArtist || hasAlbum || hasDate)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                        {
                            details = details + ", " + album;
                        }
                        if (hasDate)
                        {
                            // The date string is parsed by DateParser and formatted as an
                            // abbreviated date without a time.
                            details = details + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else
                        if (hasAlbum)
                        {
                            details = details + album;
                            if (hasDate)
                            {
                                details = details + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                        }
                        else
                            if (hasDate)
                            {
                                details = details + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                    title = details + ")";
                }
                // The title is non-empty in this branch, so a single space always separates it
                // from the URI.
                text = (title.length() > 0 ? title + " " : title) + audioItem.uri;
            }
            else
            {
                // Without a title the URI alone is used. Without either, the text is empty, and
                // so is the result, so the callers fall back to the activity title.
                String uri = audioItem.uri;
                if ((uri != null) && (uri.length() > 0))
                {
                    text = audioItem.uri;
                }
                else
                {
                    text = "";
                }
            }
        }
        else
        {
            text = "";
        }
        // Only non-empty text is wrapped in listening_to; an empty result stays empty so the
        // callers can fall back to the activity title.
        return (text.length() > 0) ? getString(R.string.listening_to, text) : text;
    }

    /**
     * These six fields hold the text shown in dialog 2. The fetch callbacks fill them,
     * onSaveInstanceState keeps them across recreation, and null or empty values hide the matching
     * section.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    /**
     * Holds the multi-line server status text for live streams, and is empty for every other kind
     * of item.
     */
    String trackInfoShoutcast;

    String trackInfoDescription;
    
    /**
     * Updates the list and playback from cache service events: status changes redraw the rows,
     * finished downloads may start playback, deletions and errors show toasts, and loading this
     * screen's cache file triggers a sync.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.garvalix.anak12345.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
                if ( ("com.garvalix.anak12345.AudioCache.broadcast.DOWNLOADED".equals(action)) ||
                     ("com.garvalix.anak12345.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) )
                {
                    String fromURI = intent.getStringExtra("com.garvalix.anak12345.extra.FROM_URI");

                    if ((fromURI != null) && (fromURI.length() > 0))
                    {
                        // URIs not in this playlist give -1, so broadcasts about other screens'
                        // tracks are ignored.
                        int index = (playlist != null) ? playlist.indexOfUri(fromURI) : -1;

                        if (index != -1)
                        {
                            boolean autoPlay = intent.getBooleanExtra("com.garvalix.anak12345.extra.AUTOPLAY", false);
                            if (autoPlay)
                            {
                                // start the player on this track, as it is in the playlist
                                if (audioService != null)
                                {
                                    audioService.setPlaylist(playlist);
                                    audioService.playerType = 2;
                                    audioService.setUseCache(true);
                                }
                                // The intent names the play action and AudioService class
                                // directly, so it also works while no service is bound;
                                // bindAudioService then binds if needed.
                                Intent startIntent = new Intent("com.garvalix.anak12345.audio.action.PLAY", null, Podcast30643.this, AudioService.class);
                                startIntent.putExtra("com.garvalix.anak12345.extra.TRACK_INDEX", index);
                                startIntent.putExtra("com.garvalix.anak12345.extra.PLAYER_TYPE", 2);
                                startService(startIntent);
                                bindAudioService();
                            }
                        }
                    }
                }
                else
                    if ("com.garvalix.anak12345.AudioCache.broadcast.DELETED".equals(action))
                    {
                        String fromURI = intent.getStringExtra("com.garvalix.anak12345.extra.FROM_URI");
                        if ((fromURI != null) && (fromURI.length() > 0))
                        {
                            if ((playlist != null) && (playlist.indexOfUri(fromURI) != -1))
                            {
                                Toast.makeText(Podcast30643.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    else
                        if ("com.garvalix.anak12345.AudioCache.broadcast.LOADED".equals(action))
                        {
                            String filename = intent.getStringExtra("com.garvalix.anak12345.extra.FILENAME");
                            // Only a load of this screen's cache file, the one cacheConnection
                            // switched to, triggers a sync and a redraw.
                            if ((filename != null) && (filename.equals("Podcast30643_cache.dat")))
                            {
                                startCacheSyncTask();
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        else
                            if ("com.garvalix.anak12345.AudioCache.broadcast.CANCELLED".equals(action))
                            {

                            }
                            else
                                if ("com.garvalix.anak12345.AudioCache.broadcast.ERROR".equals(action))
                                {
                                    String message = intent.getStringExtra("com.garvalix.anak12345.extra.ERROR_MESSAGE");
                                    if ((message != null) && (message.length() > 0))
                                    {
                                        Toast.makeText(Podcast30643.this, message, Toast.LENGTH_LONG).show();
                                    }
                                }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every action is dropped when no service is bound or the service plays a different
            // playlist.
            if (!isPlayingPlaylist())
            {
                // sanity check
                return;
            }
            if ("com.garvalix.anak12345.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.garvalix.anak12345.extra.STATE");
                int playerType = intent.getIntExtra("com.garvalix.anak12345.extra.PLAYER_TYPE", 0);
                // On a state change the whole list is redrawn so the rows show the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
                if ("com.garvalix.anak12345.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Position updates are applied only while seekBar is non-null; the time label
                    // is looked up once and then reused.
                    if (seekBar != null)
                    {
                        int currentTime = intent.getIntExtra("com.garvalix.anak12345.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(currentTime);

                        if (currentTimeView == null)
                        {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null)
                        {
                            currentTimeView.setText(FormatUtils.formatTime(currentTime));
                        }
                    }
                }
                else
                    if ("com.garvalix.anak12345.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                    {
                    }
                    else
                        if ("com.garvalix.anak12345.broadcast.TRACK_CHANGED".equals(action))
                        {
                        }
                        else
                            if ("com.garvalix.anak12345.broadcast.ERROR".equals(action))
                            {
                                String statusMessage = intent.getStringExtra("com.garvalix.anak12345.extra.ERROR_MESSAGE");
                                if (statusMessage != null)
                                {
                                    // The message goes through setTrackTitle, so it is also kept
                                    // in statusText and restored after recreation.
                                    setTrackTitle(statusMessage);
                                }
                            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.garvalix.anak12345.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else
                if ("com.garvalix.anak12345.SetRingtoneService.ERROR".equals(action))
                {
                }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Both LOADED and EXPANDED install the manager's current playlist with repeat OFF and
            // the shuffle mode from getShuffleMode. NOT_LOADED starts an expansion instead, and
            // ERROR stops the spinner when expanding failed.
            String action = intent.getAction();

            if ("com.garvalix.anak12345.Podcast30643.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist field is replaced, so it compares the service's
                // playlist with the old one; a service with no playlist also gets the new one.
                boolean replaceAudioServicePlaylist = (audioService != null) && ( (audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)) );
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast30643_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's current track and state are carried over into the new playlist
                    // before the adapter shows it.
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    // The loaded playlist is written back through the manager right after it is
                    // installed.
                    savePlaylist();

                    if (replaceAudioServicePlaylist)
                    {
                        // Swap in the new playlist in the service, directly
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else
            if ("com.garvalix.anak12345.Podcast30643.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A missing or too old saved playlist leads to a fresh expansion from the
                // resources, which the manager saves when it finishes.
                expandPlaylist();
            }
            else
            if ("com.garvalix.anak12345.Podcast30643.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean replaceAudioServicePlaylist = (audioService != null) && ( (audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)) );
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Podcast30643_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    if (replaceAudioServicePlaylist)
                    {
                        // Swap in the new playlist in the service, directly
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                // The spinner stops even when the manager's slot held no playlist.
                stopRefreshProgress();
            }
            else
                if ("com.garvalix.anak12345.Podcast30643.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                {
                }
                else
                    if ("com.garvalix.anak12345.Podcast30643.PlaylistManager.broadcast.ERROR".equals(action))
                    {
                        String status = intent.getStringExtra("com.garvalix.anak12345.PlaylistManager.extra.STATUS");
                        if (status != null)
                        {
                            // valueOf throws IllegalArgumentException for a status name that
                            // PlaylistStatus does not define.
                            PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                            switch (playlistStatus)
                            {
                                case ERROR_EXPANDING:    // Error expanding playlist
                                {
                                    stopRefreshProgress();
                                    break;
                                }
                                
                                default:
                                break;
                            }
                        }
                    }
        }
    }

    /**
     * A new pass is started on every call and the earlier one is cancelled, so cacheSyncTask holds
     * the only pass, which is the one onStop cancels.
     */
    private void startCacheSyncTask()
    {
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null)
        {
            cacheSyncTask.execute();
        }
    }

    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Runs on a background thread and reads the activity's playlist and service fields
         * directly. It returns whether any cache entry was changed, so onPostExecute knows whether
         * to redraw the list.
         */
        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean cacheUpdated = false;
            if ( (playlist != null) && (audioCacheService != null) )
            {
                boolean storageReadable = StorageUtils.isExternalStorageReadable();
                boolean storageWritable = StorageUtils.isExternalStorageWritable();
                if (audioService != null)
                {
                    boolean ownedByPlaylist = playlist.matches(audioService.getPlaylist());
                    // When the service plays another playlist, each item is compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = (ownedByPlaylist ? audioService.getCurrentItem() : AudioItem.empty());
                    int nItems = playlist.size();
                    for (int i = 0; i < nItems; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;

                            boolean isCurrent = item.isSameItem(currentItem);

                            if (audioCacheService.contains(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) // marked as downloaded: check that the file is still there
                                {
                                    boolean fileExists;
                                    // The file is checked only when storage is readable;
                                    // unreadable storage leaves fileExists false, so every
                                    // downloaded entry in the loop is marked as not cached.
                                    fileExists = storageReadable && (audioCacheService != null) && (uri != null) && (uri.length() > 0) && (new File(audioCacheService.getFilePath(uri))).exists();

                                    if (!fileExists)
                                    {
                                        audioCacheService.setCached(uri, false);
                                        cacheUpdated = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads are resumed only when storage is writable.
                                if (storageWritable && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isRemote() && (!item.source.isLiveStream())) // live streams are not downloaded
                                    {
                                        audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else
                                    if ( (cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING) )
                                    {
                                        if ( (!ownedByPlaylist) || (!isCurrent) )
                                        {
                                            audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            cacheUpdated = true;
                                        }
                                    }
                            }

                            // The current track takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED when paused, and unchanged otherwise.
                            if ( (ownedByPlaylist) && (isCurrent) )
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        cacheUpdated = true;
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        cacheUpdated = true;
                                    }
                                }
                                else
                                    if (audioService.isPaused())
                                    {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                        cacheUpdated = true;
                                    }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service only the file check runs; no states are reset
                    // and no downloads are resumed.
                    int nItems = playlist.size();
                    for (int i = 0; i < nItems; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (audioCacheService.contains(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) // marked as downloaded: check that the file is still there
                                {
                                    boolean fileExists;
                                    fileExists = storageReadable && (audioCacheService != null) && (uri != null) && (uri.length() > 0) && (new File(audioCacheService.getFilePath(uri))).exists();

                                    if (!fileExists)
                                    {
                                        audioCacheService.setCached(uri, false);
                                        cacheUpdated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else
                if (playlist != null)
                {
                    AudioCacheService cacheService = audioCacheService;
                }
            // The flag is boxed because this raw AsyncTask returns an Object.
            return new Boolean(cacheUpdated);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean cacheUpdated = (Boolean)result;
            // A cancelled task never redraws, and an unchanged cache leaves the list alone.
            if ((!isCancelled()) && (cacheUpdated) && (recyclerView != null))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        public CacheSyncTask()
        {
        }

        @Override
        protected void onCancelled()
        {
            // nothing to do
        }
    }

    // keep the service's current track and playback state when it takes over the given playlist
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // If the service plays a different instance that does not match newPlaylist, the method
        // returns without touching the service. Otherwise it keeps the service's index when its
        // item still agrees, or searches newPlaylist by item and then by URI. For example, an item
        // that moved from index 3 to 5 is found at 5.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkInstances();
                // The test uses the current playlist field, not newPlaylist; when the service
                // already holds that same instance, the index search is skipped and only the
                // playback state is copied.
                if (!servicePlaylist.equals(playlist))
                {
                    if (!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied even when no index was found, so the list shows the
                // service's state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    // ask the playlist manager to load the saved playlist
    private void loadPlaylist(long maxPlaylistAge)
    {
        Intent loadIntent = new Intent("com.garvalix.anak12345.Podcast30643.PlaylistManager.action.LOAD", null, this, Podcast30643_PlaylistManager.class);
        loadIntent.putExtra("com.garvalix.anak12345.PlaylistManager.extra.FILENAME", "Podcast30643_playlist.json");
        // The age limit is passed in milliseconds; onCreate passes 0 while the track-info dialog
        // is involved, which keeps the saved file from being used.
        loadIntent.putExtra("com.garvalix.anak12345.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
        startService(loadIntent);
    }

    // ask the playlist manager to save the playlist
    private void savePlaylist()
    {       
        Intent saveIntent = new Intent("com.garvalix.anak12345.Podcast30643.PlaylistManager.action.SAVE", null, this, Podcast30643_PlaylistManager.class);
        saveIntent.putExtra("com.garvalix.anak12345.PlaylistManager.extra.FILENAME", "Podcast30643_playlist.json");
        // The playlist goes through the manager's static slot, which expandPlaylist and
        // onEpisodeClick also write, so the value set last before the manager reads it is the one
        // saved.
        Podcast30643_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void setTrackTitle(String title)
    {
        // The text is stored before the view lookup, so it can be restored after recreation even
        // when the view is missing.
        statusText = title;
        
        // The view is looked up lazily and cached; onStop and playTrack set it back to null to
        // force a new lookup.
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        trackTitleView.setText(title);
    }

    private void bindAudioService()
    {
        // audioBindPending is not cleared when the connection arrives; onStop resets both flags
        // when it unbinds.
        if (!audioBound && !audioBindPending)
        {
            audioBindPending = true;
            Intent startIntent = new Intent("com.garvalix.anak12345.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.garvalix.anak12345.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
        }
    }

    private void startRefreshProgress()
    {
        // Without a refresh item, for example before the menu is created, the start is deferred
        // through startProgressWhenReady and onCreateOptionsMenu picks it up.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            // the menu is not ready yet: start once it is created
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            // Play hands this playlist to the service and sends its current index, which may be -1
            // when no track is current; with no playlist, index 0 is sent.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    if (playlist != null)
                    {
                        playIntent.putExtra("com.garvalix.anak12345.extra.TRACK_INDEX", playlist.getCurrentIndex());
                    }
                    else
                    {
                        playIntent.putExtra("com.garvalix.anak12345.extra.TRACK_INDEX", 0);
                    }
                    playIntent.putExtra("com.garvalix.anak12345.extra.PLAYER_TYPE", 2);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else
                if (id == R.id.pause)
                {
                    if (audioService != null)
                    {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                else
                    if (id == R.id.stop)
                    {
                        if (audioService != null)
                        {
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    else
                        if (id == R.id.prev)
                        {
                            // When the service plays this playlist it moves to the previous or
                            // next track itself; otherwise only the local playlist cursor moves
                            // and the list is redrawn.
                            if (isPlayingPlaylist())
                            {
                                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                                startService(prevIntent);
                            }
                            else
                                if (playlist != null)
                                {
                                    playlist.previous();
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null)
                                    {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                }
                        }
                        else
                            if (id == R.id.next)
                            {
                                if (isPlayingPlaylist())
                                {
                                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                                    startService(nextIntent);
                                }
                                else
                                    if (playlist != null)
                                    {
                                        playlist.next(Playlist.AdvanceMode.MANUAL);
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null)
                                        {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                    else
                                    {
                                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                    }
                            }
                            else
                                if (id == R.id.indicator_shuffle)
                                {
                                    String msg;
                                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                                    {
                                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                                        msg = getString(R.string.audio_shuffle_is_on);
                                    }
                                    else
                                    {
                                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                                        msg = getString(R.string.audio_shuffle_is_off);
                                    }
                                }
                                else
                                    if (id == R.id.indicator_repeat)
                                    {
                                        String msg;
                                        // Each tap moves OFF to ONE_TRACK, then ALL_TRACKS, then
                                        // OFF again; with no playlist the mode counts as OFF, so
                                        // the first tap selects ONE_TRACK.
                                        Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                                        switch (repeatMode)
                                        {
                                            case OFF:
                                                msg = getString(R.string.repeating_current_song);
                                                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, msg);
                                                break;
                                            case ONE_TRACK:
                                                msg = getString(R.string.repeating_all_songs);
                                                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, msg);
                                                break;
                                            case ALL_TRACKS:
                                                msg = getString(R.string.repeat_is_off);
                                                setRepeatMode(Playlist.RepeatMode.OFF, msg);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
        }
    }

    private Runnable progressUpdater = new Runnable()
    {
        // Refreshes the seek bar and time label once, then reschedules itself every 1000 ms
        // through seekBar.postDelayed while the service is playing; it stops when playback stops
        // or seekBar is null.
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPosition = audioService.getCurrentPosition();
                    // A position of -1 still goes to the seek bar, but the label shows "0:00"
                    // instead of a formatted time.
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        if (currentTimeView == null)
                        {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null)
                        {
                            currentTimeView.setText(FormatUtils.formatTime(currentPosition));
                        }
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        if (currentTimeView == null)
                        {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null)
                        {
                            currentTimeView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000); // 1 second
                    }
                }
            }
        }
    };

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        // Flips the time label's visibility on each tick; blinkVisible starts false, so the first
        // tick hides the label and the second shows it again.
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The last title or error text shown, saved in onSaveInstanceState and written back to the
     * view in onCreate.
     */
    private String statusText;

    private int primaryColor = 0xDFFFFFFF;

    private int secondaryColor = 0xDFFFFFFF;

    private boolean isFreshStart;

    private boolean retainingConfig;        // true while the activity is being recreated for a configuration change

    private boolean audioBound = false;

    private boolean audioBindPending = false;

    private boolean cacheBound;          // true if the audio cache manager is bound

    private boolean cacheBindPending;      // true if the audio cache manager is not bound, and binding requested

    /**
     * The ringtone, notification and alarm flags gate context groups 1 to 3; while they are false,
     * those actions do nothing.
     */
    private boolean ringtoneEnabled = false;

    private boolean notificationEnabled = false;

    private boolean alarmEnabled = false;

    private boolean shareEnabled = true;
    
    /**
     * True when the track arrays need the playlist manager; it decides whether onRestart and
     * onStop talk to the manager.
     */
    private boolean playlistExpandable;

    private boolean downloadMenuEnabled = true;

    private boolean blinkVisible = false;

    /**
     * Keeps the refresh item in the options menu; it is set for expandable playlists and kept
     * across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Set when the spinner was requested before the refresh menu item existed; onCreateOptionsMenu
     * starts the spinner and clears it.
     */
    private boolean startProgressWhenReady;

    /**
     * Null until the menu is created, and also when the refresh item was removed.
     */
    private MenuItem refreshMenuItem;

    private View trackInfoView;

    /**
     * True while dialog 2 is open; onCreate uses it to refuse the saved playlist, and
     * onPrepareDialog fills the views only when it is set.
     */
    boolean showingTrackInfo;

    int trackInfoScrollY;

    /**
     * Compared by isDifferentTrackInfoHtml to decide whether a live-stream fetch is needed;
     * declared volatile so threads see its latest value.
     */
    volatile String lastTrackInfoHtml;

    /**
     * The running info fetch, kept so it can be cancelled from the progress dialog or onDestroy;
     * null when no fetch is running.
     */
    AsyncTask trackInfoTask;

    /**
     * The item whose info is being fetched; it survives recreation through the Bundle so the fetch
     * can restart.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Created on the thread that builds the activity, the UI thread, so every Runnable posted here
     * runs on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Replaced by PlaylistManagerReceiver and the audio ServiceConnection; it is handed to the
     * service, the adapter and the manager's static slot.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView trackTitleView;

    private int displayRotation = -1;

    private int toolbarColor;

    private CacheIndex cacheItems;

    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;

    private AudioCacheService audioCacheService;
    
    private AudioCacheServiceReceiver audioCacheReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private CacheSyncTask cacheSyncTask;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayMode playerMode = PlayMode.STREAM;

    private Toast toast = null;

    /**
     * Static, so all instances share it; it gates the download entries of the context menu.
     */
    private static boolean downloadEnabled = true;

    /**
     * Static and shared by all instances; isParentReachable calls it with this activity.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder holds a reference to the service; the service is read from it once, on
            // each connection.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService)binder.serviceReference.get();
            audioBound = true;
            if (playlist != null)
            {
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // An empty service playlist counts as none, so this screen's playlist is
                    // handed over instead.
                    if ( (servicePlaylist != null) && (servicePlaylist.size() == 0) )
                    {
                        servicePlaylist = null;
                    }

                    if (servicePlaylist != null)
                    {
                        // When the playlists match, the activity adopts the service's instance, so
                        // the current index and playback state are shared. A service playing a
                        // non-matching playlist is left unchanged.
                        if (playlist.matches(servicePlaylist))
                        {
                            // the service already plays this playlist: use its instance
                            playlist = servicePlaylist;

                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else
                    {
                        // the service has no playlist yet: hand it ours
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                    }

                    // With the service now known, the sync pass can set PLAYING, STREAMING or
                    // PAUSED on the current track.
                    startCacheSyncTask();

                    // On a fresh start with the service bound, the first track is played here.
                    // This covers the case where updateAdapter ran before the binding, with the
                    // same rule: a playing service is left alone.
                    if (isFreshStart)
                    {
                        if (audioService.mayStartPlaylist(playlist))
                        {
                            playTrack(0);
                        }
                        isFreshStart = false;
                    }
                }
            }

            // The menu is rebuilt so the "go to current track" item reflects the new service.
            supportInvalidateOptionsMenu();
        }

        public void onServiceDisconnected(ComponentName name)
        {
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            // Each screen keeps its own cache file, so the service switches to this one first; its
            // LOADED broadcast later starts another sync.
            audioCacheService.switchFile("Podcast30643_cache.dat");
            if ( (audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist())) )
            {
                // Cache use is switched on only when the service is already playing this screen's
                // playlist.
                audioService.setUseCache(true);
            }

            EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheIndex(audioCacheService);
            }

            startCacheSyncTask();
        }

        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // Clearing the cache index from the adapter stops rows from querying the service after
            // the disconnect.
            cacheItems = null;

            EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheIndex(null);
            }
        }
    };
}
