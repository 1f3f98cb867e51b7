/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time. A LOAD or EXPAND that succeeds stores its result in the static current
 * playlist. EXPAND and SAVE then read that playlist, so a LOAD, an earlier EXPAND or
 * setCurrentPlaylist must come first. Each step records a PlaylistStatus both in a field and in
 * shared preferences, where other components read it through the static helpers. Outcomes are
 * reported as broadcasts. A CANCEL intent is handled in onStartCommand on the main thread, so it
 * can stop the loader or expander that the worker thread is using.
 */
package com.garvalix.anak12345;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast30642_PlaylistManager extends IntentService
{
  /**
   * Written on the worker thread by setStatus and read on the main thread in onDestroy, which is
   * why it is volatile.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Replaced by each load and each save. It is kept in a field so that CANCEL and onDestroy can
   * switch its mode to CANCELLED from the main thread.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Only ever set to true in this class. Once a CANCEL arrives, every later LOAD or EXPAND handled
   * by this instance reports a cancelled status.
   */
  private volatile boolean cancelled;
  /**
   * Shared by every caller in the process. It is written by a successful LOAD or EXPAND and by
   * setCurrentPlaylist, and read by EXPAND and SAVE.
   */
  private static Playlist currentPlaylist;

  public Podcast30642_PlaylistManager()
  {
    super("Podcast30642_PlaylistManager");
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  @Override
  public void onDestroy()
  {
    // A running load or save is not cancelled while the status is SAVING, so a save that has
    // already begun is left to write its file.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && ((this.playlistLoader.isLoading()) || (this.playlistLoader.isSaving())))
      this.playlistLoader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
    if ((this.playlistExpander != null) && ((this.playlistExpander.isRunning()) || (this.playlistExpander.isPending())))
      this.playlistExpander.cancel();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs before the intent is queued, so cancellation takes effect while another
    // intent is still being handled. The CANCEL intent still goes to super and later reaches
    // onHandleIntent, where it has no effect.
    if ((intent != null) && ("com.garvalix.anak12345.Podcast30642.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistLoader != null)
        this.playlistLoader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
      if (this.playlistExpander != null)
        this.playlistExpander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.garvalix.anak12345.Podcast30642.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.garvalix.anak12345.PlaylistManager.extra.FILENAME");
        // The default of 86400000 ms is one day. A value of zero or less turns off the staleness
        // check in loadPlaylist.
        long maxAgeInMilliSecs = intent.getLongExtra("com.garvalix.anak12345.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAgeInMilliSecs);
        // This runs even when a playlist came back, so a cancel takes priority over a result. The
        // expander is checked too because it can be left over from an earlier EXPAND.
        if ((this.cancelled) || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        // A null result covers the STALE, NOT_FOUND and ERROR_LOADING outcomes, and receivers tell
        // them apart by the STATUS extra.
        if (playlist == null)
        {
          Intent broadcast = new Intent();
          broadcast.setAction("com.garvalix.anak12345.Podcast30642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          broadcast.addCategory("android.intent.category.DEFAULT");
          broadcast.putExtra("com.garvalix.anak12345.PlaylistManager.extra.STATUS", this.status.name());
          broadcast.putExtra("com.garvalix.anak12345.PlaylistManager.extra.FILENAME", filename);
          sendBroadcast(broadcast);
          return;
        }
        // The status stays FRESH, as loadPlaylist set it.
        if (playlist != null)
        {
          Intent broadcast = new Intent();
          broadcast.setAction("com.garvalix.anak12345.Podcast30642.PlaylistManager.broadcast.PLAYLIST_LOADED");
          broadcast.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = playlist;
          broadcast.putExtra("com.garvalix.anak12345.PlaylistManager.extra.FILENAME", filename);
          sendBroadcast(broadcast);
          return;
        }
      }
      else if ("com.garvalix.anak12345.Podcast30642.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // The static field is read once, so the same playlist is used throughout the expansion
        // even if another caller replaces it.
        Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = sourcePlaylist.playlistId;
        // All four IDs must be supplied. The default of 0 is not a valid resource ID, and
        // getStringArray throws Resources.NotFoundException for it.
        int filesResId = intent.getIntExtra("com.garvalix.anak12345.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.garvalix.anak12345.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.garvalix.anak12345.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.garvalix.anak12345.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String saveFilename = intent.getStringExtra("com.garvalix.anak12345.PlaylistManager.extra.FILENAME");
        boolean saveAfterExpanding = false;
        // The save flag is read only when a non-empty filename is given. Without one, the flag is
        // ignored.
        if ((saveFilename != null) && (!"".equals(saveFilename)))
          saveAfterExpanding = intent.getBooleanExtra("com.garvalix.anak12345.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        Playlist playlist = null;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, sourcePlaylist.playlistId);
          return;
        }
        else
        {
          Resources resources = getResources();
          if (resources != null)
          {
            this.playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.playlistId, sourcePlaylist.title);
            if (this.playlistExpander != null)
            {
              String[] sourceFiles = resources.getStringArray(filesResId);
              String[] sourceTitles = resources.getStringArray(titlesResId);
              String[] sourceDescriptions = resources.getStringArray(descriptionsResId);
              String[] sourceTrackTypes = resources.getStringArray(trackTypesResId);
              this.playlistExpander.baseUrl = sourcePlaylist.baseUrl;
              this.playlistExpander.author = sourcePlaylist.author;
              this.playlistExpander.description = sourcePlaylist.description;
              this.playlistExpander.imageUrl = sourcePlaylist.imageUrl;
              playlist = this.playlistExpander.expand(sourceFiles, sourceTitles, sourceDescriptions, sourceTrackTypes).build();
            }
          }
        }
        // Cancellation is checked before the null result, so a cancelled expansion reports
        // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
        if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (playlist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (playlist != null)
        {
          // The EXPANDED broadcast goes out before any save starts. The save then reports
          // PLAYLIST_SAVED or ERROR as a separate broadcast.
          setStatus(PlaylistStatus.EXPANDED);
          Intent broadcast = new Intent();
          broadcast.setAction("com.garvalix.anak12345.Podcast30642.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          broadcast.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = playlist;
          broadcast.putExtra("com.garvalix.anak12345.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
          sendBroadcast(broadcast);
        }
        if (saveAfterExpanding)
          savePlaylist(playlist, saveFilename);
      }
      else
      {
        if ("com.garvalix.anak12345.Podcast30642.PlaylistManager.action.SAVE".equals(action))
        {
          setStatus(PlaylistStatus.SAVING);
          // The save uses whatever the current playlist holds. A null playlist or a missing
          // filename ends in ERROR_SAVING inside savePlaylist.
          savePlaylist(currentPlaylist, intent.getStringExtra("com.garvalix.anak12345.PlaylistManager.extra.FILENAME"));
          return;
        }
        if ("com.garvalix.anak12345.Podcast30642.PlaylistManager.action.CANCEL".equals(action));
      }
    }
  }

  private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs)
  {
    Playlist playlist = null;
    this.playlistLoader = new Playlist.PlaylistLoader();
    if (this.playlistLoader != null)
    {
      try
      {
        // The time is taken before loading, so the age is measured from when the load began.
        long nowInMillis = System.currentTimeMillis();
        this.playlistLoader.load(this, filename);
        if (this.playlistLoader.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        if ((this.playlistLoader.isCancelled()) || (this.playlistLoader.hasFailed()))
          return playlist;
        // For example, a file last modified 90,000,000 ms before the load began exceeds the
        // default 86,400,000 ms, so the result is STALE and null. A timestamp later than now gives
        // a negative age, which is also stale.
        long age = nowInMillis - this.playlistLoader.lastModified;
        // A positive maximum age marks saved playlists that are too old (or dated in the future) as stale
        if ((maxAgeInMilliSecs > 0L) && ((age < 0L) || (age > maxAgeInMilliSecs)))
        {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        playlist = this.playlistLoader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
        return null;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    // An empty filename counts as missing. Both cases broadcast an error instead of attempting a
    // write.
    if ((playlist == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    // SAVING is set before the loader is created, so an onDestroy during the save does not cancel
    // it.
    setStatus(PlaylistStatus.SAVING);
    // This replaces any loader left from a load, so a later CANCEL reaches this save.
    this.playlistLoader = new Playlist.PlaylistLoader(playlist);
    if (this.playlistLoader == null)
      return;
    try
    {
      this.playlistLoader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      Intent broadcast = new Intent();
      broadcast.setAction("com.garvalix.anak12345.Podcast30642.PlaylistManager.broadcast.PLAYLIST_SAVED");
      broadcast.addCategory("android.intent.category.DEFAULT");
      broadcast.putExtra("com.garvalix.anak12345.PlaylistManager.extra.FILENAME", filename);
      sendBroadcast(broadcast);
      return;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  private void setStatus(PlaylistStatus status)
  {
    // commit writes synchronously, so a getStatus call from another component sees the new value
    // as soon as this method returns.
    this.status = status;
    SharedPreferences preferences = getSharedPreferences("com.garvalix.anak12345.Podcast30642.PlaylistManager", MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  static PlaylistStatus getStatus(ContextWrapper context)
  {
    // Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException for
    // a string that is not a constant name, but setStatus only ever stores constant names.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = context.getSharedPreferences("com.garvalix.anak12345.Podcast30642.PlaylistManager", MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
      status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return Podcast30642_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * True while LOADING or EXPANDING; isSavingOrExpanding below means SAVING or EXPANDING.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = Podcast30642_PlaylistManager.getStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = Podcast30642_PlaylistManager.getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * STATUS is always attached. The filename and playlist ID are attached only when they are
   * non-null, so load and save errors carry a filename and most expand errors carry a playlist ID.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.garvalix.anak12345.Podcast30642.PlaylistManager.broadcast.ERROR");
    broadcast.addCategory("android.intent.category.DEFAULT");
    broadcast.putExtra("com.garvalix.anak12345.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      broadcast.putExtra("com.garvalix.anak12345.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      broadcast.putExtra("com.garvalix.anak12345.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    sendBroadcast(broadcast);
  }
}
