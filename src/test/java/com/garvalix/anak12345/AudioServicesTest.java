/*
 * Drives AudioService and AudioCacheService without a screen, through the same intents and calls
 * the screens use, with host.settle after each so replies and broadcasts land first. Service state
 * is read directly after each step: the current track index and playback state for the player, and
 * the cached and download states for the cache. Broadcasts heard through host.listen are collected
 * in order in one list, and heard() filters them by action suffix and reads one extra from each.
 */
package com.garvalix.anak12345;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * What the screens' tests leave out of AudioService and AudioCacheService, driven as the screens drive them:
 * which track follows under repeat and shuffle, and the cache's downloads, failures and index.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServicesTest {

	private static final String AUDIO = "com.garvalix.anak12345.audio.action.";
	private static final String EXTRA = "com.garvalix.anak12345.extra.";

	private final Application app = RuntimeEnvironment.getApplication();
	private final AppHost host = new AppHost();
	private final List<Intent> heard = new ArrayList<>();

	/**
	 * A negative trackIndex sends no track extra.
	 */
	private void send(String action, int trackIndex) {
		Intent intent = new Intent(AUDIO + action, null, app, AudioService.class);
		if (trackIndex >= 0) {
			intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
		}
		app.startService(intent);
		host.settle();
	}

	/** The extra of each broadcast heard whose action ends with suffix, in order. */
	private List<String> heard(String suffix, String extra) {
		List<String> values = new ArrayList<>();
		for (Intent intent : heard) {
			if (intent.getAction().endsWith(suffix)) {
				// String.valueOf turns a missing extra into "null" instead of failing.
				values.add(String.valueOf(intent.getExtras().get(EXTRA + extra)));
			}
		}
		return values;
	}

	/**
	 * Music's four resource tracks, under a playlist id of their own.
	 */
	private static Playlist tones() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
		expander.playlistId = "Audio178259/test";
		return expander.fromResources(RuntimeEnvironment.getApplication(), R.array.Audio178259_track_files,
				R.array.Audio178259_track_titles, R.array.Audio178259_track_descriptions, R.array.Audio178259_track_types)
				.build();
	}

	@Test
	public void trackEndsNextAndPreviousFollowRepeatAndShuffle() {
		AudioService service = host.service(AudioService.class);
		Playlist playlist = tones();
		service.setPlaylist(playlist);
		// Long enough for any track to play to its end.
		long track = AppHost.TRACK_MILLIS + 100;

		send("PLAY", 3);
		host.play(track);
		// Repeat off: the last track ends and so does playback.
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
		send("PREVIOUS", -1);
		assertEquals(2, service.currentTrackIndex);

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send("PLAY", 3);
		// ALL_TRACKS wraps both ways: the last track's end leads to 0, and PREVIOUS from 0 leads
		// to 3.
		host.play(track);
		assertEquals(0, service.currentTrackIndex);
		send("PREVIOUS", -1);
		assertEquals(3, service.currentTrackIndex);

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		host.play(track);
		assertEquals(3, service.currentTrackIndex);
		// ONE_TRACK replays track 3, so the position falls back below a second.
		assertTrue(service.isPlaying() && service.getCurrentPosition() < 1000);
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		send("PREVIOUS", -1);
		send("NEXT", -1);
		// PREVIOUS then NEXT returns to 3, and a NEXT past the last track with repeat off stops.
		assertEquals(3, service.currentTrackIndex);
		send("NEXT", -1);
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());

		// Shuffle: from the current track, NEXT visits every other one once, PREVIOUS goes back the same way.
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();
		List<Integer> order = new ArrayList<>(List.of(3));
		// Three NEXTs from track 3 visit the other three tracks; the set of all four proves that
		// none repeats.
		for (int i = 0; i < 3; i++) {
			send("NEXT", -1);
			order.add(service.currentTrackIndex);
		}
		assertEquals(Set.of(0, 1, 2, 3), new HashSet<>(order));
		send("PREVIOUS", -1);
		// PREVIOUS steps back along the same order to the track visited before the last.
		assertEquals(order.get(2), Integer.valueOf(service.currentTrackIndex));
		send("NEXT", -1);
		host.play(track);
		// The last track of the shuffled order ending with repeat off stops playback.
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
	}

	private static final String CACHE = "com.garvalix.anak12345.AudioCache.broadcast.";
	private static final String EPISODE = "http://localhost:" + StandInServer.configuredPort() + "/podcast/24644/episode1.wav";

	private AudioCacheService cacheFor(String cacheFile) {
		// Listening starts before the service switches file, so the first file's LOADED broadcast
		// is heard.
		host.listen(heard, CACHE + "LOADED", CACHE + "ALREADY_IN_CACHE", CACHE + "STATUS_CHANGE", CACHE + "DOWNLOADED", CACHE + "ERROR",
				"com.garvalix.anak12345.FileDownloader.broadcast.PROGRESS");
		AudioCacheService cache = host.service(AudioCacheService.class);
		cache.switchFile(cacheFile);
		host.settle();
		return cache;
	}

	@Test
	public void downloadsIntoTheCacheOnceWithProgressAndKeepsTheIndexPerFile() throws Exception {
		AudioCacheService cache = cacheFor("Podcast24644_cache.dat");
		assertEquals(List.of("Podcast24644_cache.dat"), heard("LOADED", "FILENAME"));

		assertTrue(cache.download(EPISODE, false, false));
		assertTrue(host.settleUntil(() -> cache.isCached(EPISODE)));
		assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), heard("STATUS_CHANGE", "STATUS"));
		assertEquals(List.of(EPISODE), heard("AudioCache.broadcast.DOWNLOADED", "FROM_URI"));
		// The size is the length of the bytes StandInServer.tone(392.0) returns; progress runs
		// from 0 to it, and it is also the reported total.
		long size = StandInServer.tone(392.0).length;
		List<String> progress = heard("PROGRESS", "PROGRESS_BYTES");
		assertEquals(List.of("0", String.valueOf(size)), List.of(progress.get(0), progress.get(progress.size() - 1)));
		assertEquals(String.valueOf(size), heard("PROGRESS", "TOTAL_BYTES").get(0));
		File file = new File(cache.getFilePath(EPISODE));
		assertEquals(size, file.length());
		// A second download without overwrite only reports the url as already in the cache.
		cache.download(EPISODE, false, false);
		host.settle();
		assertEquals(List.of(EPISODE), heard("ALREADY_IN_CACHE", "FROM_URI"));
		// Overwrite fetches a cached file again.
		Files.write(file.toPath(), new byte[10]);
		cache.download(EPISODE, true, false);
		assertTrue(host.settleUntil(() -> heard("AudioCache.broadcast.DOWNLOADED", "FROM_URI").size() == 2));
		assertEquals(size, file.length());

		// The index is saved when the cache switches to another screen's file, and loaded when it switches back.
		cache.switchFile("Podcast30642_cache.dat");
		host.settle();
		assertTrue(!cache.isCached(EPISODE));
		cache.switchFile("Podcast24644_cache.dat");
		host.settle();
		assertTrue(cache.isCached(EPISODE));
	}

	@Test
	public void failedCancelledAndUndeletableDownloadsAreReported() throws Exception {
		AudioCacheService cache = cacheFor("Audio178259_cache.dat");
		String missing = EPISODE.replace("episode1", "episode9");
		String page = EPISODE.replace("podcast/24644/episode1.wav", "7.html");
		cache.download(missing, false, false);
		cache.download(page, false, false);
		// One url answers 404 and the other is a page, and both must end in ERROR.
		assertTrue(host.settleUntil(() -> cache.getStatus(missing) == CacheItem.CacheState.ERROR && cache.getStatus(page) == CacheItem.CacheState.ERROR));
		// As the screens read it: the url and the message.
		assertEquals(List.of(missing, page), heard("AudioCache.broadcast.ERROR", "FROM_URI"));
		assertTrue(heard("AudioCache.broadcast.ERROR", "ERROR_MESSAGE").get(0).contains("404"));
		assertTrue(!new File(cache.getFilePath(missing)).exists() && !cache.isCached(missing));

		// A download cancelled while its server is still sending.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			CountDownLatch cancelled = new CountDownLatch(1);
			new Thread(() -> {
				try (Socket client = socket.accept()) {
					OutputStream out = client.getOutputStream();
					out.write("HTTP/1.0 200 OK\r\nContent-Type: audio/x-wav\r\nContent-Length: 8000\r\n\r\n".getBytes("US-ASCII"));
					out.write(new byte[100]);
					out.flush();
					cancelled.await();
				} catch (IOException | InterruptedException e) {
					// The test fails on the states instead.
				}
			}).start();
			String slow = "http://localhost:" + socket.getLocalPort() + "/slow.wav";
			cache.download(slow, false, false);
			assertTrue(host.settleUntil(() -> cache.getStatus(slow) == CacheItem.CacheState.DOWNLOADING));
			// Cancelled while the server still holds the connection; releasing the latch
			// afterwards lets the thread close it.
			cache.cancelDownload(slow);
			host.settle();
			cancelled.countDown();
			assertTrue(host.settleUntil(() -> cache.getStatus(slow) == CacheItem.CacheState.CANCELLED));
			// A cancelled download leaves neither its final nor its temporary file.
			assertTrue(!new File(cache.getFilePath(slow)).exists() && !new File(cache.getTempPath(slow)).exists());
		}

		// A cached file that can't be deleted stays cached.
		String stuck = EPISODE.replace("episode1", "episode2");
		// A directory with a file inside sits where the cached file would be, so deleting it
		// fails.
		File dir = new File(cache.getFilePath(stuck));
		assertTrue(new File(dir, "inside").mkdirs());
		cache.setCached(stuck, true);
		// Cleared so only this deletion's broadcasts are read.
		heard.clear();
		// deleteCachedFile returns true, yet the failure arrives as an ERROR broadcast and the
		// item stays cached.
		assertTrue(cache.deleteCachedFile(stuck));
		host.settle();
		assertEquals(List.of(stuck), heard("AudioCache.broadcast.ERROR", "FROM_URI"));
		assertEquals(List.of(app.getString(R.string.unable_to_delete_file, dir.getPath())),
				heard("AudioCache.broadcast.ERROR", "ERROR_MESSAGE"));
		assertTrue(cache.isCached(stuck));
	}
}
