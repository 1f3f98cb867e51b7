/*
 * Builds its one-entry settings screen in code rather than from XML, storing the choice in the
 * default shared preferences under PLAY_MODE_KEY as a PlayMode constant name; getPlayMode reads it
 * back from the same place, so the key and the entry values must stay in step with the enum.
 */
package com.garvalix.anak12345;

import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

/**
 * The podcast settings screen, opened from the podcast and episode menus: whether remote tracks
 * are streamed or downloaded first. The screens read the choice through getPlayMode.
 */
public class PodcastPreferences extends PreferenceActivity {

	static final String PLAY_MODE_KEY = "podcast_play_mode";

	/**
	 * The chosen play mode; STREAM until one is chosen.
	 */
	public static PlayMode getPlayMode(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAY_MODE_KEY, PlayMode.STREAM.name());
		try {
			// A stored name that matches no PlayMode constant, e.g. "FOO", throws
			// IllegalArgumentException and falls back to STREAM.
			return PlayMode.valueOf(name);
		} catch (IllegalArgumentException e) {
			return PlayMode.STREAM;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.podcast_preferences_title);

		ListPreference playMode = new ListPreference(this);
		playMode.setKey(PLAY_MODE_KEY);
		playMode.setTitle(R.string.podcast_play_mode);
		playMode.setDialogTitle(R.string.podcast_play_mode);
		playMode.setEntries(new CharSequence[] {
				getString(R.string.podcast_play_mode_stream), getString(R.string.podcast_play_mode_download)});
		// Values are enum names so getPlayMode can turn them back with valueOf; entries and values
		// pair by index.
		playMode.setEntryValues(new CharSequence[] {PlayMode.STREAM.name(), PlayMode.DOWNLOAD.name()});
		playMode.setDefaultValue(PlayMode.STREAM.name());
		// %s shows the chosen entry.
		playMode.setSummary("%s");

		PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
		screen.addPreference(playMode);
		setPreferenceScreen(screen);
	}
}
