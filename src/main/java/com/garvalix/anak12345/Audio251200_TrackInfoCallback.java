/*
 * Turns a finished track info lookup for one item into the trackInfo fields of Audio251200 and
 * then opens dialog 2; title and description always come from the item, and only artist, album and
 * year from the lookup.
 */
package com.garvalix.anak12345;

/**
 * Fills the track info fields from a lookup result, then shows dialog 2 in place of dialog 3.
 */
final class Audio251200_TrackInfoCallback
	implements TrackInfoCallback
{

	final AudioItem item; 
	final Audio251200 audio;
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		// Cleared before any field is written, so no pending track remains by the time dialog 2
		// opens.
		audio.clearPendingTrack();
		audio.trackInfoTitle = item.title;
		// A null result gives empty strings rather than nulls, so later code reading these fields
		// always gets a string.
		if (trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Shoutcast is blanked on every call, whatever the lookup gave.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoView();
		// Set before resetTrackInfoSpinner and showDialog so both see the info as loaded.
		audio.showingTrackInfo = true;
		audio.resetTrackInfoSpinner();
		audio.showDialog(2);
	}

	Audio251200_TrackInfoCallback(Audio251200 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
}
