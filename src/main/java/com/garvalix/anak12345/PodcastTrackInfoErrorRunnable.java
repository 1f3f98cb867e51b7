/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.garvalix.anak12345;

import android.widget.Toast;

final class PodcastTrackInfoErrorRunnable implements Runnable
{
	final Podcast30644 podcast;
	
	PodcastTrackInfoErrorRunnable( Podcast30644 podcast )
	{
		this.podcast = podcast;
	}
	
	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
