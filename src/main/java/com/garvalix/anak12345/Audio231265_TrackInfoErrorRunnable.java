/*
 * Failure path of the Audio231265 track info lookup; when run it writes none of the trackInfo
 * fields and opens no dialog 2.
 */
package com.garvalix.anak12345;

import android.widget.Toast;

final class  Audio231265_TrackInfoErrorRunnable implements Runnable {
	private final Audio231265 audio;

	Audio231265_TrackInfoErrorRunnable(Audio231265 audio) {
		this.audio = audio;
	}

	public final void run() {
		// Dismisses dialog 3 and reports failure in a long toast.
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
