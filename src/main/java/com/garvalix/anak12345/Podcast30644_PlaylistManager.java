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
public class Podcast30644_PlaylistManager extends IntentService
{
	/**
	 * Also the name of the worker thread, passed to super(TAG).
	 */
	private static final String TAG = "Podcast30644_PlaylistManager";

	/**
	 * Its own preferences file, kept apart from the other manager's status.
	 */
	public static final String PREFS_NAME = "com.garvalix.anak12345.Podcast30644.PlaylistManager";

	public static final String PREF_STATUS = "STATUS";

	/**
	 * General cancel action
	 */
	public static final String ACTION_CANCEL = "com.garvalix.anak12345.Podcast30644.PlaylistManager.action.CANCEL";

	/**
	 * Action to load a playlist from a file
	 */
	public static final String ACTION_LOAD = "com.garvalix.anak12345.Podcast30644.PlaylistManager.action.LOAD";

	/**
	 * Action to expand a playlist
	 */
	public static final String ACTION_EXPAND = "com.garvalix.anak12345.Podcast30644.PlaylistManager.action.EXPAND";

	/**
	 * Action to save a playlist to a file
	 */
	public static final String ACTION_SAVE = "com.garvalix.anak12345.Podcast30644.PlaylistManager.action.SAVE";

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
	public static final String ACTION_PLAYLIST_LOADED = "com.garvalix.anak12345.Podcast30644.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast action: the playlist was not loaded
	 */
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.garvalix.anak12345.Podcast30644.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast action: the playlist was expanded
	 */
	public static final String ACTION_PLAYLIST_EXPANDED = "com.garvalix.anak12345.Podcast30644.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast action: the playlist was saved
	 */
	public static final String ACTION_PLAYLIST_SAVED = "com.garvalix.anak12345.Podcast30644.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast action: a load, expand or save error occurred
	 */
	public static final String ACTION_ERROR = "com.garvalix.anak12345.Podcast30644.PlaylistManager.broadcast.ERROR";

	/**
	 * volatile because the main thread writes these in onStartCommand while the worker thread uses
	 * them in onHandleIntent.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	/**
	 * broadcastError and the NOT_LOADED broadcast send this field, so setStatus must run before
	 * them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist survives the service stopping and is shared with getCurrentPlaylist
	 * callers.
	 */
	private static Playlist currentPlaylist;

	public Podcast30644_PlaylistManager()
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
		// An active save is not interrupted; only a running load is marked cancelled.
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
	 * Handled on the main thread before queuing, so cancelling does not wait behind the job in
	 * progress. cancelled is never cleared for this instance. super still queues the intent, and
	 * onHandleIntent then does nothing with it.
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
				// 86400000 ms is 24 hours.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null
						&& !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel during loading overrides a successful load, and the result is
					// dropped.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast so receivers see the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							// The status extra tells STALE, NOT_FOUND or ERROR_LOADING.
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
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// One read of the static field keeps the source fixed for this expansion.
				final Playlist loadedPlaylist = currentPlaylist;
				String playlistId = null;
				if (loadedPlaylist != null)
				{
					playlistId = loadedPlaylist.playlistId;
					// Each id defaults to 0 when missing, and getStringArray throws
					// Resources.NotFoundException for an unknown id, so callers must send all
					// four.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty or missing filename disables saving.
					final boolean saveAfterExpanding = filename != null && !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled)
					{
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
								// Assigned before expand, so a cancel from onStartCommand or
								// onDestroy can reach it.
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

					// If the expander was cancelled during expand, the built playlist is discarded
					// and CANCELLED_EXPANDING is reported.
					if (expander == null
							|| !expander.isCancelled())
					{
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

							// Runs after the EXPANDED broadcast, so SAVED or ERROR follows it.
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
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Uses the current static playlist. A null playlist or a null or empty filename
				// gives ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// already cancelled at once in onStartCommand

			}
		}
	}

	/**
	 * Loads a playlist with the loader
	 * 
	 * @param filename   the file name
	 * 
	 * @param maxAgeMillis the maximum accepted age (in milliseconds); not checked when 0 or less
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMillis )
	{
		// Null is returned unless the file loads, is not cancelled or failed, and is within the
		// age limit.
		Playlist playlist = null;
		// Stored in the field so a cancel can reach it during load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before load, so load time is not counted in the age.
				long nowMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled()
						&& !loader.hasFailed())
				{
					// Example: a file modified 30 hours ago gives 108000000 ms, over the 86400000
					// default, so STALE. A future timestamp gives a negative age and is also
					// STALE.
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
				// This catch must precede the IOException one, since FileNotFoundException is its
				// subclass.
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
	 * @param playlist the playlist to save
	 * @param filename the file name
	 */
	private void savePlaylist( Playlist playlist, String filename )
	{
		// Anything short of a playlist and a non-empty filename falls through to ERROR_SAVING.
		if (playlist != null
				&& filename != null
				&& !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// While status is SAVING, onDestroy does not cancel this loader.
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
					// Only a successful save returns here; every other path reports ERROR_SAVING.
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
	 * Updates the field and persists the name with a synchronous commit, so readers see it
	 * immediately.
	 */
	private void setStatus( PlaylistStatus status )
	{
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
	 * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException for a stored
	 * name that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null
				&& settings.contains(PREF_STATUS))
		{
			status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * These checks read preferences, not the running service.
	 */
	static boolean isExpanding( ContextWrapper cw )
	{
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw )
	{
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding( ContextWrapper cw )
	{
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	
	/**
	 * Sends the current status, with the filename and playlist id only when non-null.
	 */
	private void broadcastError( String filename, String playlistId )
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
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
