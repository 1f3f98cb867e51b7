/*
 * Completes a tag fetch for one item by copying its title, description and tags into the audio
 * screen's track-info fields and opening dialog 2. Dialog 3 is removed and the pending fetch
 * cleared before any field is set, and showingTrackInfo is set before the dialog is shown.
 */
package com.garvalix.anak12345;

final class  Audio178259_TrackInfoCallback implements TrackInfoCallback {
	private final Audio178259 audio;
	private final AudioItem item;

	Audio178259_TrackInfoCallback(Audio178259 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// A null info still opens dialog 2 with artist, album and year blank. Title and
		// description always come from the item.
		this.audio.removeDialog(3);
		this.audio.clearPendingTrack();
		this.audio.trackInfoTitle = this.item.title;
		if(info != null) {
			this.audio.trackInfoArtist = info.artist;
			this.audio.trackInfoAlbum = info.album;
			this.audio.trackInfoYear = info.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}

		// The stream status text is always blank on this path.
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.refreshTrackInfoView();
		this.audio.showingTrackInfo = true;
		this.audio.resetTrackInfoSpinner();
		this.audio.showDialog(2);
	}
}
