package com.garvalix.anak12345;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time on a worker thread. It reports each outcome by
 * broadcast and stores the status in shared preferences so other components can read it.
 */
public class Podcast30642_PlaylistManager extends IntentService
{
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile boolean cancelled;
  /**
   * Static and held only in memory. It is shared with setCurrentPlaylist and replaced only after a
   * successful load or expansion.
   */
  private static Playlist currentPlaylist;

  public Podcast30642_PlaylistManager()
  {
    super("Podcast30642_PlaylistManager");
  }

  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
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
    // Loader work is cancelled only when the status is not SAVING, so a save in progress is left
    // to finish.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && ((this.playlistLoader.isLoading()) || (this.playlistLoader.isSaving())))
      this.playlistLoader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
    if ((this.playlistExpander != null) && ((this.playlistExpander.isRunning()) || (this.playlistExpander.isPending())))
      this.playlistExpander.cancel();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // Cancel is handled here on the main thread because onHandleIntent runs queued intents one by
    // one and would see it only after the current job ends.
    if ((paramIntent != null) && ("com.garvalix.anak12345.Podcast30642.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistLoader != null)
        this.playlistLoader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
      if (this.playlistExpander != null)
        this.playlistExpander.cancel();
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String str = paramIntent.getAction();
      if ("com.garvalix.anak12345.Podcast30642.PlaylistManager.action.LOAD".equals(str))
      {
        setStatus(PlaylistStatus.LOADING);
        String str3 = paramIntent.getStringExtra("com.garvalix.anak12345.PlaylistManager.extra.FILENAME");
        // The default maximum age is 86,400,000 ms, which is 24 hours. Zero or a negative value
        // turns off the staleness check.
        long l = paramIntent.getLongExtra("com.garvalix.anak12345.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((str3 == null) || ("".equals(str3)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(str3, null);
          return;
        }
        Object localObject = loadPlaylist(str3, l);
        // Cancellation is checked before the result, so a cancelled load reports CANCELLED_LOADING
        // rather than PLAYLIST_NOT_LOADED.
        if ((this.cancelled) || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(str3, null);
          return;
        }
        // A null result covers stale, missing and failed loads. The status extra lets receivers
        // tell them apart.
        if (localObject == null)
        {
          Intent localIntent2 = new Intent();
          localIntent2.setAction("com.garvalix.anak12345.Podcast30642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          localIntent2.addCategory("android.intent.category.DEFAULT");
          localIntent2.putExtra("com.garvalix.anak12345.PlaylistManager.extra.STATUS", this.status.name());
          localIntent2.putExtra("com.garvalix.anak12345.PlaylistManager.extra.FILENAME", str3);
          sendBroadcast(localIntent2);
          return;
        }
        if (localObject != null)
        {
          Intent localIntent1 = new Intent();
          localIntent1.setAction("com.garvalix.anak12345.Podcast30642.PlaylistManager.broadcast.PLAYLIST_LOADED");
          localIntent1.addCategory("android.intent.category.DEFAULT");
          // The playlist is stored before broadcasting, so receivers calling getCurrentPlaylist
          // see it.
          currentPlaylist = (Playlist)localObject;
          localIntent1.putExtra("com.garvalix.anak12345.PlaylistManager.extra.FILENAME", str3);
          sendBroadcast(localIntent1);
          return;
        }
      }
      else if ("com.garvalix.anak12345.Podcast30642.PlaylistManager.action.EXPAND".equals(str))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist localPlaylist = currentPlaylist;
        if (localPlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        // The id is taken before expansion so every error broadcast names the source playlist.
        String str1 = localPlaylist.playlistId;
        int i = paramIntent.getIntExtra("com.garvalix.anak12345.PlaylistManager.extra.FILES_RES_ID", 0);
        int j = paramIntent.getIntExtra("com.garvalix.anak12345.PlaylistManager.extra.TITLES_RES_ID", 0);
        int k = paramIntent.getIntExtra("com.garvalix.anak12345.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int m = paramIntent.getIntExtra("com.garvalix.anak12345.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String str2 = paramIntent.getStringExtra("com.garvalix.anak12345.PlaylistManager.extra.FILENAME");
        boolean bool = false;
        // Saving after expansion is requested only when the filename is not empty.
        if ((str2 != null) && (!"".equals(str2)))
          bool = paramIntent.getBooleanExtra("com.garvalix.anak12345.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        Playlist localObject = null;
        // A cancel received earlier skips expansion entirely.
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, localPlaylist.playlistId);
          return;
        }
        else
        {
          Resources localResources = getResources();
          if (localResources != null)
          {
            this.playlistExpander = new Playlist.PlaylistExpander(localPlaylist.playlistId, localPlaylist.title);
            if (this.playlistExpander != null)
            {
              // Four parallel string arrays, passed as files, titles, descriptions and track
              // types.
              String[] arrayOfString1 = localResources.getStringArray(i);
              String[] arrayOfString2 = localResources.getStringArray(j);
              String[] arrayOfString3 = localResources.getStringArray(k);
              String[] arrayOfString4 = localResources.getStringArray(m);
              Playlist.PlaylistExpander localPlaylistExpander = this.playlistExpander;
              localPlaylistExpander.baseUrl = localPlaylist.baseUrl;
              localPlaylistExpander.author = localPlaylist.author;
              localPlaylistExpander.description = localPlaylist.description;
              localPlaylistExpander.imageUrl = localPlaylist.imageUrl;
              localObject = localPlaylistExpander.expand(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
            }
          }
        }
        // Cancellation is checked before the null result, so a cancelled expansion is reported as
        // cancelled rather than as an error.
        if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, str1);
          return;
        }
        if (localObject == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, str1);
          return;
        }
        if (localObject != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          Intent localIntent = new Intent();
          localIntent.setAction("com.garvalix.anak12345.Podcast30642.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          localIntent.addCategory("android.intent.category.DEFAULT");
          // The playlist is replaced before the broadcast so receivers see the expanded one.
          currentPlaylist = localObject;
          localIntent.putExtra("com.garvalix.anak12345.PlaylistManager.extra.PLAYLIST_ID", localObject.playlistId);
          sendBroadcast(localIntent);
        }
        // The save runs after EXPANDED is broadcast, so the status then moves on to SAVING and
        // then SAVED or ERROR_SAVING.
        if (bool)
          savePlaylist(localObject, str2);
      }
      else
      {
        if ("com.garvalix.anak12345.Podcast30642.PlaylistManager.action.SAVE".equals(str))
        {
          setStatus(PlaylistStatus.SAVING);
          savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.garvalix.anak12345.PlaylistManager.extra.FILENAME"));
          return;
        }
        if ("com.garvalix.anak12345.Podcast30642.PlaylistManager.action.CANCEL".equals(str));
      }
    }
  }

