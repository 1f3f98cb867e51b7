/*
 * Ends a failed track-info lookup: dialog 3 is removed but, unlike the other paths, the pending
 * track and the trackInfo fields are left as they were.
 */
package com.garvalix.anak12345;

import android.widget.Toast;

/**
 * Failure path: closes the progress dialog and shows a toast. No track-info dialog opens.
 */
final class Podcast24644_TrackInfoErrorRunnable implements Runnable 
	{
		@Override
		public final void run() 
		{
			owner.removeDialog(3); // progress dialog
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

		final Podcast24644 owner;

		Podcast24644_TrackInfoErrorRunnable(
				final Podcast24644 _owner)
		{
			owner = _owner;
		}
	}
