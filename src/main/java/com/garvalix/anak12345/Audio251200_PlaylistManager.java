/*
 * Handles playlist load, expand and save requests one at a time on an IntentService worker thread,
 * keeping the latest loaded or expanded playlist in a static field shared by all instances. A
 * cancel intent is acted on at once in onStartCommand, which sets a flag and cancels the active
 * loader and expander; onHandleIntent checks these before publishing a result. Each status change
 * goes through setStatus, which also writes it to shared preferences for the static getStatus
 * helpers. Outcomes are sent as broadcasts, and failure or cancellation sends an error broadcast
 * carrying the status name.
 */
package com.garvalix.anak12345;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio251200_PlaylistManager extends IntentService {

	/**
	 * Shared by all instances. It is replaced by a successful load or expand or by
	 * setCurrentPlaylist, and read by expand and save requests.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy set its mode to CANCELLED from the main thread
	 * while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status;
	/**
	 * Set by a cancel request and never cleared, so any later load or expand handled by this
	 * instance reports cancelled.
	 */
	private volatile boolean cancelled;
	
	public Audio251200_PlaylistManager() {
		super("Audio251200_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left running, so destroying the service does not
		// abort a save partway.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
			playlistLoader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the intent arrives, ahead of the queue, so a
		// cancel reaches work already running on the worker. The intent is still queued, and
		// onHandleIntent ignores it there.
		if (intent != null && Audio251200_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}			
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is one day, 24 * 60 * 60 * 1000 = 86,400,000 ms. A value of 0 or
				// less turns off the age check in loadPlaylist.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins over the result, so a playlist loaded just before a cancel
					// is not published. A cancelled expander left from an earlier expand also
					// counts.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);	
							sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing loaded, such as STALE or
						// NOT_FOUND as set by loadPlaylist.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);	
						sendBroadcast(broadcastIntent);							
					}
				}	
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist current = currentPlaylist;
				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = current.playlistId;
					// Each of the four extras must be a string-array resource ID; the 0 default
					// names no resource.
					final int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion needs both a non-empty filename and the flag;
					// otherwise the result is only published.
					final boolean saveAfterExpanding = filename != null && !"".equals(filename) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist;
					// A cancel that arrived earlier skips building the expander and returns before
					// the result checks below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.playlistId);
						return;
					} else if (current == null) {
						playlist = null;
					} else {
						final Resources resources = getResources();
						if (resources == null) {
							playlist = null;
						} else {
							// Stored in the field before expand runs so a cancel from
							// onStartCommand or onDestroy can reach it.
							expander = new Playlist.PlaylistExpander(current.playlistId, current.title);
							if (expander == null) {
								playlist = null;
							} else {
								final String[] files = resources.getStringArray(filesArrayResId);
								final String[] titles = resources.getStringArray(titlesArrayResId);
								final String[] descriptions = resources.getStringArray(descriptionsArrayResId);
								final String[] trackTypes = resources.getStringArray(trackTypesArrayResId);
								final Playlist.PlaylistExpander playlistExpander = expander;
								playlistExpander.sourceUrl = current.sourceUrl;
								playlistExpander.baseUrl = current.baseUrl;
								playlistExpander.folder = current.folder;
								playlistExpander.imageUrl = current.imageUrl;
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expand discards the result. Error broadcasts carry the ID
					// captured before expansion, not one from the new playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);	
							sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							// savePlaylist moves the status on to SAVED or ERROR_SAVING and sends
							// its own broadcast.
							savePlaylist(playlist, filename);							
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// If the current playlist is null or the filename is empty, savePlaylist reports
				// ERROR_SAVING instead.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns the playlist only when the file loaded, was not cancelled and is fresh. Otherwise it
	 * returns null with status STALE, NOT_FOUND or ERROR_LOADING, or, when cancelled, with status
	 * left as it was.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		try {
			playlistLoader = new Playlist.PlaylistLoader();
			if (playlistLoader != null) {
				// Time is read before load so the load's own duration does not add to the age.
				// Example: maxAgeMillis 86,400,000 and a file modified 90,000,000 ms earlier gives
				// an age over the limit, so the status is STALE and null is returned. A negative
				// age, meaning a modification after now, is stale too.
				long currentTimeMillis = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// Only a load that is neither cancelled nor failed is age-checked. A cancelled
				// load that did not fail sets no status, leaving LOADING for the caller's
				// cancellation check.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long ageMillis = currentTimeMillis - playlistLoader.lastModified;
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException extends IOException, so it is caught first to get its own
			// NOT_FOUND status.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlistToSave, 
			final String filename) {
		if (playlistToSave != null && (filename != null && !"".equals(filename))) {
				setStatus(PlaylistStatus.SAVING);
				// The field now holds this saving loader, which onDestroy leaves uncancelled while
				// status is SAVING.
				playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
				if (playlistLoader == null) {
					return;
				}
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);	
					sendBroadcast(broadcastIntent);
					// Returning skips the ERROR_SAVING tail, which invalid input and an
					// IOException from save both reach.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so a getStatus call from
		// another component right after sees the new value.
		final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MANAGER_STATUS, status.name());
				editor.commit();					
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// This stays UNKNOWN when the key was never written. valueOf throws
		// IllegalArgumentException on a stored string that is not a PlaylistStatus name.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PLAYLIST_MANAGER_STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * These checks read the persisted status, so any component with a context can use them without
	 * a handle on the service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read at send time, so callers set the error status first. Filename and ID
		// extras are added only when not null.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());	
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);	
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);	
		}
		sendBroadcast(broadcastIntent);	
	}
	
	final static String PREFS_NAME = "com.garvalix.anak12345.Audio251200.PlaylistManager";
	
	final static String PLAYLIST_MANAGER_STATUS = "STATUS";
	
	/**
	 * Actions and broadcasts are namespaced by PREFS_NAME, e.g. ACTION_LOAD is
	 * "com.garvalix.anak12345.Audio251200.PlaylistManager.action.LOAD", so each manager class has its
	 * own action and broadcast names.
	 */
	final static String PREFIX = PREFS_NAME + ".";
	
	/**
	 * Extra keys are not namespaced by PREFS_NAME, unlike actions and broadcasts.
	 */
	final static String EXTRA_PREFIX = "com.garvalix.anak12345.PlaylistManager.";
	
	public final static String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	
	public final static String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	public static final String ACTION_LOAD = PREFIX + "action.LOAD";    

	public static final String ACTION_SAVE = PREFIX + "action.SAVE";    

	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";   

	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";   

	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

}
