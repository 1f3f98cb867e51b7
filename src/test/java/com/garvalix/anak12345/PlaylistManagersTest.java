/*
 * Robolectric tests drive the seven playlist manager classes with start-service intents and read
 * each outcome from three places. These are the broadcasts caught by the AppHost listener, the
 * STATUS string each manager keeps in its own shared preferences, and the current playlist,
 * reached through each manager's static getter by reflection. Action names, extra keys and
 * preference names are all built from the screen name. Every request is followed by host.settle(),
 * so the broadcasts it causes have arrived before the test asserts.
 */
package com.garvalix.anak12345;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/** Playlists from the screens' resources, expanded, saved and loaded by the seven playlist managers. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {

	private static final String[] SCREENS = {"Audio178259", "Audio231265", "Audio251200", "Podcast24644", "Podcast30642",
		"Podcast30643", "Podcast30644"};
	/**
	 * TRACKS[i] is the number of tracks expected after expanding SCREENS[i], so the two arrays
	 * must stay in the same order.
	 */
	private static final int[] TRACKS = {4, 5, 3, 3, 3, 3, 3};
	private static final String EXTRA = "com.garvalix.anak12345.PlaylistManager.extra.";
	/**
	 * The base of the addresses that the feed and M3U entries expand to, on the port
	 * StandInServer.configuredPort() gives.
	 */
	private static final String SERVER = "http://localhost:" + StandInServer.configuredPort();

	private final Application app = RuntimeEnvironment.getApplication();
	private final AppHost host = new AppHost();
	/**
	 * Filled by the receivers that listen() registers, and drained by heard().
	 */
	private final List<Intent> heard = new ArrayList<>();

	/** Catches a manager's broadcasts, as its screen does from onStart. */
	private void listen(String screen) {
		// For Audio178259 the actions look like
		// com.garvalix.anak12345.Audio178259.PlaylistManager.broadcast.PLAYLIST_SAVED.
		String prefix = "com.garvalix.anak12345." + screen + ".PlaylistManager.broadcast.";
		host.listen(heard, prefix + "PLAYLIST_LOADED", prefix + "PLAYLIST_NOT_LOADED", prefix + "PLAYLIST_SAVED",
				prefix + "PLAYLIST_EXPANDED", prefix + "ERROR");
	}

	/** The broadcasts heard since the last call, each as its action's last word and its STATUS. */
	private List<String> heard() {
		List<String> seen = new ArrayList<>();
		for (Intent intent : heard) {
			String status = intent.getStringExtra(EXTRA + "STATUS");
			// An action ending in .PLAYLIST_NOT_LOADED with STATUS STALE becomes
			// "PLAYLIST_NOT_LOADED STALE"; without a status it is only the last word.
			seen.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
		}
		// Clearing the list makes each assertion see exactly the sequence since the previous call.
		heard.clear();
		return seen;
	}

	private static Class<?> manager(String screen) throws Exception {
		// Each manager class is screen + "_PlaylistManager"; its getters and setters are static,
		// so invoke is passed null as the target.
		return Class.forName("com.garvalix.anak12345." + screen + "_PlaylistManager");
	}

	private static Playlist current(String screen) throws Exception {
		return (Playlist) manager(screen).getDeclaredMethod("getCurrentPlaylist").invoke(null);
	}

	private static void setCurrent(String screen, Playlist playlist) throws Exception {
		manager(screen).getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
	}

	private String status(String screen) {
		// Mode 0 is private; null means this manager has written no STATUS yet.
		return app.getSharedPreferences("com.garvalix.anak12345." + screen + ".PlaylistManager", 0).getString("STATUS", null);
	}

	/** Starts a manager with the intent its screen sends. */
	private void request(String screen, String action, String filename, long maxAge) throws Exception {
		Intent intent = new Intent("com.garvalix.anak12345." + screen + ".PlaylistManager.action." + action, null, app, manager(screen));
		// A null filename or a negative maxAge leaves the extra out entirely, so -1 means not sent
		// and the manager's own default applies.
		if (filename != null) {
			intent.putExtra(EXTRA + "FILENAME", filename);
		}
		if (maxAge >= 0) {
			intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		}
		app.startService(intent);
		host.settle();
	}

	/** The EXPAND request as the screens send it: an empty list with the screen's id first, then the resource arrays. */
	private void expand(String screen, String filesOf, String typesOf) throws Exception {
		// The current playlist is first set to an empty one carrying the id screen/playlist, and
		// the loaded list must later report that same id.
		Playlist.PlaylistExpander empty = new Playlist.PlaylistExpander(app);
		empty.playlistId = screen + "/playlist";
		setCurrent(screen, empty.build());
		Intent intent = new Intent("com.garvalix.anak12345." + screen + ".PlaylistManager.action.EXPAND", null, app, manager(screen));
		// The files and types arrays may come from another screen's resources; the feed test uses
		// this to point Podcast30642 at Audio251200's files.
		intent.putExtra(EXTRA + "FILES_RES_ID", array(filesOf, "files"));
		intent.putExtra(EXTRA + "TITLES_RES_ID", array(screen, "titles"));
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(screen, "descriptions"));
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(typesOf, "types"));
		intent.putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		app.startService(intent);
		host.settle();
	}

	private int array(String screen, String kind) {
		// Arrays are named screen_track_kind, for example Podcast24644_track_titles; a missing
		// array gives id 0.
		return app.getResources().getIdentifier(screen + "_track_" + kind, "array", app.getPackageName());
	}

	@Test
	public void everyManagerExpandsSavesAndLoadsItsPlaylist() throws Exception {
		for (int i = 0; i < SCREENS.length; i++) {
			String screen = SCREENS[i];
			listen(screen);
			expand(screen, screen, screen);
			// SAVE_AFTER_EXPANDING makes the manager announce the expansion and then the save, in
			// that order.
			assertEquals(screen, List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard());
			Playlist expanded = current(screen);
			assertEquals(screen, TRACKS[i], expanded.size());

			// Clearing the current playlist first means the later current() proves that the load
			// itself set it.
			setCurrent(screen, null);
			request(screen, "LOAD", screen + "_playlist.json", -1);
			assertEquals(screen, List.of("PLAYLIST_LOADED"), heard());
			assertEquals("FRESH", status(screen));
			Playlist loaded = current(screen);
			assertEquals(screen + "/playlist", loaded.playlistId);
			for (int t = 0; t < TRACKS[i]; t++) {
				// Each loaded track is compared with the expanded track at the same index.
				assertTrue(screen + t, loaded.getItem(t).isSameItem(expanded.getItem(t)));
			}
		}

		// The feed's items, as saved and loaded again.
		Playlist feed = current("Podcast24644");
		assertEquals(Playlist.AdvanceMode.MANUAL, feed.advanceMode);
		AudioItem episode = feed.getItem(0);
		assertEquals(List.of("Weekly Podcast, episode 3", SERVER + "/podcast/24644/episode3.wav", "Ana Weekly", "Weekly Podcast", 1),
				List.of(episode.title, episode.uri, episode.artist, episode.album, episode.duration));
		assertEquals("Episode 3 of the Weekly Podcast: <b>half a second</b> of tone.", episode.description);
		Calendar date = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		// pubDate is parsed by DateParser and read in GMT, so the hour check does not depend on
		// the machine's time zone.
		date.setTime(DateParser.parse(episode.pubDate));
		assertEquals(List.of(2024, Calendar.JANUARY, 22, 8), List.of(date.get(Calendar.YEAR), date.get(Calendar.MONTH),
				date.get(Calendar.DAY_OF_MONTH), date.get(Calendar.HOUR_OF_DAY)));
		assertEquals("Weekly Podcast", feed.title);

		// The M3U entries: absolute, relative to the list's address, and a live stream (length -1).
		Playlist m3u = current("Audio231265");
		assertEquals(List.of(SERVER + "/audio/tone_c.wav", SERVER + "/audio/tone_e.wav", SERVER + "/live"),
				List.of(m3u.getUri(2), m3u.getUri(3), m3u.getUri(4)));
		// The relative entry becomes a URL source, and the entry of length -1 becomes a STREAM.
		assertEquals(List.of(AudioItem.Source.URL, AudioItem.Source.STREAM, "Tone C (remote)"),
				List.of(m3u.getItem(3).source, m3u.getItem(4).source, m3u.getItem(2).title));
	}

	/** Moves the save time written in a saved playlist file. */
	private void stamp(String filename, long timestamp) throws Exception {
		File file = new File(app.getFilesDir(), filename);
		// Only the timestamp is replaced; the rest of the saved JSON is written back as it was
		// read.
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		json.put("timestamp", timestamp);
		Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void loadRejectsBadNamesMissingAndStaleFiles() throws Exception {
		// One day in milliseconds, 86,400,000.
		long day = 24 * 60 * 60 * 1000L;
		for (String screen : SCREENS) {
			listen(screen);
			request(screen, "LOAD", "", -1);
			request(screen, "LOAD", "../" + screen + "_playlist.json", -1);
			request(screen, "LOAD", "none.json", -1);
			// A file that holds no playlist fails the load, which is then over.
			Files.write(new File(app.getFilesDir(), "text.json").toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
			request(screen, "LOAD", "text.json", -1);
			assertEquals(screen, "ERROR_LOADING", status(screen));
			request(screen, "SAVE", screen + "_playlist.json", -1);
			// The five requests answer in order: the empty name with an ERROR broadcast, the name
			// climbing out with ../ as not loaded, the missing none.json as NOT_FOUND, the text
			// file as not loaded, and the SAVE with ERROR_SAVING.
			assertEquals(screen, List.of("ERROR ERROR_LOADING", "PLAYLIST_NOT_LOADED ERROR_LOADING",
					"PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_NOT_LOADED ERROR_LOADING", "ERROR ERROR_SAVING"), heard());

			// A one-track playlist from an asset, titled Saved, so that a later load can be
			// recognised by its title.
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(screen + "/playlist", "Saved");
			setCurrent(screen, expander.expand(new String[] {"audio/tone_a.wav"}, new String[] {"A"}, new String[] {""},
					new String[] {"asset"}).build());
			request(screen, "SAVE", screen + "_playlist.json", -1);
			setCurrent(screen, null);
			// Stamped two days back, the file is STALE under the default age but loads under a
			// three-day maximum, since 2 days is less than 3.
			stamp(screen + "_playlist.json", System.currentTimeMillis() - 2 * day);
			request(screen, "LOAD", screen + "_playlist.json", -1);
			request(screen, "LOAD", screen + "_playlist.json", 3 * day);
			assertEquals(screen, List.of("PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED"), heard());
			// A file dated in the future is stale too; a maximum age of 0 takes any file.
			setCurrent(screen, null);
			stamp(screen + "_playlist.json", System.currentTimeMillis() + day);
			request(screen, "LOAD", screen + "_playlist.json", -1);
			// A stale load leaves the current playlist null.
			assertNull(current(screen));
			request(screen, "LOAD", screen + "_playlist.json", 0);
			assertEquals(screen, List.of("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED"), heard());
			assertEquals("Saved", current(screen).title);
		}
	}

	@Test
	public void expandFailsOnAFeedThatFailsWithoutAListAndAfterCancel() throws Exception {
		listen("Podcast30642");
		setCurrent("Podcast30642", null);
		// This EXPAND carries none of the resource arrays, and it fails with ERROR_EXPANDING.
		request("Podcast30642", "EXPAND", "Podcast30642_playlist.json", -1);
		// The feed address serves audio (the live stream), not a feed.
		expand("Podcast30642", "Audio251200", "Podcast30642");
		Playlist before = current("Podcast30642");
		assertEquals(List.of("ERROR ERROR_EXPANDING", "ERROR ERROR_EXPANDING"), heard());
		// A failed expand keeps the very same playlist object and writes no file.
		assertSame(before, current("Podcast30642"));
		assertFalse(new File(app.getFilesDir(), "Podcast30642_playlist.json").exists());

		// Once cancelled, a manager answers every request still queued with one cancel each.
		for (String screen : SCREENS) {
			// Podcast30642's receivers from the start of this test are still registered, so they
			// are not added twice.
			if (!screen.equals("Podcast30642")) {
				listen(screen);
			}
			// CANCEL is started without settling; the EXPAND and LOAD that follow are each
			// answered as cancelled, and the status is left at CANCELLED_EXPANDING.
			app.startService(new Intent("com.garvalix.anak12345." + screen + ".PlaylistManager.action.CANCEL", null, app,
					manager(screen)));
			expand(screen, screen, screen);
			assertEquals(screen, "CANCELLED_EXPANDING", status(screen));
			request(screen, "LOAD", screen + "_playlist.json", -1);
			assertEquals(screen, List.of("ERROR CANCELLED_EXPANDING", "ERROR CANCELLED_LOADING"), heard());
		}
	}
}
