/*
 * Runs playlist jobs (load from a file, expand with resource-array tracks, save to a file) one at
 * a time on the IntentService worker thread and reports each outcome as a broadcast. Every step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, so the
 * static helpers can report progress from any component without binding to the service. The static
 * currentPlaylist links the jobs: a fresh load or a successful expansion replaces it, expansion
 * starts from it, and a save writes it, so expand and save need a prior load or
 * setCurrentPlaylist. A cancel intent is acted on in onStartCommand on the main thread, through
 * flags that the worker checks.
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

public class Audio178259_PlaylistManager extends IntentService {
	private static final java.lang.String ACTION_CANCEL = "com.garvalix.anak12345.Audio178259.PlaylistManager.action.CANCEL";
	private static final java.lang.String ACTION_EXPAND = "com.garvalix.anak12345.Audio178259.PlaylistManager.action.EXPAND";
	private static final java.lang.String ACTION_LOAD = "com.garvalix.anak12345.Audio178259.PlaylistManager.action.LOAD";
	private static final java.lang.String ACTION_SAVE = "com.garvalix.anak12345.Audio178259.PlaylistManager.action.SAVE";
	private static final java.lang.String BROADCAST_ERROR = "com.garvalix.anak12345.Audio178259.PlaylistManager.broadcast.ERROR";
	private static final java.lang.String BROADCAST_PLAYLIST_EXPANDED = "com.garvalix.anak12345.Audio178259.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final java.lang.String BROADCAST_PLAYLIST_LOADED = "com.garvalix.anak12345.Audio178259.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final java.lang.String BROADCAST_PLAYLIST_NOT_LOADED = "com.garvalix.anak12345.Audio178259.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final java.lang.String BROADCAST_PLAYLIST_SAVED = "com.garvalix.anak12345.Audio178259.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final java.lang.String EXTRA_DESCRIPTIONS_RES_ID = "com.garvalix.anak12345.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final java.lang.String EXTRA_FILENAME = "com.garvalix.anak12345.PlaylistManager.extra.FILENAME";
	private static final java.lang.String EXTRA_FILES_RES_ID = "com.garvalix.anak12345.PlaylistManager.extra.FILES_RES_ID";
	private static final java.lang.String EXTRA_MAX_AGE_MILLISECS = "com.garvalix.anak12345.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final java.lang.String EXTRA_PLAYLIST_ID = "com.garvalix.anak12345.PlaylistManager.extra.PLAYLIST_ID";
	private static final java.lang.String EXTRA_SAVE_AFTER_EXPANDING = "com.garvalix.anak12345.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final java.lang.String EXTRA_STATUS = "com.garvalix.anak12345.PlaylistManager.extra.STATUS";
	private static final java.lang.String EXTRA_TITLES_RES_ID = "com.garvalix.anak12345.PlaylistManager.extra.TITLES_RES_ID";
	private static final java.lang.String EXTRA_TRACK_TYPES_RES_ID = "com.garvalix.anak12345.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final java.lang.String PREFS_NAME = "com.garvalix.anak12345.Audio178259.PlaylistManager";
	private static final java.lang.String PREFS_STATUS_KEY = "STATUS";
	/**
	 * Written by the worker thread after a fresh load or a successful expansion, and by
	 * setCurrentPlaylist; as a static it outlives any single service instance.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set on the main thread by a cancel intent and read on the worker thread, hence volatile;
	 * nothing in this class sets it back to false.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * In-memory copy of the last status written by setStatus; the broadcasts read this copy, not
	 * the preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Returns UNKNOWN when the preferences are null or hold no status; a stored name must match a
	 * PlaylistStatus constant or valueOf throws IllegalArgumentException, and setStatus only ever
	 * writes constant names.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status;
		status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(sharedPreferences != null && sharedPreferences.contains(PREFS_STATUS_KEY)){
			status = PlaylistStatus.valueOf(sharedPreferences.getString(PREFS_STATUS_KEY, status.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return PlaylistStatus.EXPANDING == getStatus(contextWrapper);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
	}

	/**
	 * Lets a caller provide the base that ACTION_EXPAND and ACTION_SAVE use without a load.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio178259_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return Audio178259_PlaylistManager.currentPlaylist;
	}

	public Audio178259_PlaylistManager() {
		super("Audio178259_PlaylistManager");
	}

	public void onCreate() {
		super.onCreate();
	}

	public void onDestroy() {
		// A loader that is saving is left to finish while the status is SAVING; in any other state
		// a busy loader is marked CANCELLED.
		if(this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isLoading() || this.playlistLoader.isSaving())) {
			this.playlistLoader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
		}
		if(this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
			this.playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the loader and
	 * expander while the worker is still busy with an earlier intent; the cancel intent is still
	 * passed to super and reaches onHandleIntent, which ignores it.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if(this.playlistLoader != null) {
				this.playlistLoader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
			}
			if(this.playlistExpander != null) {
				this.playlistExpander.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	protected void onHandleIntent(Intent intent) {
		boolean saveAfterExpanding;
		Playlist playlist;
		Intent broadcastIntent;
		if(intent != null) {
			String action = intent.getAction();
			// The labelled block lets each outcome leave the dispatch with break once its
			// broadcast is sent.
			dispatch: {
				if(ACTION_LOAD.equals(action)) {
					setStatus(PlaylistStatus.LOADING);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// 0x5265c00 is 86,400,000 ms, that is 24 hours, used when the extra is absent.
					long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 0x5265c00L);
					if(filename != null && !"".equals(filename)) {
						playlist = this.loadPlaylist(filename, maxAge);
						// A result is reported only when none of the three cancel flags is set; on
						// success the status stays FRESH as loadPlaylist set it.
						if(!this.cancelled && (this.playlistLoader == null || !this.playlistLoader.isCancelled()) && (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
							if(playlist != null) {
								if(playlist != null) {
									Intent loadedIntent = new Intent();
									loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
									loadedIntent.addCategory("android.intent.category.DEFAULT");
									// Stored before broadcasting so receivers that call
									// getCurrentPlaylist see the new playlist.
									currentPlaylist = playlist;
									loadedIntent.putExtra(EXTRA_FILENAME, filename);
									this.sendBroadcast(loadedIntent);
								}
								break dispatch;
							}

							// Status here is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory("android.intent.category.DEFAULT");
							broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							this.sendBroadcast(broadcastIntent);
							break dispatch;
						} else {
							this.setStatus(PlaylistStatus.CANCELLED_LOADING);
							this.broadcastError(filename, null);
							break dispatch;
						}
					} else {
						// A null or empty filename ends here; broadcastError drops a null
						// filename, so the broadcast carries only the status.
						this.setStatus(PlaylistStatus.ERROR_LOADING);
						this.broadcastError(filename, null);
						break dispatch;
					}
				} else {
					if(ACTION_EXPAND.equals(action)) {
						this.setStatus(PlaylistStatus.EXPANDING);
						// Expansion needs a base; with none, the error broadcast carries neither
						// filename nor playlist id.
						Playlist basePlaylist = currentPlaylist;
						if(basePlaylist == null) {
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, null);
						} else {
							playlist = null;
							String playlistId = basePlaylist.playlistId;
							// Each id defaults to 0; getStringArray throws
							// Resources.NotFoundException for an id that resolves to no array, so
							// callers must pass all four.
							int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
							int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
							int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
							int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
							String filename = intent.getStringExtra(EXTRA_FILENAME);
							saveAfterExpanding = false;
							// Saving needs both the flag and a non-empty filename.
							if(filename != null && !"".equals(filename)) {
								saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
							}
							if(this.cancelled) {
								this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
								this.broadcastError(null, basePlaylist.playlistId);
								break dispatch;
							} else if(basePlaylist != null) {
								playlist = null;
								Resources resources = this.getResources();
								if(resources != null) {
									// Kept in the field so onDestroy and a cancel intent can stop
									// it while expand runs on this thread.
									playlistExpander = new Playlist.PlaylistExpander(basePlaylist.playlistId, basePlaylist.title);
									if(playlistExpander != null) {
										String[] filenames = resources.getStringArray(filesResId);
										String[] titles = resources.getStringArray(titlesResId);
										String[] descriptions = resources.getStringArray(descriptionsResId);
										String[] trackTypes = resources.getStringArray(trackTypesResId);
										// Carries the base playlist's metadata over to the
										// expanded one.
										playlistExpander.description = basePlaylist.description;
										playlistExpander.imageUrl = basePlaylist.imageUrl;
										playlistExpander.author = basePlaylist.author;
										playlistExpander.category = basePlaylist.category;
										playlist = playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
									}
								}
							}

							// A cancelled expander wins over any playlist it built, so the result
							// is discarded and not broadcast.
							if(playlistExpander != null && playlistExpander.isCancelled()) {
								this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
								this.broadcastError(null, playlistId);
							} else if(playlist != null) {
								this.setStatus(PlaylistStatus.EXPANDED);
								if(playlist != null) {
									broadcastIntent = new Intent();
									broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
									broadcastIntent.addCategory("android.intent.category.DEFAULT");
									currentPlaylist = playlist;
									broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
									this.sendBroadcast(broadcastIntent);
								}
								// The save runs on this same thread after the expanded broadcast,
								// so the status moves on from EXPANDED to SAVING and then to SAVED
								// or ERROR_SAVING.
								if(saveAfterExpanding) {
									this.savePlaylist(playlist, filename);
								}
							} else {
								this.setStatus(PlaylistStatus.ERROR_EXPANDING);
								this.broadcastError(null, playlistId);
							}
						}
					} else {
						if(ACTION_SAVE.equals(action)) {
							this.setStatus(PlaylistStatus.SAVING);
							// A null current playlist or missing filename makes savePlaylist
							// report ERROR_SAVING.
							this.savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
						} else {
							// Cancellation is handled in onStartCommand.
							ACTION_CANCEL.equals(action);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns a playlist only when the status ends FRESH; otherwise null with STALE, NOT_FOUND or
	 * ERROR_LOADING, or with LOADING left as is when the loader was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// A new loader per call, kept in the field so a cancel can mark it.
		this.playlistLoader = new Playlist.PlaylistLoader();
		Playlist result = null;
		if(this.playlistLoader != null) {
			long age;
			long currentTime;
			try {
				// The time is taken before load, so age counts from the start of the load.
				currentTime = System.currentTimeMillis();
				this.playlistLoader.load(this, filename);
				if(!this.playlistLoader.isCancelled()) {
					if(!this.playlistLoader.hasFailed()) {
						// With maxAge 86,400,000 and a file modified 90,000,000 ms before the
						// load, age exceeds maxAge and the status is STALE; a modification time
						// later than currentTime gives a negative age and also STALE.
						age = currentTime - this.playlistLoader.lastModified;
						// A non-positive maxAge disables the staleness check.
						if(maxAge <= 0L || age >= 0L && age <= maxAge) {
							result = this.playlistLoader.getPlaylist(this);
							this.setStatus(PlaylistStatus.FRESH);
						} else {
							this.setStatus(PlaylistStatus.STALE);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch(FileNotFoundException ex) {
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// first for a missing file to be reported as NOT_FOUND and not ERROR_LOADING.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException ex) {
				ex.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Replaces the loader field with one wrapping the playlist; because the status is SAVING
	 * first, onDestroy lets this save finish. Success returns after the SAVED broadcast, and an
	 * IOException falls through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			if(this.playlistLoader == null) {
				return;
			}
			try {
				this.playlistLoader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory("android.intent.category.DEFAULT");
				intent.putExtra(EXTRA_FILENAME, filename);
				this.sendBroadcast(intent);
				return;
			} catch(IOException ex) {
				ex.printStackTrace();
			}
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		} else {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}

	/**
	 * The field is set first, then commit writes the preference synchronously on the calling
	 * thread, so getStatus reads the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(PREFS_STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the status field, so every caller sets the status before calling; null arguments are
	 * left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory("android.intent.category.DEFAULT");
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.sendBroadcast(broadcastIntent);
	}
}
