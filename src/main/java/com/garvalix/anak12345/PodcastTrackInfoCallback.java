/*
 * Fills the podcast's track-info fields from a TrackInfo result for one item, then shows dialog 2
 * with them.
 */
package com.garvalix.anak12345;

final class PodcastTrackInfoCallback implements TrackInfoCallback
{
	final Podcast30644 podcast;
	final AudioItem item;
	
	PodcastTrackInfoCallback( Podcast30644 podcast, AudioItem item )
	{
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo( final TrackInfo info )
	{
		podcast.removeDialog(3);
		podcast.clearTrackInfoState();
		podcast.trackInfoTitle = item.title;
		// A null info leaves artist, album and year as empty strings rather than null.
		if (info != null)
		{
			podcast.trackInfoArtist = info.artist;
			podcast.trackInfoAlbum = info.album;
			podcast.trackInfoYear = info.year;
		}
		else
		{
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		// The Shoutcast field is blanked for every result.
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.refreshTrackInfoView();
		podcast.showingTrackInfo = true;
		podcast.prepareTrackInfoDialog();
		podcast.showDialog(2);
	}
}
