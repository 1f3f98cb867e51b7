/*
 * Shows dialog 2 with only the item's title and description, leaving artist, album, year and
 * Shoutcast empty, without any TrackInfo result.
 */
package com.garvalix.anak12345;

final class PodcastTrackInfoRunnable implements Runnable
{
	final Podcast30644 podcast;
	final AudioItem item;
	
	PodcastTrackInfoRunnable( Podcast30644 podcast, AudioItem item )
	{
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		podcast.clearTrackInfoState();
		// Unlike the callback path, the dialog is prepared before the fields are filled.
		podcast.prepareTrackInfoDialog();
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.refreshTrackInfoView();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
