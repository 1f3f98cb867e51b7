/*
 * Owns one MediaPlayer at a time: startTrack releases the old one, builds a new one from the
 * item's source and prepares it asynchronously, and the prepared, completion and error callbacks
 * then move playbackState, which setState copies into the playlist and broadcasts. Callbacks from
 * any player other than the current one are ignored. startAt and pauseWhenPrepared hold seek and
 * pause requests made during Preparing until onPrepared applies them. A main-thread Handler
 * repeats the position broadcast every second while Playing.
 */
package com.garvalix.anak12345;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current playlist with a MediaPlayer: tracks in the assets, files on the device, remote
 * files and live streams. Screens bind it (ServiceBinder) to hand it their playlist and read its
 * state, and send it the actions below with startService:
 * <ul>
 * <li>PLAY: plays the TRACK_INDEX of the playlist (the current one when missing), from SEEK_TO
 * milliseconds when given; on the track it is paused on, it resumes. PLAYER_TYPE, when given,
 * sets playerType.</li>
 * <li>PAUSE, STOP, NEXT, PREVIOUS; START only starts the service.</li>
 * </ul>
 * It reports as app-wide broadcasts: STATE_CHANGED (STATE: the PlaybackState name, PLAYER_TYPE,
 * CURRENT_ITEM), TRACK_CHANGED (TRACK_INDEX), NOW_PLAYING_TEXT_CHANGED
 * (NOW_PLAYING_TEXT), POSITION_CHANGED (SEEK_POSITION in milliseconds and FILE, the uri of the
 * track; every second while playing, on pause and seek, and 0 when a track ends) and ERROR
 * (ERROR_MESSAGE).
 *
 * When a track ends, the playlist's repeat and shuffle modes choose the next one
 * (Playlist.next). With the cache in use (setUseCache), a remote file that has been downloaded
 * into the cache plays from there.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * The player's state, sent by name in the STATE extra of the STATE_CHANGED broadcast.
	 */
	public enum PlaybackState {
		Playing, Paused, Preparing, Stopped
	}

	private static final long POSITION_INTERVAL_MILLIS = 1000;

	/** Who plays through the service, sent back as PLAYER_TYPE: 0 the audio screens, 2 the podcast screens. */
	public int playerType;
	/** Index in the playlist of the track loaded in the player; -1 when none. */
	public int currentTrackIndex = -1;
	public PlaybackState playbackState = PlaybackState.Stopped;

	private final ServiceBinder<AudioService> binder = new ServiceBinder<AudioService>(this);
	/**
	 * Created along with the service object, so it posts to the thread that creates it, which for
	 * a Service is the main thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Null until a screen calls setPlaylist; PLAY, NEXT and PREVIOUS do nothing while it is null.
	 */
	private Playlist playlist;
	/**
	 * Never null: it starts as the shared empty item and is kept after the player is released, so
	 * fail and the FILE extra still refer to the last track.
	 */
	private AudioItem currentItem = AudioItem.empty();
	private MediaPlayer player;
	private boolean useCache;
	/**
	 * True only while the loaded player reads a cached copy; every releasePlayer resets it.
	 */
	private boolean playingFromCache;
	// Where a track being prepared starts, and whether it is to stay paused once prepared.
	private int startAt;
	private boolean pauseWhenPrepared;

	/**
	 * Reposts itself only while Playing, so it stops on its own after a pause; setState also
	 * removes it on every state change.
	 */
	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (playbackState == PlaybackState.Playing) {
				broadcastPosition(getCurrentPosition());
				handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		// A missing PLAYER_TYPE keeps the previous value, for every action, not just PLAY.
		playerType = intent.getIntExtra("com.garvalix.anak12345.extra.PLAYER_TYPE", playerType);
		if (getPlayAction().equals(action)) {
			// -1 means the extra was not given: play then uses the playlist's current index, and
			// without a seek a newly loaded track starts at 0.
			play(intent.getIntExtra("com.garvalix.anak12345.extra.TRACK_INDEX", -1),
					intent.getIntExtra("com.garvalix.anak12345.extra.SEEK_TO", -1));
		} else if (getPauseAction().equals(action)) {
			pause();
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getNextAction().equals(action)) {
			advance(Playlist.AdvanceMode.MANUAL);
		} else if (getPreviousAction().equals(action)) {
			if (playlist != null) {
				// -1 means there is nothing before the current track, and the player is left
				// untouched.
				int index = playlist.previous();
				if (index != -1) {
					startTrack(index, 0);
				}
			}
		}
		// Not sticky, so the system does not restart the service after killing it, and
		// onStartCommand is never handed a null intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		// Set directly rather than through setState, so no STATE_CHANGED broadcast goes out on
		// destroy.
		playbackState = PlaybackState.Stopped;
		if (playlist != null) {
			playlist.playbackState = PlaybackState.Stopped;
		}
		super.onDestroy();
	}

	/**
	 * These are instance methods, so a subclass can override them and onStartCommand will then
	 * match its action names.
	 */
	public String getPlayAction() {
		return "com.garvalix.anak12345.audio.action.PLAY";
	}

	public String getPauseAction() {
		return "com.garvalix.anak12345.audio.action.PAUSE";
	}

	public String getStopAction() {
		return "com.garvalix.anak12345.audio.action.STOP";
	}

	public String getNextAction() {
		return "com.garvalix.anak12345.audio.action.NEXT";
	}

	public String getPreviousAction() {
		return "com.garvalix.anak12345.audio.action.PREVIOUS";
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Makes p the playlist that PLAY, NEXT and PREVIOUS work on. A track already loaded keeps
	 * playing; currentTrackIndex becomes the index in p of the current track (-1 when p does not
	 * hold it), and p takes over the player's state.
	 */
	public void setPlaylist(Playlist p) {
		playlist = p;
		if (p != null) {
			currentTrackIndex = p.indexOf(currentItem);
			p.playbackState = playbackState;
		} else {
			currentTrackIndex = -1;
		}
	}

	/** The track loaded in the player, or the last one played; AudioItem.empty() when none. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public PlaybackState getPlaybackState() {
		return playbackState;
	}

	public int getPlayerType() {
		return playerType;
	}

	/** With the cache in use, a remote file downloaded into the cache plays from its cached copy. */
	public void setUseCache(boolean useCache) {
		this.useCache = useCache;
	}

	public Playlist.RepeatMode getRepeatMode() {
		// Without a playlist the getters report OFF and SEQUENTIAL, and setRepeatMode does
		// nothing.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/** The title of the current track (its uri when it has none); "" when there is none. */
	public String getNowPlayingText() {
		String text = currentItem.title;
		if (text == null || text.length() == 0) {
			text = currentItem.uri;
		}
		return text != null ? text : "";
	}

	public boolean isPlaying() {
		return playbackState == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return playbackState == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return playbackState == PlaybackState.Stopped;
	}

	/**
	 * True when a screen of this playlist may start its first track: the service is stopped, or
	 * paused on another playlist. A playing service, or one paused on this playlist, is left alone.
	 */
	public boolean mayStartPlaylist(Playlist playlist) {
		// && binds tighter than ||: stopped, or else paused on another playlist.
		return isStopped() || isPaused() && !playlist.matches(getPlaylist());
	}

	/** True when a track is ready in the player (playing or paused), so position and duration are known. */
	public boolean isPrepared() {
		return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused;
	}

	/** True when the loaded track comes over the network. */
	public boolean isStreaming() {
		// Both tests need a player, so with no track loaded both are false.
		return player != null && currentItem.isRemote() && !playingFromCache;
	}

	/** True when the loaded track is read from the device: an asset, a file or a cached download. */
	public boolean isPlayingLocalFile() {
		return player != null && (!currentItem.isRemote() || playingFromCache);
	}

	/** Position in milliseconds, -1 when no track is ready. */
	public int getCurrentPosition() {
		// During Preparing or Stopped the player is not asked at all, and -1 comes back.
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	/** Length in milliseconds, -1 when no track is ready or it has none (a live stream). */
	public int getDuration() {
		int duration = isPrepared() ? player.getDuration() : -1;
		// A stream reports -1 from the player, and a 0 length comes out as -1 too.
		return duration > 0 ? duration : -1;
	}

	/** Moves the ready track to ms; a track still preparing starts there. */
	public void seekTo(int ms) {
		if (isPrepared()) {
			player.seekTo(ms);
			// Broadcast at once, so screens update without waiting for the next one-second tick.
			broadcastPosition(ms);
		} else if (playbackState == PlaybackState.Preparing) {
			// Only remembered here for onPrepared to apply; in Stopped the request is dropped.
			startAt = ms;
		}
	}

	private void play(int index, int seekTo) {
		// An empty or missing playlist makes PLAY a no-op with no broadcast.
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		if (index == -1) {
			index = playlist.getCurrentIndex();
		}
		AudioItem item = playlist.getItem(index);
		if (item == null) {
			return;
		}
		// sameTrack needs a live player, the same index and the same item; e.g. after a reorder,
		// an equal index holding a different item loads that item afresh.
		boolean sameTrack = player != null && index == currentTrackIndex && item.isSameItem(currentItem);
		if (sameTrack && playbackState == PlaybackState.Paused) {
			// Resuming reuses the paused player without preparing again and keeps its position
			// unless SEEK_TO was given.
			playlist.setCurrentIndex(index);
			if (seekTo >= 0) {
				player.seekTo(seekTo);
			}
			player.start();
			setState(PlaybackState.Playing);
		} else if (sameTrack && playbackState == PlaybackState.Preparing) {
			// PLAY during Preparing cancels an earlier pause request, and a given seek replaces
			// startAt.
			pauseWhenPrepared = false;
			if (seekTo >= 0) {
				startAt = seekTo;
			}
		} else if (sameTrack && playbackState == PlaybackState.Playing) {
			// Already playing: only a seek is applied, through seekTo, so a position broadcast
			// follows.
			if (seekTo >= 0) {
				seekTo(seekTo);
			}
		} else {
			playlist.setCurrentIndex(index);
			// Every other case, including a Stopped service or a different track, loads the track
			// afresh from seekTo, or from 0.
			startTrack(index, seekTo >= 0 ? seekTo : 0);
		}
	}

	private void pause() {
		if (playbackState == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
			// Sent after the pause, so screens show where playback stopped.
			broadcastPosition(player.getCurrentPosition());
		} else if (playbackState == PlaybackState.Preparing) {
			// No player is running yet, so the pause is only noted for onPrepared; in Stopped or
			// Paused a pause is ignored.
			pauseWhenPrepared = true;
		}
	}

	private void stop() {
		// With no player there is nothing to report, so no STATE_CHANGED is sent, but the service
		// still stops.
		if (player != null) {
			releasePlayer();
			setState(PlaybackState.Stopped);
		}
		stopSelf();
	}

	/** Moves to the playlist's next track, or stops where the playlist says playback ends. */
	private void advance(Playlist.AdvanceMode mode) {
		if (playlist == null) {
			return;
		}
		// MANUAL comes from NEXT and AUTOMATIC from a finished track; -1 means playback ends here.
		int index = playlist.next(mode);
		if (index != -1) {
			startTrack(index, 0);
		} else {
			// The end of the playlist stops the whole service, not only the player.
			stop();
		}
	}

	/** Loads the playlist's track at index into a new player and prepares it; it starts at startMillis once ready. */
	private void startTrack(int index, int startMillis) {
		AudioItem item = playlist.getItem(index);
		if (item == null) {
			return;
		}
		// The old player is released before the new one is built, so two never exist at once and
		// the position updater is cancelled.
		releasePlayer();
		// Compared before currentTrackIndex and currentItem are overwritten; reloading the same
		// track at the same index sends no TRACK_CHANGED.
		boolean trackChanged = index != currentTrackIndex || !item.isSameItem(currentItem);
		currentTrackIndex = index;
		currentItem = item;
		// Reset for each track, so an earlier track's pending seek or pause does not carry over.
		startAt = startMillis;
		pauseWhenPrepared = false;

		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				String folder = playlist.folder;
				// Asset paths are relative to the playlist folder; e.g. folder music with uri
				// a.mp3 opens music/a.mp3, and an empty folder opens a.mp3.
				String path = (folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri;
				AssetFileDescriptor afd = getAssets().openFd(path);
				try {
					// Offset and length are passed because an asset's descriptor can cover a
					// region inside a larger file.
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					afd.close();
				}
			} else if (item.isRemote()) {
				// EMPTY only serves to compute the path, which depends on no entries; the index is
				// not consulted, only whether the file exists.
				String cachedPath = AudioCacheMap.EMPTY.getFilePath(item.uri);
				// Live streams are always streamed, and without useCache a downloaded copy is
				// ignored.
				if (useCache && !item.isLiveStream() && new File(cachedPath).exists()) {
					playingFromCache = true;
					player.setDataSource(cachedPath);
				} else {
					player.setDataSource(item.uri);
				}
			} else {
				String path = item.uri.startsWith("file://") ? item.uri.substring("file://".length()) : item.uri;
				player.setDataSource(path);
			}
		} catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
			// A source that can't be opened, or one the player does not take.
			fail();
			return;
		}
		// Sent only after the source has opened; a failed open sends ERROR instead.
		if (trackChanged) {
			Intent intent = newBroadcast("com.garvalix.anak12345.broadcast.TRACK_CHANGED");
			intent.putExtra("com.garvalix.anak12345.extra.TRACK_INDEX", index);
			sendBroadcast(intent);
		}
		Intent text = newBroadcast("com.garvalix.anak12345.broadcast.NOW_PLAYING_TEXT_CHANGED");
		text.putExtra("com.garvalix.anak12345.extra.NOW_PLAYING_TEXT", getNowPlayingText());
		sendBroadcast(text);
		// Preparing is set before prepareAsync, so a pause or seek arriving meanwhile is held in
		// pauseWhenPrepared or startAt.
		setState(PlaybackState.Preparing);
		player.prepareAsync();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (mp != player) {
			return;
		}
		// 0 means from the start, so no seek; e.g. PLAY with SEEK_TO 30000 seeks here to 30 s
		// before the player starts.
		if (startAt > 0) {
			mp.seekTo(startAt);
		}
		if (pauseWhenPrepared) {
			setState(PlaybackState.Paused);
			// Paused straight out of Preparing: the player was never started, and a later PLAY
			// starts it.
			broadcastPosition(startAt);
		} else {
			mp.start();
			setState(PlaybackState.Playing);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp != player) {
			return;
		}
		// The finished track starts from the beginning next time.
		broadcastPosition(0);
		advance(Playlist.AdvanceMode.AUTOMATIC);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mp == player) {
			fail();
		}
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}

	/** Drops the track that can't be played, reports Stopped and the ERROR naming it. */
	private void fail() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		String name = currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
		Intent intent = newBroadcast("com.garvalix.anak12345.broadcast.ERROR");
		intent.putExtra("com.garvalix.anak12345.extra.ERROR_MESSAGE", getString(R.string.failed_to_open_url, name));
		sendBroadcast(intent);
	}

	private void releasePlayer() {
		// Cancelled first, because until setState runs, playbackState can still say Playing while
		// there is no player.
		handler.removeCallbacks(positionUpdater);
		if (player != null) {
			player.release();
			player = null;
		}
		playingFromCache = false;
	}

	private void setState(PlaybackState state) {
		playbackState = state;
		if (playlist != null) {
			playlist.playbackState = state;
		}
		// Removed before any repost, so at most one updater is ever queued.
		handler.removeCallbacks(positionUpdater);
		if (state == PlaybackState.Playing) {
			handler.postDelayed(positionUpdater, POSITION_INTERVAL_MILLIS);
		}
		Intent intent = newBroadcast("com.garvalix.anak12345.broadcast.STATE_CHANGED");
		intent.putExtra("com.garvalix.anak12345.extra.STATE", state.name());
		intent.putExtra("com.garvalix.anak12345.extra.PLAYER_TYPE", playerType);
		// After fail this still names the track that failed, since currentItem is kept.
		intent.putExtra("com.garvalix.anak12345.extra.CURRENT_ITEM", currentItem);
		sendBroadcast(intent);
	}

	private void broadcastPosition(int position) {
		Intent intent = newBroadcast("com.garvalix.anak12345.broadcast.POSITION_CHANGED");
		intent.putExtra("com.garvalix.anak12345.extra.SEEK_POSITION", position);
		intent.putExtra("com.garvalix.anak12345.extra.FILE", currentItem.uri);
		sendBroadcast(intent);
	}

	private Intent newBroadcast(String action) {
		Intent intent = new Intent(action);
		// Every category of an intent must appear in a filter for it to match, so receivers must
		// list the default category.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
}
