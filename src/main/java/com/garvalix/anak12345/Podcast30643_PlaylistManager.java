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
 * 在后台加载、拓展和保存播放列表的IntentService。
 * 
 * 操作传入的Intent，结果通过广播反馈，状态记录在SharedPreferences中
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

	// 目前能用的动作

	/**
	 * 一般化的取消活动
	 */
	public static final String ACTION_CANCEL = "com.garvalix.anak12345.Podcast30643.PlaylistManager.action.CANCEL";

	/**
	 * 从file中加载播放列表的动作
	 */
	public static final String ACTION_LOAD = "com.garvalix.anak12345.Podcast30643.PlaylistManager.action.LOAD";

	/**
	 * 拓展一个播放列表的动作
	 */
	public static final String ACTION_EXPAND = "com.garvalix.anak12345.Podcast30643.PlaylistManager.action.EXPAND";

	/**
	 * 将播放列表保存到file中
	 */
	public static final String ACTION_SAVE = "com.garvalix.anak12345.Podcast30643.PlaylistManager.action.SAVE";

	// 表示不同状态的intent extras

	/**
	 * 为了在Intent中标识 {@link PlaylistStatus} 的字符串
	 */
	public static final String EXTRA_STATUS = "com.garvalix.anak12345.PlaylistManager.extra.STATUS";

	// 用来标识要加载/保存的播放列表的intent extras

	/**
	 * 在Intent中标识要加载／保存的播放列表文件名的字符串
	 */
	public static final String EXTRA_FILENAME = "com.garvalix.anak12345.PlaylistManager.extra.FILENAME";

	// 用来标识要拓展的播放列表的intent extras

	/**
	 * 在Intent中标识播放列表ID的字符串
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.garvalix.anak12345.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * 在Intent中标识一个布尔值的字符串，用来表明拓展后播放列表是否要被保存
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garvalix.anak12345.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// 用来标识要拓展的播放列表的 string-array resource IDs 的intent extras

	/**
	 * 在Intent中标识要被拓展并且被放在播放列表中的文件列表的string-array resource ID号的字符串
	 */
	public static final String EXTRA_FILES_RES_ID = "com.garvalix.anak12345.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * 在Intent中标识要拓展并且被放在播放列表中的默认title string-array resource ID号的字符串
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.garvalix.anak12345.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * 在Intent中标识要拓展并且被放在播放列表中的默认description string-array resource ID号的字符串
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garvalix.anak12345.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * 在Intent中标识要拓展并且被放在播放列表中的默认音轨类型 string-array resource ID号的字符串
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.garvalix.anak12345.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * 加载播放列表时，播放列表可接受的最大时间（毫秒）的字符串
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.garvalix.anak12345.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// 对应动作广播的广播intent action常量

	/**
	 * 标识播放列表“被加载好”的广播动作
	 */
	public static final String ACTION_PLAYLIST_LOADED = "com.garvalix.anak12345.Podcast30643.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * 标识播放列表“没有被加载好”的广播动作
	 */
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.garvalix.anak12345.Podcast30643.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * 标识要播放列表 “已经被拓展好”的广播动作
	 */
	public static final String ACTION_PLAYLIST_EXPANDED = "com.garvalix.anak12345.Podcast30643.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * 标识播放列表 “已经被保存好”的广播动作
	 */
	public static final String ACTION_PLAYLIST_SAVED = "com.garvalix.anak12345.Podcast30643.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * 标识播放列表 “加载、拓展或不可保存错误”的广播动作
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
	 * 记录要使用的播放列表，以便该类的其它方法
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * 返回目前的播放列表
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
	 * Runs on the main thread as soon as the intent arrives, so a cancel reaches a loader or
	 * expander the worker thread is still using. Once set, cancelled stays true for this instance.
	 * The intent is still passed to super and queued, then ignored in onHandleIntent.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		// 取消请求立刻处理，不必等onHandleIntent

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
				{ // 确保有文件要加载
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after loading, so a cancel that arrives mid-load discards any result
					// and reports CANCELLED_LOADING.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled()))	// 有被取消过？
					{ 
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{	// 加载成功，马上广播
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
				{ // 没有文件名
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
					{ // 有被取消过?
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
					{	// 有没有被取消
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
					{	// 已取消
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{ // 没有已加载的播放列表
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
				// 已在onStartCommand中马上取消，这里不再处理

			}
		}
	}

	/**
	 * 使用loader加载播放列表
	 * @param filename 文件名
	 * 
	 * @param maxAgeMillis 可接受的最大时间（毫秒），不大于0时不检查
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
	 * 用loader保存一个播放列表
	 * @param playlist 要保存的Playlist实例
	 * @param filename 文件名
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
	 * 记录目前的状态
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
	 * 从SharedPreferences读取记录的状态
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
	 * 返回播放列表是否正在被扩展
	 */
	static boolean isExpanding( ContextWrapper cw )
	{
		// Reads the persisted status, so callers need no reference to the running service.
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * 返回播放列表是否正在被加载或扩展？
	 */
	static boolean isLoadingOrExpanding( ContextWrapper cw )
	{
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * 返回播放列表是否正在被保存或扩展？
	 */
	static boolean isSavingOrExpanding( ContextWrapper cw )
	{
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * 为播放列表加载、扩展或保存错误进行广播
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
