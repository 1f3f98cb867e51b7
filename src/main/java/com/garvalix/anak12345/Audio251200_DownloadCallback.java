/*
 * Connects a RemoteTrackInfoTask download to Audio251200: completion passes the result and the
 * stored item to showTrackInfo, and an error only ever writes the activity's lastBadHtml field,
 * with nothing shown to the user.
 */
package com.garvalix.anak12345;

/**
 * Listens to one item's download and hands the result back to the activity together with that
 * item.
 */
final class Audio251200_DownloadCallback implements RemoteTrackInfoTask.DownloadListener
{
	final AudioItem item;
	final Audio251200 audio;

	@Override
	public final void onDownloadComplete(final DownloadResult downloadResult)
	{
		audio.showTrackInfo(item, downloadResult);
	}

	@Override
	public final void onDownloadError(final String url, final int responseCode)
	{
		switch (responseCode)
		{
		// Only these two codes record the url in lastBadHtml; every other code is ignored.
		case RemoteTrackInfoTask.ERROR_NO_STATUS_PAGE: 
		case RemoteTrackInfoTask.ERROR_BAD_URL: 
			audio.lastBadHtml = url;
			break;
		
		default:
			break;
		}
	}

	/**
	 * Both fields are set once here and, being final, never change afterwards.
	 */
	Audio251200_DownloadCallback(Audio251200 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
}
