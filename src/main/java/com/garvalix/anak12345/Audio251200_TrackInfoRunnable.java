/*
 * Path of Audio251200 that opens dialog 2 for an item with no lookup at all: after removing dialog
 * 3 and clearing the pending track it writes the trackInfo fields from the item, refreshes the
 * view, marks the info as showing and opens the dialog.
 */
package com.garvalix.anak12345;

/**
 * Fills the track info fields for an item without any lookup result: artist, album and year stay
 * empty. Unlike the callback, the progress dialog is reset before the fields are set.
 */
final class Audio251200_TrackInfoRunnable
	implements Runnable
{

	final AudioItem item;
	final Audio251200 audio;
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.clearPendingTrack();
		audio.resetTrackInfoSpinner();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoView();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	Audio251200_TrackInfoRunnable(Audio251200 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
}
