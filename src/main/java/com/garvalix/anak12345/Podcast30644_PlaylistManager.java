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
 * 在后台加载、拓建和保存播放列表的IntentService。
 * 
 * 操作传入的Intent，结果通过广播反馈，状态记录在SharedPreferences中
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
	 * 一般被取消时需要的动作
	 */
	public static final String ACTION_CANCEL = "com.garvalix.anak12345.Podcast30644.PlaylistManager.action.CANCEL";

	/**
	 * 从file中加载播放列表的动作
	 */
	public static final String ACTION_LOAD = "com.garvalix.anak12345.Podcast30644.PlaylistManager.action.LOAD";

	/**
	 * 扩建播放列表的动作
	 */
	public static final String ACTION_EXPAND = "com.garvalix.anak12345.Podcast30644.PlaylistManager.action.EXPAND";

	/**
	 * 将播放列表保存到file中去的动作
	 */
	public static final String ACTION_SAVE = "com.garvalix.anak12345.Podcast30644.PlaylistManager.action.SAVE";

	// 依据状态的对应不同的intent表达

	/**
	 * 在Intent中标识一个 {@link PlaylistStatus} 的字符串
	 */
	public static final String EXTRA_STATUS = "com.garvalix.anak12345.PlaylistManager.extra.STATUS";

	// 在Intent中标识正在加载/保存中的播放列表的表达

	/**
	 * 在Intent中标识加载/保存中的播放列表文件名的字符串
	 */
	public static final String EXTRA_FILENAME = "com.garvalix.anak12345.PlaylistManager.extra.FILENAME";

	// 在Intent中标识正在拓建中的播放列表的表达

	/**
	 * 在Intent中标识播放列表ID的字符串
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.garvalix.anak12345.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * 在Intent开关中标识拓建的播放列表是否要被保存
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garvalix.anak12345.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// 拓建播放列表时需要的Intent标志

	/**
	 * 在Intent中标识要拓建并存放在播放列表中的字符串数组的资源号
	 */
	public static final String EXTRA_FILES_RES_ID = "com.garvalix.anak12345.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * 在Intent中标识要拓建并存放在播放列表中的标题字符串数组的资源号
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.garvalix.anak12345.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * 在Intent中标识要拓建并存放在播放列表中的描述字符串数组的资源号
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garvalix.anak12345.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * 在Intent中标识要加载到播放列表的播放列表类型字符串数组的资源号
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.garvalix.anak12345.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * 在Intent中标识播放列表的可以保存的毫秒数
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.garvalix.anak12345.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// 播放列表相关广播

	/**
	 * 表明该播放列表已经加载了
	 */
	public static final String ACTION_PLAYLIST_LOADED = "com.garvalix.anak12345.Podcast30644.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * 表明该播放列表没有加载进来
	 */
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.garvalix.anak12345.Podcast30644.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * 表明该播放列表已经被拓建
	 */
	public static final String ACTION_PLAYLIST_EXPANDED = "com.garvalix.anak12345.Podcast30644.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * 表明该播放列表已经被保存
	 */
	public static final String ACTION_PLAYLIST_SAVED = "com.garvalix.anak12345.Podcast30644.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * 表明该播放列表在保存、加载或拓建时出现了错误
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
	 * 存储要使用的播放列表，以便则个类中的其它方法
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * 返回正在使用的播放列表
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
			// 正在保存时不取消loader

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
		// 取消请求立刻执行，不必等onHandleIntent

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
				// 已在onStartCommand中马上取消

			}
		}
	}

	/**
	 * 使用loader加载播放列表
	 * 
	 * @param filename   文件名
	 * 
	 * @param maxAgeMillis 播放列表可保存的毫秒数，不大于0时不检查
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
	 * 使用loader保存播放列表
	 * @param playlist 要保存的播放列表
	 * @param filename 文件名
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
