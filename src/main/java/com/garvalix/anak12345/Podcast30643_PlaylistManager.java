package com.garvalix.anak12345;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists in the background.
 * 
 * Handles the intents it receives, broadcasts results and keeps its status in SharedPreferences.
 * 
 */
public class Podcast30643_PlaylistManager extends IntentService
{
	/**
	 * Also names the IntentService worker thread through super(TAG).
	 */
	private static final String TAG = "Podcast30643_PlaylistManager";

	/**
	 * Each manager class keeps its status in its own preferences file, so the two managers never
	 * overwrite each other's status.
	 */
	public static final String PREFS_NAME = "com.garvalix.anak12345.Podcast30643.PlaylistManager";

	public static final String PREF_STATUS = "STATUS";

	// Actions currently available

	/**
	 * General cancel action
	 */
	public static final String ACTION_CANCEL = "com.garvalix.anak12345.Podcast30643.PlaylistManager.action.CANCEL";

	/**
	 * Action to load a playlist from a file
	 */
	public static final String ACTION_LOAD = "com.garvalix.anak12345.Podcast30643.PlaylistManager.action.LOAD";

	/**
	 * Action to expand a playlist
	 */
	public static final String ACTION_EXPAND = "com.garvalix.anak12345.Podcast30643.PlaylistManager.action.EXPAND";

	/**
	 * Action to save a playlist to a file
	 */
	public static final String ACTION_SAVE = "com.garvalix.anak12345.Podcast30643.PlaylistManager.action.SAVE";

	// Intent extras for the different statuses

	/**
	 * Identifies a {@link PlaylistStatus} in an Intent
	 */
	public static final String EXTRA_STATUS = "com.garvalix.anak12345.PlaylistManager.extra.STATUS";

	// Intent extras that identify the playlist to load or save

	/**
	 * Identifies the file name of the playlist to load or save in an Intent
	 */
	public static final String EXTRA_FILENAME = "com.garvalix.anak12345.PlaylistManager.extra.FILENAME";

	// Intent extras that identify the playlist to expand

	/**
	 * Identifies the playlist ID in an Intent
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.garvalix.anak12345.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Identifies a boolean in an Intent that says whether the playlist is saved after expanding
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garvalix.anak12345.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Intent extras for the string-array resource IDs of the playlist to expand

	/**
	 * Identifies the string-array resource ID of the files to expand into the playlist
	 */
	public static final String EXTRA_FILES_RES_ID = "com.garvalix.anak12345.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Identifies the string-array resource ID of the default titles to expand into the playlist
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.garvalix.anak12345.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Identifies the string-array resource ID of the default descriptions to expand into the playlist
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garvalix.anak12345.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Identifies the string-array resource ID of the default track types to expand into the playlist
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.garvalix.anak12345.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Identifies the maximum age (in milliseconds) a playlist may have when it is loaded
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.garvalix.anak12345.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Broadcast intent actions that report the outcome of each action

	/**
	 * Broadcast action: the playlist was loaded
	 */
	public static final String ACTION_PLAYLIST_LOADED = "com.garvalix.anak12345.Podcast30643.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast action: the playlist was not loaded
	 */
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.garvalix.anak12345.Podcast30643.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast action: the playlist was expanded
	 */
	public static final String ACTION_PLAYLIST_EXPANDED = "com.garvalix.anak12345.Podcast30643.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast action: the playlist was saved
	 */
	public static final String ACTION_PLAYLIST_SAVED = "com.garvalix.anak12345.Podcast30643.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast action: a load, expand or save error occurred
	 */
	public static final String ACTION_ERROR = "com.garvalix.anak12345.Podcast30643.PlaylistManager.broadcast.ERROR";

	/**
	 * volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	/**
	 * Mirrors the last value written to preferences; broadcastError sends this field, so it must
	 * be set before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so a loaded or expanded playlist outlives this service instance and is shared with
	 * callers of getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Podcast30643_PlaylistManager()
	{
		super(TAG);
	}

	/**
	 * Records the playlist to use, for the other methods of this class
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Returns the current playlist
	 */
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
		// A save in progress is left to run; only loading is marked cancelled when the service
		// stops.
		if (status != PlaylistStatus.SAVING)
		{
			// a loader that is saving is not cancelled

			if (loader != null
					&& (loader.isLoading() || loader.isSaving()))
			{
				loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
			}
		}

