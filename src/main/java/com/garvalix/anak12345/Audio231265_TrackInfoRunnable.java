/*
 * Opens dialog 2 on Audio231265 for one item without any lookup result: it removes dialog 3,
 * clears the pending track and writes the trackInfo fields from the item alone, then refreshes the
 * view.
 */
package com.garvalix.anak12345;

final class  Audio231265_TrackInfoRunnable implements Runnable {
	private final Audio231265 audio;
	private final AudioItem item;

	Audio231265_TrackInfoRunnable(Audio231265 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	public final void run() {
		// Fills only title and description from the item and blanks every tag. Unlike the
		// callback, resetTrackInfoSpinner runs before the fields are set.
		this.audio.removeDialog(3);
		this.audio.clearPendingTrack();
		this.audio.resetTrackInfoSpinner();
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.refreshTrackInfoView();
		// Set only after the view is refreshed, just before showDialog(2).
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
