/*
 * An IntentService that runs playlist LOAD, EXPAND and SAVE requests one at a time on its worker
 * thread and reports each outcome by broadcast. Results live in the static currentPlaylist. LOAD
 * stores a freshly loaded playlist; EXPAND reads it, builds an expanded one from string-array
 * resources and replaces it; SAVE writes it out. EXPAND therefore needs a prior LOAD or
 * setCurrentPlaylist, and with neither it reports ERROR_EXPANDING. Each status change goes both to
 * a volatile field and to shared preferences, which callers poll through the static helpers.
 * CANCEL is acted on in onStartCommand on the main thread, ahead of the queue: it sets a flag and
 * cancels the live loader and expander, which the worker checks after each blocking step.
 */
package com.garvalix.anak12345;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast24644_PlaylistManager extends IntentService 
{
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static and unsynchronized, so it is shared with callers through the static accessors and
	 * outlives any single service instance while the process runs.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile so a CANCEL on the main thread sees the instance the worker has just created.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Never cleared once set, so every later LOAD or EXPAND handled by this instance reports
	 * cancellation.
	 */
	private volatile boolean cancelRequested;
	
	
	public Podcast24644_PlaylistManager()
	{
		super("Podcast24644_PlaylistManager");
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
		if(status != PlaylistStatus.SAVING)
		{
			// A save in progress is not interrupted
			if(playlistLoader != null)
			{
				if(playlistLoader.isLoading() || playlistLoader.isSaving())
				{
					playlistLoader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
				}
			}
		}
		// The expander is cancelled whatever the current status, unlike the loader above.
		if(playlistExpander != null)
		{
			if(playlistExpander.isPending() || playlistExpander.isRunning())
			{
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			// The CANCEL intent is still passed to super below, so it is also queued and later
			// reaches onHandleIntent, which ignores it.
			if ("com.garvalix.anak12345.Podcast24644.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelRequested = true;
				
				if(playlistLoader != null)
					playlistLoader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
				
				if(playlistExpander != null)
					playlistExpander.cancel();
				
				// stopSelf without a start id asks for the service to stop regardless of which
				// start ids are still queued.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	@Override
	protected void onHandleIntent(final Intent intent) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			
			if ("com.garvalix.anak12345.Podcast24644.PlaylistManager.action.LOAD".equals(action)) 
			{
				// This action doesn't provoke the expansion of the loaded playlist
				
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.garvalix.anak12345.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms is 24 hours, since 24 × 60 × 60 × 1000 = 86,400,000.
				long maxAgeInMilliSecs = intent.getLongExtra("com.garvalix.anak12345.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				// Invalid filename
				if ((filename == null) || ("".equals(filename) == true)) 
				{
					// A null name leaves out the FILENAME extra from the error broadcast.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else 
				{
					Playlist playlist = loadPlaylist(filename, maxAgeInMilliSecs);

					// Description for the following if:
					// After calling the blocking "loadPlaylist(filename)", 
					// we have to check that no cancellation has been requested in the meanwhile
					if ((cancelRequested == true) || ((playlistLoader != null) && (playlistLoader.isCancelled() == true)) || ((playlistExpander != null) && (playlistExpander.isCancelled() == true)))
					{ 
						// Something asked the current and next intents to cancel themselves
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else 
					{
						if (playlist != null) 
						{
							if(playlist != null)
							{		
								Intent broadcast = new Intent();
								broadcast.setAction("com.garvalix.anak12345.Podcast24644.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Stored before broadcasting, so receivers calling
								// getCurrentPlaylist see the new playlist. The FRESH status was
								// already set by loadPlaylist.
								currentPlaylist = playlist;
								
								broadcast.putExtra("com.garvalix.anak12345.PlaylistManager.extra.FILENAME", filename);
								
								sendBroadcast(broadcast);
							}
						}
						else
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.garvalix.anak12345.Podcast24644.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
							broadcast.putExtra("com.garvalix.anak12345.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.garvalix.anak12345.PlaylistManager.extra.FILENAME", filename);
							
							sendBroadcast(broadcast);
						}
					}
				}
			}
			else if ("com.garvalix.anak12345.Podcast24644.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Taken as a local snapshot, so a concurrent setCurrentPlaylist cannot change the
				// source partway through.
				final Playlist sourcePlaylist = currentPlaylist;
				
				if(sourcePlaylist != null) 
				{
					// Set the ID for the playlist
					String playlistId = sourcePlaylist.playlistId;
					
					// Resources IDs may change, so the intent contains the references to them
					int filesResId = intent.getIntExtra("com.garvalix.anak12345.PlaylistManager.extra.FILES_RES_ID", 0);
					// All four ids are required. A missing extra gives 0, and getStringArray
					// throws Resources.NotFoundException for an id with no array.
					int titlesResId = intent.getIntExtra("com.garvalix.anak12345.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.garvalix.anak12345.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.garvalix.anak12345.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					String metadataFilename = intent.getStringExtra("com.garvalix.anak12345.PlaylistManager.extra.FILENAME"); // If "" then don't save
					// Saving happens only with a non-empty filename and the boolean extra set to
					// true.
					boolean saveAfterExpanding = ((metadataFilename != null) && ("".equals(metadataFilename) == false) && 
										  (intent.getBooleanExtra("com.garvalix.anak12345.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) == true));
					
					Playlist playlist = null;
				
					// Description for the following if:
					// See the load operation
					if (cancelRequested == true)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING); 
						broadcastError(null, sourcePlaylist.playlistId);
						// Returning here skips the outcome checks below, so only the
						// CANCELLED_EXPANDING broadcast goes out.
						return;
					}
					else
					{ 
						// Perform the expansion of the playlist which data were loaded
						final Resources r = getResources();

						if(r != null)
						{
							// Obtain an expanded playlist
							playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.playlistId, sourcePlaylist.title); // This playlist will be returned expanded

							if(playlistExpander != null)
							{
								// Retrieve data from resources IDs and set up the expander
								final String[] sourceFiles = r.getStringArray(filesResId); // For audiobooks, this can be relative or absolute
								final String[] sourceTitles = r.getStringArray(titlesResId);
								final String[] sourceDescriptions = r.getStringArray(descriptionsResId);
								final String[] sourceTrackTypes = r.getStringArray(trackTypesResId);
							
								playlistExpander.author = sourcePlaylist.author; 
								playlistExpander.imageUrl = sourcePlaylist.imageUrl;
								playlistExpander.description = sourcePlaylist.description;
								playlistExpander.language = sourcePlaylist.language;   
								
								playlist = playlistExpander.expand(sourceFiles, sourceTitles, sourceDescriptions, sourceTrackTypes).build();
							}
						}
					}
					
					// Description for the following if:
					// After calling the blocking "expansion", 
					// we have to check that no cancellation has been requested in the meanwhile
					if((playlistExpander != null) && (playlistExpander.isCancelled() == true)) 
					{
						// Cancellation was requested
						setStatus(PlaylistStatus.CANCELLED_EXPANDING); 
						broadcastError(null, playlistId);
					}
					else if(playlist != null) // Playlist expanded successfully
					{
						// Put the resulting expanded playlist in place of the one we just loaded
						
						setStatus(PlaylistStatus.EXPANDED); 
						
						if(playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.garvalix.anak12345.Podcast24644.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = playlist;
							
							broadcast.putExtra("com.garvalix.anak12345.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);

							sendBroadcast(broadcast);
						}
						
						if(saveAfterExpanding == true)
						{
							// savePlaylist moves the status on to SAVING and then SAVED or
							// ERROR_SAVING, so EXPANDED does not remain the final status.
							savePlaylist(playlist, metadataFilename);
						}
					}
					else // Error expanding
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING); 
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.garvalix.anak12345.Podcast24644.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.garvalix.anak12345.PlaylistManager.extra.FILENAME");
				
				// A null currentPlaylist or an empty filename ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.garvalix.anak12345.Podcast24644.PlaylistManager.action.CANCEL".equals(action)) 
			{
				// Nothing to do here
			}
		}
	}

	
	private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs)
	{
		Playlist playlist = null;
		
		// Kept in the field so CANCEL and onDestroy can mark it cancelled during the blocking
		// load.
		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader != null)
		{ 
			// Captured before loading, so the load's own duration does not count toward the file's
			// age.
			long nowInMillis = System.currentTimeMillis();
			try
			{
				playlistLoader.load(this, filename);
			
				// If everything so far went right...
				if((playlistLoader.isCancelled() == true) || (playlistLoader.hasFailed() == true))
				{
					// Cancelled or failed: no playlist is returned
					if(playlistLoader.hasFailed() == true)
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else 
				{
					if (maxAgeInMilliSecs > 0) 
					{
						long lastUpdateInMillis = playlistLoader.lastModified;
						long diff = nowInMillis - lastUpdateInMillis;
						
						// A negative diff, meaning a modification time in the future, also counts
						// as stale. With the 24-hour default, a file modified 30 hours ago gives
						// diff 108000000, which is STALE, and null is returned.
						if ((diff < 0) || (diff > maxAgeInMilliSecs)) 
						{ 
							 setStatus(PlaylistStatus.STALE); 
						}
						else
						{
							playlist = playlistLoader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
						}
					}
					else
					{
						// If maxAgeInMilliSecs <= 0, I'll always load anyway, ignoring the time
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e) 
			{
				setStatus(PlaylistStatus.NOT_FOUND);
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
		if((playlist != null) && (filename != null) && ("".equals(filename) == false))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces any earlier loader, so cancellation and isSaving checks now apply to this
			// save.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if(playlistLoader == null) return;
	    	try 
	    	{
	    		playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcast = new Intent();
				broadcast.setAction("com.garvalix.anak12345.Podcast24644.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.garvalix.anak12345.PlaylistManager.extra.FILENAME", filename);
				
				sendBroadcast(broadcast);
				return;
	    	} 
	    	catch (IOException e) 
	    	{
				e.printStackTrace();
			}
		}
		 
		// Both invalid input and an IOException from save reach this point; the success path has
		// already returned.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences preferences = getSharedPreferences("com.garvalix.anak12345.Podcast24644.PlaylistManager", MODE_PRIVATE);
		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit writes synchronously on the worker thread, so a getStatus call made right
				// afterwards sees the new value.
				editor.commit();
			}		
		}
	}
	
	
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences("com.garvalix.anak12345.Podcast24644.PlaylistManager", MODE_PRIVATE); 
		if(preferences != null)
		{
			if(preferences.contains("STATUS") == true)
			{
				// Only setStatus writes this key, always with an enum name, so valueOf gets a
				// constant name.
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	

	static boolean isExpanding(ContextWrapper context)
	{
		// Check whether the this service has a pending composed expansion/load/save to execute
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}



	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		// Check whether the this service has a pending composed expansion/load/save to execute
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		// Check whether the this service has a pending composed load/save to execute
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	
	private void broadcastError(String filename, String playlistID)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.garvalix.anak12345.Podcast24644.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status name so receivers can tell which stage failed. The FILENAME
		// and PLAYLIST_ID extras are left out when null.
		broadcast.putExtra("com.garvalix.anak12345.PlaylistManager.extra.STATUS", status.name());
		if(filename != null)
			broadcast.putExtra("com.garvalix.anak12345.PlaylistManager.extra.FILENAME", filename);
		if(playlistID != null)
			broadcast.putExtra("com.garvalix.anak12345.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		
		sendBroadcast(broadcast);
	}
}
