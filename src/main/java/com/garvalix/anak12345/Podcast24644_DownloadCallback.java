/*
 * Ties a RemoteTrackInfoTask fetch to one Podcast24644 item: results, including the null that
 * follows every failure, go to onTrackInfoReady with that item.
 */
package com.garvalix.anak12345;

/**
 * Download callback bound to one AudioItem. A completed download hands the result to
 * owner.onTrackInfoReady together with that item.
 */
final class Podcast24644_DownloadCallback implements RemoteTrackInfoTask.DownloadListener 
{
	@Override
	public final void onDownloadComplete(DownloadResult result) 
	{
		owner.onTrackInfoReady(item, result);
	}


	@Override
	public final void onDownloadError(String errorMessage, int responseCode) 
	{
		// Only these error codes keep the response text
		switch (responseCode) 
		{
		// For every other code the message is discarded and owner is not told of the error.
		case -3:
		case -1:
			// RemoteTrackInfoTask passes the stream URL here; -3 and -1 are its no-status-page and
			// bad-URL codes, while a connection error (-2) goes to default.
			owner.lastBadHtml = errorMessage;
			break;
		default:
			break;
		}
	}

	final Podcast24644 owner;
	final AudioItem item;

	Podcast24644_DownloadCallback(
			final Podcast24644 _owner,
			final AudioItem _item)
	{
		owner = _owner;
		item = _item;
	}
}