  /**
   * Returns the built playlist only for a fresh load. Every other outcome returns null.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    Playlist localObject = null;
    this.playlistLoader = new Playlist.PlaylistLoader();
    if (this.playlistLoader != null)
    {
      try
      {
        // The clock is read before loading, so load time does not add to the age. For example, a
        // playlist saved 25 hours earlier under the default limit has an age of 90,000,000, which
        // exceeds 86,400,000, so it is stale.
        long l = System.currentTimeMillis();
        this.playlistLoader.load(this, paramString);
        if (this.playlistLoader.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        if ((this.playlistLoader.isCancelled()) || (this.playlistLoader.hasFailed()))
          return localObject;
        long age = l - this.playlistLoader.lastModified;
        // A positive maximum age marks saved playlists that are too old (or dated in the future) as stale
        if ((paramLong > 0L) && ((age < 0L) || (age > paramLong)))
        {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        localObject = this.playlistLoader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        return localObject;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
        return null;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return localObject;
  }

  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    // A missing playlist or empty filename fails without touching any file.
    if ((paramPlaylist == null) || (paramString == null) || ("".equals(paramString)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(paramString, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    this.playlistLoader = new Playlist.PlaylistLoader(paramPlaylist);
    if (this.playlistLoader == null)
      return;
    try
    {
      this.playlistLoader.save(this, paramString);
      setStatus(PlaylistStatus.SAVED);
      Intent localIntent = new Intent();
      localIntent.setAction("com.garvalix.anak12345.Podcast30642.PlaylistManager.broadcast.PLAYLIST_SAVED");
      localIntent.addCategory("android.intent.category.DEFAULT");
      localIntent.putExtra("com.garvalix.anak12345.PlaylistManager.extra.FILENAME", paramString);
      sendBroadcast(localIntent);
      return;
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(paramString, null);
    }
  }

  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    // commit writes synchronously, so a getStatus call made after setStatus returns reads the new
    // value.
    SharedPreferences localSharedPreferences = getSharedPreferences("com.garvalix.anak12345.Podcast30642.PlaylistManager", MODE_PRIVATE);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }

  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    // Stays UNKNOWN when no status has ever been stored.
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.garvalix.anak12345.Podcast30642.PlaylistManager", MODE_PRIVATE);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return localPlaylistStatus;
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return Podcast30642_PlaylistManager.getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * Busy means LOADING or EXPANDING, while isWorking below means SAVING or EXPANDING.
   */
  static boolean isBusy(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = Podcast30642_PlaylistManager.getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isWorking(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = Podcast30642_PlaylistManager.getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.garvalix.anak12345.Podcast30642.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    // The status is always sent. Filename and playlist id are sent only when non-null.
    localIntent.putExtra("com.garvalix.anak12345.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null)
      localIntent.putExtra("com.garvalix.anak12345.PlaylistManager.extra.FILENAME", paramString1);
    if (paramString2 != null)
      localIntent.putExtra("com.garvalix.anak12345.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    sendBroadcast(localIntent);
  }
}
