/*
 * Parameterized Robolectric tests run each podcast section through one AppHost. openList creates
 * the host on first use and keeps it for the whole test, so a second openList shares its services
 * and playback. openList also caches the list activity, its RecyclerView and the AudioService and
 * AudioCacheService instances that the assertions read. Every tap, menu pick or option is followed
 * by host.settle(), so queued service work and broadcasts finish before anything is checked. Rows
 * run newest first, so row r is episode 3 - r. Episode screens are opened by tapping a row and
 * launching the intent that tap recorded.
 */
package com.garvalix.anak12345;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The four podcast screens and their episode screens, each run through the same jobs from the main screen: the
 * feed from the stand-in server becomes the episode list through the screen's playlist manager; the music
 * controls, the options and the episode context menu act on the audio and cache services; an episode opens its
 * own episode screen, which plays, seeks, downloads and deletes that episode.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class PodcastScreensTest {

	/**
	 * Each row supplies the constructor's screen, show title and autoplay flag in that order.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		// The screen, the feed's title, whether the screen starts its first episode on a fresh start.
		return Arrays.asList(new Object[][] {
				{"Podcast24644", "Weekly Podcast", false}, {"Podcast30642", "Stories Podcast", false},
				{"Podcast30643", "News Podcast", true}, {"Podcast30644", "Interviews Podcast", true}});
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final String screen;
	private final String show;
	private final boolean autoplays;
	/**
	 * Null until the first openList, then reused, so opening a second section in the same test
	 * runs against the same services.
	 */
	private AppHost host;
	private ActivityController<? extends Activity> listController;
	private Activity list;
	private RecyclerView rows;
	private AudioService audio;
	private AudioCacheService cache;

	public PodcastScreensTest(String screen, String show, boolean autoplays) {
		this.screen = screen;
		this.show = show;
		this.autoplays = autoplays;
	}

	private void openList() throws Exception {
		openList(screen);
	}

	/** Opens a podcast section from the main screen and lets its feed arrive. */
	private void openList(String section) throws Exception {
		if (host == null) {
			host = new AppHost();
		}
		listController = host.open(section);
		list = listController.get();
		rows = (RecyclerView) list.findViewById(R.id.recycler);
		// The services are fetched again on every open, so the fields follow the host's current
		// instances.
		audio = host.service(AudioService.class);
		cache = host.service(AudioCacheService.class);
	}

	/** Taps the row of the list and opens the episode screen the tap starts. */
	private ActivityController<? extends Activity> openEpisode(int row) throws Exception {
		this.row(row).performClick();
		// The tap is seen as a started activity, which must be the screen's _Episode class with
		// TRACK_INDEX equal to the row; the default of -1 catches a missing extra.
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals("com.garvalix.anak12345." + screen + "_Episode", started.getComponent().getClassName());
		assertEquals(row, started.getIntExtra("TRACK_INDEX", -1));
		ActivityController<? extends Activity> episode = AppHost.launch(started);
		host.settle();
		return episode;
	}

	private View row(int row) {
		// findViewHolderForAdapterPosition returns null for a row that is not laid out, so here
		// that shows up as a NullPointerException.
		return rows.findViewHolderForAdapterPosition(row).itemView;
	}

	/** Rows show the feed's episodes newest first: row 0 is episode 3. */
	private String uri(int row) {
		// substring(7) drops the seven-letter Podcast prefix, so for Podcast24644, row 0 maps to
		// /podcast/24644/episode3.wav on the server's port.
		return "http://localhost:" + StandInServer.configuredPort() + "/podcast/" + screen.substring(7) + "/episode" + (3 - row) + ".wav";
	}

	private String title(int row) {
		// For example, row 0 of Podcast24644 is "Weekly Podcast, episode 3".
		return show + ", episode " + (3 - row);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static String text(Activity activity, int id) {
		// Going through the decor view lets the same lookup serve activities and dialogs.
		return text(activity.getWindow().getDecorView(), id);
	}

	private String state(CacheItem.CacheState state) {
		// Expected row statuses are taken from the state's own display text, so they follow the
		// string resources.
		return state.getDisplayText(app);
	}

	/** Picks the entry and lets the app act on it. */
	private void pick(View view, int titleRes) {
		AppHost.chooseFromContextMenu(view, app.getString(titleRes));
		host.settle();
	}

	/** Marks episode 2 downloading, as the cache does while its download runs; cancel must ask FileDownloader to stop it. */
	private void assertCancelSent(Runnable cancel) {
		// Setting DOWNLOADING directly offers the cancel entry without a real download, and
		// clearing the started services first makes the next one read the cancel intent.
		cache.setStatus(uri(1), CacheItem.CacheState.DOWNLOADING);
		shadowOf(app).clearStartedServices();
		cancel.run();
		Intent sent = shadowOf(app).getNextStartedService();
		assertEquals("com.garvalix.anak12345.FileDownloader.action.CANCEL", sent.getAction());
		assertEquals(uri(1), sent.getStringExtra("com.garvalix.anak12345.extra.FROM_URI"));
	}

	/** The options menu's visible entries, as the screen prepares them now. */
	private static List<String> options(Activity activity) {
		// Calling onPrepareOptionsMenu after onCreateOptionsMenu applies the screen's visibility
		// choices; only visible titles are kept, in menu order.
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).isVisible()) {
				titles.add(menu.getItem(i).getTitle().toString());
			}
		}
		return titles;
	}

	private void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		host.settle();
	}

	private void option(Activity activity, int id) {
		// clickMenuItem goes through the activity's own options item handling, as a tap on that
		// item would.
		shadowOf(activity).clickMenuItem(id);
		host.settle();
	}

	private List<String> broadcasts() {
		List<String> actions = new ArrayList<>();
		// Only the last segment after the final dot is kept, and the broadcast list is cleared so
		// the next call sees only newer broadcasts.
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		}
		shadowOf(app).clearBroadcastIntents();
		return actions;
	}

	// The list screen

	@Test
	public void feedBecomesTheEpisodeListWhichIsSavedAndReloaded() throws Exception {
		openList();
		assertEquals(3, rows.getAdapter().getItemCount());
		for (int i = 0; i < 3; i++) {
			assertEquals(title(i), text(row(i), R.id.title_text));
			assertTrue(text(row(i), R.id.description_text).startsWith("Episode " + (3 - i) + " of the " + show + ":"));
			assertEquals(View.VISIBLE, row(i).findViewById(R.id.date_text).getVisibility());
		}
		// A first open finds no saved list, then expands the feed and saves it, leaving
		// screen_playlist.json in the files folder.
		assertTrue(broadcasts().containsAll(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED")));
		assertTrue(new File(app.getFilesDir(), screen + "_playlist.json").exists());
		// Only some screens start their newest episode as soon as the list is there.
		assertEquals(autoplays, audio.isPlaying());
		assertEquals(autoplays, uri(0).equals(audio.getCurrentItem().uri));

		// Coming back to the screen reloads the saved list instead of fetching the feed again.
		listController.pause().stop();
		host.settle();
		listController.restart().start().resume();
		host.settle();
		List<String> sent = broadcasts();
		assertTrue(sent.toString(), sent.contains("PLAYLIST_LOADED"));
		assertFalse(sent.contains("PLAYLIST_EXPANDED"));
		assertEquals(title(2), text(row(2), R.id.title_text));
	}

	@Test
	public void refreshFetchesTheFeedAgain() throws Exception {
		openList();
		// Draining the opening's broadcasts first means only the refresh's own broadcasts are
		// checked.
		broadcasts();
		option(list, R.id.refresh);
		assertTrue(broadcasts().containsAll(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED")));
		assertEquals(3, rows.getAdapter().getItemCount());
		assertTrue(options(list).contains("Refresh"));
	}

	@Test
	public void musicControlsPlayPauseMoveAndStop() throws Exception {
		openList();
		// Play starts from row 0, the newest episode, and that row's status follows the player.
		click(list, R.id.play);
		assertTrue(audio.isPlaying());
		assertEquals(uri(0), audio.getCurrentItem().uri);
		assertEquals(state(CacheItem.CacheState.PLAYING), text(row(0), R.id.status_text));

		click(list, R.id.next);
		assertEquals(uri(1), audio.getCurrentItem().uri);
		click(list, R.id.prev);
		assertEquals(uri(0), audio.getCurrentItem().uri);
		click(list, R.id.pause);
		assertTrue(audio.isPaused());
		assertEquals(state(CacheItem.CacheState.PAUSED), text(row(0), R.id.status_text));
		option(list, R.id.stop);
		assertTrue(audio.isStopped());
	}

	@Test
	public void repeatModeDecidesWhatFollowsTheLastEpisode() throws Exception {
		openList();
		// Streams the last row, episode 1, so that playing through to its end shows what follows
		// the final episode.
		pick(row(2), R.string.audio_context_menu_stream);
		// Without repeat an episode list stops after the episode.
		host.play(AppHost.TRACK_MILLIS);
		assertTrue(audio.isStopped());

		option(list, R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
		// The mode is kept in the SoundBoardActivity preferences under REPEAT_MODE, by its enum
		// name.
		assertEquals("ALL_TRACKS", app.getSharedPreferences("com.garvalix.anak12345.SoundBoardActivity", 0).getString("REPEAT_MODE", null));
		pick(row(2), R.string.audio_context_menu_stream);
		// With ALL_TRACKS set, the end of row 2 wraps around to row 0.
		host.play(AppHost.TRACK_MILLIS);
		assertTrue(audio.isPlaying());
		assertEquals(uri(0), audio.getCurrentItem().uri);

		// The repeat button of the controls goes on from the mode set: off, the current episode, all episodes.
		click(list, R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.OFF, audio.getRepeatMode());
		assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
		click(list, R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
		assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		click(list, R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
		// Podcast lists keep the feed's order: shuffle leaves next at the following episode.
		option(list, R.id.shuffle_mode_on);
		click(list, R.id.indicator_shuffle);
		click(list, R.id.next);
		assertEquals(uri(1), audio.getCurrentItem().uri);
	}

	@Test
	public void episodeMenuStreamsPausesRewindsAndStops() throws Exception {
		openList();
		// Before any download, a row offers these five entries in this order.
		assertEquals(Arrays.asList("Track info", "Download and play", "Download", "Stream", "Share"), AppHost.contextMenuEntries(row(1)));
		pick(row(1), R.string.audio_context_menu_stream);
		assertTrue(audio.isPlaying());
		assertTrue(audio.isStreaming());
		assertEquals(uri(1), audio.getCurrentItem().uri);

		// Advancing 2000 ms first makes the rewind back to position 0 observable.
		host.play(2000);
		pick(row(1), R.string.audio_context_menu_pause);
		assertTrue(audio.isPaused());
		pick(row(1), R.string.audio_context_menu_rewind);
		assertEquals(0, audio.getCurrentPosition());
		pick(row(1), R.string.audio_context_menu_stop);
		assertTrue(audio.isStopped());
	}

	@Test
	public void episodeMenuDownloadsPlaysTheDownloadAndDeletesIt() throws Exception {
		openList();
		pick(row(1), R.string.audio_context_menu_download);
		// settleUntil keeps settling until the condition holds and returns whether it did; the
		// download is judged by the cache alone.
		assertTrue(host.settleUntil(() -> cache.isCached(uri(1))));
		File download = new File(cache.getFilePath(uri(1)));
		assertTrue(download.exists());
		assertEquals(state(CacheItem.CacheState.DOWNLOADED), text(row(1), R.id.status_text));
		// Once the episode is cached, the download and stream entries give way to Play and Delete
		// download.
		assertEquals(Arrays.asList("Track info", "Play", "Delete download", "Share"), AppHost.contextMenuEntries(row(1)));

		pick(row(1), R.string.audio_context_menu_play);
		assertTrue(audio.isPlaying());
		assertEquals(uri(1), audio.getCurrentItem().uri);
		// The cached file is played, not the address.
		assertTrue(audio.isPlayingLocalFile());
		option(list, R.id.stop);

		pick(row(1), R.string.audio_context_menu_delete);
		assertFalse(download.exists());
		assertFalse(cache.isCached(uri(1)));
		assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadAndPlayPlaysOnceDownloaded() throws Exception {
		openList();
		pick(row(2), R.string.audio_context_menu_download_and_play);
		// Download and play has to finish the download and then start playback, so the wait covers
		// both.
		assertTrue(host.settleUntil(() -> uri(2).equals(audio.getCurrentItem().uri) && audio.isPlaying()));
		assertTrue(cache.isCached(uri(2)));
		assertEquals(uri(2), audio.getCurrentItem().uri);
		assertTrue(audio.isPlayingLocalFile());
	}

	@Test
	public void cancelStopsTheDownloadUnderWay() throws Exception {
		openList();
		// The cancel entry is chosen without settling, so the helper reads the start of
		// FileDownloader's cancel directly.
		assertCancelSent(() -> AppHost.chooseFromContextMenu(row(1), app.getString(R.string.audio_context_menu_cancel_download)));
	}

	@Test
	public void episodeMenuSharesAndShowsTrackInfo() throws Exception {
		openList();
		pick(row(0), R.string.audio_context_menu_share);
		String shared = AppHost.sharedText();
		assertTrue(shared, shared.startsWith("Listening to " + title(0) + " ("));
		assertTrue(shared, shared.endsWith(") " + uri(0)));
		// indexOf equals lastIndexOf only when the year appears once in the shared text.
		assertEquals(shared, shared.indexOf("2024"), shared.lastIndexOf("2024"));

		pick(row(1), R.string.audio_context_menu_track_info);
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals(title(1), text(info.getWindow().getDecorView(), R.id.title_text));
		// The track info dialog shows the same description as the row.
		assertEquals(text(row(1), R.id.description_text), text(info.getWindow().getDecorView(), R.id.description_text));
	}

	@Test
	public void optionsShareTheCurrentEpisodeGoToItAndOpenTheSettings() throws Exception {
		openList();
		pick(row(0), R.string.audio_context_menu_stream);
		assertTrue(options(list).contains("Go to current track"));
		option(list, R.id.share);
		// Sharing from the options is the listening_to text and the address, without the date that
		// the row menu's share adds.
		assertEquals(app.getString(R.string.listening_to, title(0)) + " " + uri(0), AppHost.sharedText());
		option(list, R.id.goto_current_track);
		Intent current = shadowOf(app).getNextStartedActivity();
		assertEquals("com.garvalix.anak12345." + screen + "_Episode", current.getComponent().getClassName());
		// The option opens the episode screen at index 0, the row that is playing.
		assertEquals(0, current.getIntExtra("TRACK_INDEX", -1));
		option(list, R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void playerErrorShowsInTheControls() throws Exception {
		openList();
		// addException makes the player fail on that data source, so the stream never starts.
		ShadowMediaPlayer.addException(DataSource.toDataSource(uri(1)), new IOException("unreachable"));
		pick(row(1), R.string.audio_context_menu_stream);
		assertTrue(audio.isStopped());
		// The failure text, with the episode's title formatted in, replaces the track title in the
		// controls.
		assertEquals(app.getString(R.string.failed_to_open_url, title(1)), text(list, R.id.track_title));
	}

	@Test
	public void listTakesOverTheEpisodeTheServicePlays() throws Exception {
		openList();
		pick(row(2), R.string.audio_context_menu_stream);
		// The list is destroyed while the service keeps streaming; the next openList reuses the
		// same host and so finds the episode still playing.
		listController.pause().stop().destroy();
		host.settle();

		openList();
		assertEquals(uri(2), audio.getCurrentItem().uri);
		assertTrue(audio.isPlaying());
		assertEquals(state(CacheItem.CacheState.PLAYING), text(row(2), R.id.status_text));
		assertTrue(AppHost.contextMenuEntries(row(2)).containsAll(Arrays.asList("Pause", "Stop")));
	}

	@Test
	public void anotherPodcastPlayingIsLeftAlone() throws Exception {
		// The other section is Podcast30642 when testing Podcast24644 and Podcast24644 otherwise,
		// so it always differs from the screen under test.
		openList(screen.equals("Podcast24644") ? "Podcast30642" : "Podcast24644");
		pick(row(0), R.string.audio_context_menu_stream);
		String playing = audio.getCurrentItem().uri;

		// Not even the screens that start their newest episode take over.
		openList();
		assertTrue(audio.isPlaying());
		assertEquals(playing, audio.getCurrentItem().uri);
		// The playing episode belongs to the other section, so no row here shows a status and the
		// go-to option stays hidden.
		assertEquals("", text(row(0), R.id.status_text));
		assertFalse(options(list).contains("Go to current track"));
	}

	// The episode screen

	@Test
	public void episodeScreenShowsTheEpisode() throws Exception {
		openList();
		Activity episode = openEpisode(1).get();
		assertEquals(show, episode.getTitle().toString());
		assertEquals(title(1), text(episode, R.id.title_text));
		// Row 1 is the second of the three episodes.
		assertEquals("2 of 3", text(episode, R.id.track_text));
		assertEquals(text(row(1), R.id.date_text), text(episode, R.id.date_text));
		assertEquals(text(row(1), R.id.description_text), text(episode, R.id.description_text));
		// The feed gives the duration, one second, until the player knows it.
		assertEquals("0:01", text(episode, R.id.time_total));
		assertEquals("0:00", text(episode, R.id.time_current));

		// Opened without an episode, the screen shows none and its menus offer nothing for one.
		Activity none = AppHost.launch(new Intent(app, episode.getClass())).get();
		host.settle();
		assertFalse(options(none).contains("Download"));
		assertEquals(Arrays.asList("Play"), AppHost.contextMenuEntries(none.findViewById(R.id.play)));
	}

	@Test
	public void episodePlaysPausesSeeksAndStopsWithStatusAndTimes() throws Exception {
		openList();
		Activity episode = openEpisode(1).get();
		click(episode, R.id.play);
		assertTrue(audio.isPlaying());
		assertEquals(uri(1), audio.getCurrentItem().uri);
		assertEquals(state(CacheItem.CacheState.PLAYING), text(episode, R.id.status_text));
		// Once playing, the player's duration of five seconds replaces the feed's one second, and
		// the play button gives way to pause.
		assertEquals("0:05", text(episode, R.id.time_total));
		assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());
		host.play(2000);
		assertEquals("0:02", text(episode, R.id.time_current));

		SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
		// fromUser is true, so the listener seeks the player to 4000 ms.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
		host.settle();
		assertEquals(4000, audio.getCurrentPosition());
		assertEquals("0:04", text(episode, R.id.time_current));

		click(episode, R.id.pause);
		assertTrue(audio.isPaused());
		assertEquals(state(CacheItem.CacheState.PAUSED), text(episode, R.id.status_text));
		assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
		option(episode, R.id.rewind);
		assertEquals(0, audio.getCurrentPosition());
		assertEquals("0:00", text(episode, R.id.time_current));
		click(episode, R.id.play);
		assertTrue(audio.isPlaying());
		option(episode, R.id.stop);
		assertTrue(audio.isStopped());
		assertEquals("0:00", text(episode, R.id.time_current));
	}

	@Test
	public void episodeDownloadsWithProgressAndDeletes() throws Exception {
		openList();
		// Episode 3 plays on while episode 2, left at 0:03, downloads.
		pick(row(0), R.string.audio_context_menu_stream);
		host.play(2000);
		Activity episode = openEpisode(1).get();
		SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
		// Seeking here, on episode 2's screen while episode 3 plays, sets episode 2's own place,
		// which the cache later reports as 3000.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
		assertTrue(options(episode).contains("Download"));
		option(episode, R.id.download);
		assertTrue(host.settleUntil(() -> cache.isCached(uri(1))));
		File download = new File(cache.getFilePath(uri(1)));
		assertTrue(download.exists());
		assertEquals(state(CacheItem.CacheState.DOWNLOADED), text(episode, R.id.status_text));
		ProgressBar progress = (ProgressBar) episode.findViewById(R.id.download_progress);
		// When the download finishes, the bar's maximum is the file length converted by
		// FormatUtils.toProgressValue, and the bar is hidden.
		assertEquals(FormatUtils.toProgressValue(download.length()), progress.getMax());
		assertEquals(View.GONE, progress.getVisibility());
		assertFalse(options(episode).contains("Download"));
		assertTrue(options(episode).contains("Delete download"));
		// The episode keeps its own place, not the one of the episode playing.
		assertEquals(3000, cache.getIndex(uri(1)));

		// Delete is picked from the play button's context menu; the status then reads deleted and
		// the options offer Download again.
		pick(episode.findViewById(R.id.play), R.string.audio_context_menu_delete);
		assertFalse(download.exists());
		assertEquals(app.getString(R.string.status_deleted), text(episode, R.id.status_text));
		assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
		assertTrue(options(episode).contains("Download"));
		assertFalse(options(episode).contains("Delete download"));
	}

	@Test
	public void episodeCancelsItsDownload() throws Exception {
		openList();
		Activity episode = openEpisode(1).get();
		assertCancelSent(() -> {
			assertTrue(options(episode).contains("Cancel download"));
			shadowOf(episode).clickMenuItem(R.id.cancel_download);
		});
	}

	@Test
	public void episodeInDownloadModeDownloadsBeforePlaying() throws Exception {
		// The mode is committed before the list opens, so the screens read DOWNLOAD mode from the
		// default preferences.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("podcast_play_mode", "DOWNLOAD").commit();
		openList();
		ActivityController<? extends Activity> controller = openEpisode(1);
		Activity episode = controller.get();

		// Without storage to download to, nothing plays.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		click(episode, R.id.play);
		assertEquals(app.getString(R.string.error_external_storage_not_available), ShadowToast.getTextOfLatestToast());
		assertFalse(uri(1).equals(audio.getCurrentItem().uri));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		click(episode, R.id.play);
		assertTrue(host.settleUntil(() -> uri(1).equals(audio.getCurrentItem().uri) && audio.isPlaying()));
		assertTrue(cache.isCached(uri(1)));
		assertTrue(audio.isPlayingLocalFile());
	}

	@Test
	public void episodeStreamsFromItsMenu() throws Exception {
		openList();
		Activity episode = openEpisode(2).get();
		// Without a download, the play button's context menu offers exactly these three entries.
		assertEquals(Arrays.asList("Download and play", "Download", "Stream"), AppHost.contextMenuEntries(episode.findViewById(R.id.play)));
		pick(episode.findViewById(R.id.play), R.string.audio_context_menu_stream);
		assertTrue(audio.isStreaming());
		assertEquals(uri(2), audio.getCurrentItem().uri);
		assertEquals(state(CacheItem.CacheState.PLAYING), text(episode, R.id.status_text));
	}

	@Test
	public void episodeOptionsShareGoToTheCurrentEpisodeAndOpenTheSettings() throws Exception {
		openList();
		pick(row(0), R.string.audio_context_menu_stream);
		Activity episode = openEpisode(2).get();
		// Row 0 is playing while episode 1 is shown, so the go-to entry appears; the order
		// asserted is the menu's own.
		assertEquals(Arrays.asList("Share", "Go to current track", "Download", "Rewind", "Stop", "Settings"), options(episode));

		option(episode, R.id.share);
		String shared = AppHost.sharedText();
		assertTrue(shared, shared.startsWith("Listening to " + title(2) + " ("));
		assertTrue(shared, shared.endsWith(") " + uri(2)));
		// The date is named once.
		assertEquals(shared, shared.indexOf("2024"), shared.lastIndexOf("2024"));

		option(episode, R.id.goto_current_track);
		// Going to the current track switches this screen to episode 3 in place, after which the
		// entry is hidden.
		assertEquals(title(0), text(episode, R.id.title_text));
		assertFalse(options(episode).contains("Go to current track"));
		option(episode, R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void episodeFollowsTheServiceAndKeepsItsEpisodeWhenRecreated() throws Exception {
		openList();
		ActivityController<? extends Activity> controller = openEpisode(0);
		click(controller.get(), R.id.play);
		// Next is pressed on the list, and the open episode screen follows the service to row 1.
		click(list, R.id.next);
		assertEquals(title(1), text(controller.get(), R.id.title_text));

		// Recreating keeps the followed episode, and pause stays visible because playback goes on.
		controller.recreate();
		host.settle();
		assertEquals(title(1), text(controller.get(), R.id.title_text));
		assertEquals(View.VISIBLE, controller.get().findViewById(R.id.pause).getVisibility());

		// Opened again for another episode, the same screen shows that one.
		controller.newIntent(new Intent(controller.getIntent()).putExtra("TRACK_INDEX", 2));
		assertEquals(title(2), text(controller.get(), R.id.title_text));
	}
}
