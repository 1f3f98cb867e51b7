/*
 * Failure path of the Audio251200 track info lookup: it writes no trackInfo field, leaves
 * showingTrackInfo as it was and opens no dialog 2.
 */
package com.garvalix.anak12345;

import android.widget.Toast;

/**
 * Drops dialog 3 and tells the user the track info could not be fetched.
 */
final class Audio251200_TrackInfoErrorRunnable
	implements Runnable
{

	final Audio251200 audio;
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio251200_TrackInfoErrorRunnable(Audio251200 audio)
	{
		this.audio = audio;
	}
}