		if (expander != null
				&& (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread as soon as the intent arrives, so a cancel reaches a loader or
	 * expander the worker thread is still using. Once set, cancelled stays true for this instance.
	 * The intent is still passed to super and queued, then ignored in onHandleIntent.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		// A cancel request is handled at once, without waiting for onHandleIntent

		if (intent != null
				&& ACTION_CANCEL.equals(intent.getAction()))
		{
			this.cancelled = true;
			if (loader != null)
			{
				loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
			}

			if (expander != null)
			{
				expander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		Playlist playlist = null;
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default limit is 86400000 ms, which is 24 hours.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null
						&& !"".equals(filename))
				{ // make sure there is a file to load
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after loading, so a cancel that arrives mid-load discards any result
					// and reports CANCELLED_LOADING.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled()))	// cancelled?
					{ 
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{	// loaded: broadcast at once
							if (playlist != null)
							{
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before sending, so receivers that call getCurrentPlaylist
								// see the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							// EXTRA_STATUS gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
				else
				{ // no file name
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// The static field is read once, so the whole expansion uses one source playlist.
				final Playlist loadedPlaylist = currentPlaylist;
				String playlistId = null;
				if (loadedPlaylist != null)
				{
					playlistId = loadedPlaylist.playlistId;
					// All four ids must be sent. A missing one stays 0, and getStringArray throws
					// Resources.NotFoundException for an id that does not exist.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty or missing filename turns saving off.
					final boolean saveAfterExpanding = filename != null && !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled)
					{ // cancelled?
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.playlistId);
						return;
					}
					else
					{
						if (loadedPlaylist != null)
						{
							final Resources res = getResources();
							if (res != null)
							{
								// Stored in the field before expanding, so onStartCommand and
								// onDestroy can cancel it.
								expander = new Playlist.PlaylistExpander(loadedPlaylist.playlistId, loadedPlaylist.title);
								if (expander != null)
								{
									final String[] files = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descriptionsResId);
									final String[] trackTypes = res.getStringArray(trackTypesResId);
									expander.category = loadedPlaylist.category;
									expander.author = loadedPlaylist.author;
									expander.folder = loadedPlaylist.folder;
									expander.sourceUrl = loadedPlaylist.sourceUrl;
									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// A cancel that reaches the expander during expand wins over any result it
					// built.
					if (expander == null
							|| !expander.isCancelled())
					{	// not cancelled?
						if (playlist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							if (playlist != null)
							{
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist; 
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
								sendBroadcast(broadcastIntent);
							}

							// Saving runs after the EXPANDED broadcast, so receivers see EXPANDED
							// first, then SAVED or ERROR.
							if (saveAfterExpanding)
							{
								savePlaylist(playlist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, loadedPlaylist.playlistId);
						}
					}
					else
					{	// cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{ // no loaded playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves whatever currentPlaylist holds now. A null playlist or a missing filename
				// ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// already cancelled at once in onStartCommand; nothing more to do here

			}
		}
	}

	/**
	 * Loads a playlist with the loader
	 * @param filename the file name
	 * 
	 * @param maxAgeMillis the maximum accepted age (in milliseconds); not checked when 0 or less
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMillis )
	{
		// Returns null when the load is cancelled, failed, stale, missing or unreadable; the
		// status records which.
		Playlist playlist = null;
		// Kept in the field so a cancel can set its mode while load runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before loading, so the load itself does not count toward the
				// age.
				long nowMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled()
						&& !loader.hasFailed())
				{
					// Example: lastModified 2 hours ago gives ageMillis 7200000, under the
					// 86400000 default, so the playlist is FRESH. A negative age, from a file time
					// in the future, counts as STALE. A maxAgeMillis of 0 or less skips the check.
					long ageMillis = nowMillis - loader.lastModified;
					if (maxAgeMillis > 0
							&& (ageMillis < 0 || ageMillis > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException e)
			{
				// FileNotFoundException is an IOException, so its catch must stay first.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Saves a playlist with the loader
	 * @param playlist the Playlist instance to save
	 * @param filename the file name
	 */
	private void savePlaylist( Playlist playlist, String filename )
	{
		// A null playlist, or a null or empty filename, goes straight to ERROR_SAVING.
		if (playlist != null
				&& filename != null
				&& !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader used for loading; while status is SAVING, onDestroy leaves it
			// alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
					// The return skips the error path below; every other exit reaches it.
					return;
				}
				catch (final IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);

	}

	/**
	 * Records the current status
	 */
	private void setStatus( PlaylistStatus status )
	{
		// The field is set first, then the preferences. commit writes synchronously, so readStatus
		// called from another component sees the new value at once.
		this.status = status;
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null)
		{
			final SharedPreferences.Editor ed = settings.edit();
			if (ed != null)
			{
				ed.putString(PREF_STATUS, status.name());
				ed.commit();
			}
		}
	}

	/**
	 * Reads the recorded status from SharedPreferences
	 */
	static PlaylistStatus readStatus( ContextWrapper cw )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null
				&& settings.contains(PREF_STATUS))
		{
			// valueOf throws IllegalArgumentException when the stored name matches no constant, so
			// renaming a PlaylistStatus constant breaks reading a value already stored.
			status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Returns whether the playlist is being expanded
	 */
	static boolean isExpanding( ContextWrapper cw )
	{
		// Reads the persisted status, so callers need no reference to the running service.
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns whether the playlist is being loaded or expanded
	 */
	static boolean isLoadingOrExpanding( ContextWrapper cw )
	{
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns whether the playlist is being saved or expanded
	 */
	static boolean isSavingOrExpanding( ContextWrapper cw )
	{
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Broadcasts a playlist load, expand or save error
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		// The filename and the playlist id are optional; each is added only when non-null.
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		sendBroadcast(broadcastIntent);
	}

}
