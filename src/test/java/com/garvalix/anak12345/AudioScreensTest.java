/*
 * Opens each audio screen through AppHost and checks it through its views, its menus and the
 * AudioService it binds to. Every action helper calls host.settle afterwards, so posted work and
 * service replies reach the views before a test asserts. Tests that reopen a screen destroy the
 * old controller first; the service lives on in the host, which is how playback, saved playlists
 * and modes are seen to carry over. Media, metadata, permissions and app-ops are arranged through
 * Robolectric shadows before the screen opens.
 */
package com.garvalix.anak12345;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The three audio screens (Music = Audio178259, Playlist = Audio231265, Radio = Audio251200) opened from the main
 * screen. Each screen's own track list is tested on it; the jobs the three share are tested once, spread over them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioScreensTest {

	/**
	 * The live stream address on StandInServer's configured port; Tone Radio plays from it, and
	 * tests use it to make that track fail and to check the shared text.
	 */
	private static final String LIVE = "http://localhost:" + StandInServer.configuredPort() + "/live";

	private final Application app = RuntimeEnvironment.getApplication();
	private AppHost host;
	private ActivityController<? extends Activity> controller;
	private Activity screen;

	@Before
	public void setUp() {
		host = new AppHost();
	}

	@After
	public void tearDown() {
		// Resets the file-descriptor transform and other DataSource state a test may set, so it
		// does not carry into the next test.
		DataSource.reset();
	}

	private void open(String section) throws Exception {
		// The controller is kept so tests can drive the lifecycle (pause, stop, destroy) of the
		// screen they opened.
		controller = host.open(section);
		screen = controller.get();
	}

	private AudioService service() {
		return host.service(AudioService.class);
	}

	/**
	 * RecyclerView only has view holders for rows it has laid out, so the row is scrolled to and
	 * the list re-measured and laid out at its own size; without that,
	 * findViewHolderForAdapterPosition returns null for a row off screen.
	 */
	private View row(int position) {
		RecyclerView recycler = screen.findViewById(R.id.recycler);
		recycler.scrollToPosition(position);
		recycler.measure(View.MeasureSpec.makeMeasureSpec(recycler.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(recycler.getHeight(), View.MeasureSpec.EXACTLY));
		recycler.layout(recycler.getLeft(), recycler.getTop(), recycler.getRight(), recycler.getBottom());
		return recycler.findViewHolderForAdapterPosition(position).itemView;
	}

	private TextView rowTitle(int position) {
		return row(position).findViewById(R.id.title_text);
	}

	/**
	 * The playing row's title is set bold; a null typeface counts as not bold.
	 */
	private boolean bold(int position) {
		Typeface typeface = rowTitle(position).getTypeface();
		return typeface != null && (typeface.getStyle() & Typeface.BOLD) != 0;
	}

	private List<String> titles() {
		List<String> titles = new ArrayList<>();
		// Goes through row(), so each row is laid out in turn, including those past the screen's
		// bottom.
		for (int i = 0; i < ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount(); i++) {
			titles.add(rowTitle(i).getText().toString());
		}
		return titles;
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		host.settle();
	}

	private void tap(int position) {
		row(position).performClick();
		host.settle();
	}

	private void menu(int id) {
		shadowOf(screen).clickMenuItem(id);
		host.settle();
	}

	private void choose(int position, int entry) {
		AppHost.chooseFromContextMenu(row(position), app.getString(entry));
		host.settle();
	}

	private TextView dialogText(int id) {
		return ShadowDialog.getLatestDialog().findViewById(id);
	}

	/**
	 * Sets the write-settings app-op for this app's uid to allowed or errored; the ringtone flow
	 * asks for settings access while it is errored.
	 */
	private void allowWriteSettings(boolean allowed) {
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
				app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	// Each screen's own track list

	@Test
	public void musicListsTheTracksOfItsResources() throws Exception {
		open("Audio178259");
		// Music starts stopped and lists its four resource tracks in order.
		assertEquals(Arrays.asList("Tone A", "Tone C", "Tone E", "Tone Radio"), titles());
		assertEquals("A short C tone (523 Hz).", ((TextView) row(1).findViewById(R.id.description_text)).getText().toString());
		assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
		assertEquals("Audio178259/playlist_651337_647135_178259", service().getPlaylist().playlistId);
	}

	@Test
	public void radioListsItsTracksAndPlaysTheFirst() throws Exception {
		// Radio starts playing its first track, the live stream, at once, and marks that row bold.
		open("Audio251200");
		assertEquals(Arrays.asList("Tone Radio", "Tone C", "Tone A"), titles());
		assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
		assertEquals(LIVE, service().getCurrentItem().uri);
		assertEquals("Tone Radio", text(R.id.track_title));
		assertTrue(bold(0));

		// Opened again while the service plays another of its tracks, the radio leaves that track playing.
		tap(1);
		// Destroying and settling leaves the host's service playing Tone C, so the reopened screen
		// must show that track rather than start track 0 again.
		controller.pause().stop().destroy();
		host.settle();
		open("Audio251200");
		assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
		assertEquals("Tone C", text(R.id.track_title));
		assertTrue(bold(1));
	}

	@Test
	public void playlistExpandsItsM3uThroughItsManagerAndLoadsItBack() throws Exception {
		open("Audio231265");
		List<String> expanded = Arrays.asList("Tone E", "Tone A", "Tone C (remote)", "Tone E (remote)", "Tone Radio");
		assertEquals(expanded, titles());

		// The expanded list was saved; the next start loads the saved file instead of fetching again.
		controller.pause().stop().destroy();
		host.settle();
		// Rewriting a title in the saved file proves the second start reads it: a new fetch would
		// bring back "Tone C (remote)".
		File saved = new File(app.getFilesDir(), "Audio231265_playlist.json");
		String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
		Files.write(saved.toPath(), json.replace("Tone C (remote)", "Tone C (saved)").getBytes(StandardCharsets.UTF_8));
		open("Audio231265");
		assertEquals("Tone C (saved)", titles().get(2));

		// Refresh fetches the playlist again, so the edited title gives way to the expanded list.
		menu(R.id.refresh);
		assertEquals(expanded, titles());
	}

	// Playback, shared by the screens

	@Test
	public void playAndPauseKeepTitleTimesAndSeekBarInStep() throws Exception {
		open("Audio178259");
		tap(0);
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		assertEquals("Tone A", text(R.id.track_title));
		assertEquals("0:05", text(R.id.time_total));
		assertEquals(AppHost.TRACK_MILLIS, seekBar.getMax());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		// The bar may read past 2000 by less than a second, depending on when its updates fall.
		host.play(2000);
		assertEquals("0:02", text(R.id.time_current));
		assertTrue(seekBar.getProgress() >= 2000 && seekBar.getProgress() < 3000);

		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, service().getPlaybackState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// Paused, the current time blinks.
		host.play(BlinkTimer.INTERVAL_MS);
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
		host.play(BlinkTimer.INTERVAL_MS);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
		host.play(BlinkTimer.INTERVAL_MS);

		click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
		// The position held while paused is where playback resumes.
		assertEquals("0:02", text(R.id.time_current));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void nextPreviousAndATrackEndMoveThroughTheList() throws Exception {
		open("Audio178259");
		tap(0);
		click(R.id.next);
		assertEquals("Tone C", text(R.id.track_title));
		assertTrue(bold(1));
		assertFalse(bold(0));
		click(R.id.prev);
		assertEquals("Tone A", text(R.id.track_title));

		// Playing 100 ms past a track's length ends Tone A and moves on to Tone C without
		// stopping.
		host.play(AppHost.TRACK_MILLIS + 100);
		assertEquals("Tone C", text(R.id.track_title));
		assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
	}

	@Test
	public void draggingTheSeekBarSeeks() throws Exception {
		open("Audio178259");
		tap(2);
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		// x lies at 80% of the bar's track inside its padding; a down and up at the same point is
		// a tap, which moves the bar straight there.
		float x = seekBar.getPaddingLeft() + 0.8f * (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight());
		float y = seekBar.getHeight() / 2f;
		seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		host.settle();
		// Checked as a lower bound and against the bar's own progress, so pixel-to-time rounding
		// does not matter.
		assertTrue(service().getCurrentPosition() >= 3000);
		assertEquals(FormatUtils.formatTime(seekBar.getProgress()), text(R.id.time_current));
	}

	@Test
	public void stopFromTheMenuResetsTheControls() throws Exception {
		open("Audio178259");
		tap(1);
		host.play(1500);
		menu(R.id.stop);
		// Stop clears the title and returns time, bar and button to their start.
		assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
		assertEquals("", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void aTrackThatCannotBeOpenedShowsWhy() throws Exception {
		// ShadowMediaPlayer throws this IOException when a player's data source is set to LIVE,
		// and Music's fourth track plays from that address, so tapping it fails with the track's
		// name in the message.
		ShadowMediaPlayer.addException(DataSource.toDataSource(LIVE), new IOException("no stream"));
		open("Audio178259");
		tap(3);
		assertEquals(app.getString(R.string.failed_to_open_url, "Tone Radio"), text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	// Repeat and shuffle

	@Test
	public void theIndicatorsCycleRepeatAndToggleShuffle() throws Exception {
		open("Audio178259");
		ImageView repeat = screen.findViewById(R.id.indicator_repeat);
		// The filter shown while repeat is off; active modes tint the icon, and OFF must bring
		// back the same filter.
		Object off = repeat.getColorFilter();

		// Each tap moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with an icon for each
		// repeat mode.
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
		assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertNotEquals(off, repeat.getColorFilter());
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.OFF, service().getRepeatMode());
		assertEquals(off, repeat.getColorFilter());

		ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
		Object sequential = shuffle.getColorFilter();
		// Shuffle toggles between SHUFFLE and SEQUENTIAL with each tap.
		click(R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertNotEquals(sequential, shuffle.getColorFilter());
		click(R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
	}

	@Test
	public void theOptionsMenuSetsRepeatAndShuffleAndShowsThemChecked() throws Exception {
		open("Audio251200");
		// Calling the menu callbacks on a MenuBuilder gives the test the Menu itself, so it can
		// read checked states after onPrepareOptionsMenu.
		Menu menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
		screen.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());

		// The modes are kept for the next start.
		controller.pause().stop().destroy();
		// The reopened screen must show both modes checked and the service must hold them again.
		open("Audio251200");
		menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
	}

	@Test
	public void goToCurrentTrackSaysThereIsNone() throws Exception {
		open("Audio178259");
		menu(R.id.goto_current_track);
		// With nothing played yet there is no current track to scroll to, only a toast.
		assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	// Sharing

	@Test
	public void shareSendsTheSelectedTrackOrWhatPlaysWithItsAddress() throws Exception {
		open("Audio178259");
		// With nothing played the first track is shared by title alone; once Tone Radio plays, the
		// stream address follows its title.
		menu(R.id.share);
		assertEquals("Listening to Tone A", AppHost.sharedText());
		tap(3);
		menu(R.id.share);
		assertEquals("Listening to Tone Radio " + LIVE, AppHost.sharedText());
	}

	@Test
	public void aRowsShareSendsThatTrack() throws Exception {
		open("Audio178259");
		// A row's own Share sends that row's track, whatever plays.
		choose(1, R.string.audio_context_menu_share);
		assertEquals("Listening to Tone C", AppHost.sharedText());
	}

	// Track info

	@Test
	public void trackInfoShowsAnAssetsTags() throws Exception {
		// Every file descriptor maps to the data source "asset", so the tags below answer for
		// whichever resource track is read.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		DataSource asset = DataSource.toDataSource("asset");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Band");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Pure Tones");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		open("Audio178259");
		choose(1, R.string.audio_context_menu_track_info);
		assertEquals("Tone C", dialogText(R.id.title_text).getText().toString());
		assertEquals("Tone Band", dialogText(R.id.artist_text).getText().toString());
		assertEquals("Pure Tones", dialogText(R.id.album_text).getText().toString());
		assertEquals("2024", dialogText(R.id.year_text).getText().toString());
		assertEquals("A short C tone (523 Hz).", dialogText(R.id.description_text).getText().toString());
		// The stream status line is hidden for a track that is not a stream.
		assertEquals(View.GONE, dialogText(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void trackInfoShowsTheLiveStreamsStatusFromItsServer() throws Exception {
		open("Audio251200");
		choose(0, R.string.audio_context_menu_track_info);
		// The title's parts are joined with the platform line separator, so the expected text is
		// built the same way.
		String eol = System.getProperty("line.separator");
		assertEquals("Tone Radio" + eol + eol + "Evening Tones", dialogText(R.id.title_text).getText().toString());
		String status = dialogText(R.id.shoutcast_text).getText().toString();
		// Checked with contains, since the status text also holds lines not checked here.
		assertTrue(status, status.contains(app.getString(R.string.metadata_status_online)));
		assertTrue(status, status.contains(app.getString(R.string.metadata_current_listeners, 3, 2)));
		assertTrue(status, status.contains(app.getString(R.string.metadata_bitrate, 128)));
		assertEquals(View.GONE, dialogText(R.id.artist_text).getVisibility());
	}

	@Test
	public void trackInfoReadsARemoteFilesTags() throws Exception {
		open("Audio231265");
		String url = "http://localhost:" + StandInServer.configuredPort() + "/audio/tone_c.wav";
		// Registered under the url with an empty header map, which matches a retriever data source
		// set with headers.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<String, String>()),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Server");
		choose(2, R.string.audio_context_menu_track_info);
		assertEquals("Tone C (remote)", dialogText(R.id.title_text).getText().toString());
		assertEquals("Tone Server", dialogText(R.id.artist_text).getText().toString());
	}

	// Ringtone, notification and alarm sounds

	@Test
	public void ringtoneAsksForSettingsAccessThenStorageThenSetsTheTrack() throws Exception {
		allowWriteSettings(false);
		open("Audio178259");
		// With a phone and a file track, the row offers all five entries.
		assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share"),
				AppHost.contextMenuEntries(row(0)));

		// Declining the first prompt sets nothing.
		choose(0, R.string.audio_context_menu_ringtone);
		android.support.v7.app.AlertDialog prompt = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.write_settings_permission_request),
				((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
		prompt.getButton(Dialog.BUTTON_NEGATIVE).performClick();
		host.settle();
		// Declining the prompt starts no settings screen.
		assertNull(shadowOf(app).getNextStartedActivity());

		choose(0, R.string.audio_context_menu_ringtone);
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		host.settle();
		Intent settings = shadowOf(app).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// Access is allowed before the result arrives, so the screen's check on return passes and
		// it goes on to ask for storage access.
		allowWriteSettings(true);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				shadowOf(app).getNextStartedActivity().getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
		// Robolectric shows no permission dialog, so the grant is recorded and then reported to
		// the screen by hand.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_GRANTED});
		host.settle();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void withAccessGivenASoundIsSetAtOnceButNotFromALiveStream() throws Exception {
		// Storage access is granted before the screen opens.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		open("Audio251200");
		choose(2, R.string.audio_context_menu_alarm_sound);
		Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
		assertNotNull(alarm);
		// The alarm uri points to a media store row for Tone A that is marked as an alarm and not
		// as a ringtone.
		try (Cursor sound = app.getContentResolver().query(alarm, null, null, null, null)) {
			assertTrue(sound.moveToFirst());
			assertEquals(Arrays.asList("Tone A", 1, 0), Arrays.asList(sound.getString(sound.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)),
					sound.getInt(sound.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_ALARM)),
					sound.getInt(sound.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_RINGTONE))));
		}
		// Setting the alarm sound leaves the ringtone unset.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

		// Row 0 is the live stream, which can't become a sound, so a toast explains and no
		// notification sound is set.
		choose(0, R.string.audio_context_menu_notification_sound);
		assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void withoutAPhoneNoRingtoneIsOffered() throws Exception {
		// With no phone type, the ringtone entry is not offered at all.
		shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		open("Audio178259");
		assertFalse(AppHost.contextMenuEntries(row(0)).contains(app.getString(R.string.audio_context_menu_ringtone)));
	}
}
