/*
 * Passes a finished track-info download for one item back to the podcast, and keeps the page text
 * for some errors.
 */
package com.garvalix.anak12345;

/**
 * Download callback used while fetching track info.
 */
final class PodcastDownloadCallback implements RemoteTrackInfoTask.DownloadListener
{
	final Podcast30644 podcast;
	final AudioItem item;
	
	PodcastDownloadCallback( Podcast30644 podcast, AudioItem item )
	{
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onDownloadError( final String trackPageContent, final int responseCode )
	{
		// Only codes -3 and -1 store the page in lastTrackHtml; other codes do nothing.
		switch (responseCode)
		{
		case -3:
		case -1:
			podcast.lastTrackHtml = trackPageContent;
			break;
		}
	}

	@Override
	public final void onDownloadComplete( final DownloadResult result )
	{
		podcast.onTrackInfoLoaded(item, result);

	}
}
