/*
 * Sends the result of one item's finished track info download to Audio231265.showTrackInfo, and on
 * a bad-url or missing-status-page error records the failing url in the activity's lastBadHtml
 * field.
 */
package com.garvalix.anak12345;

final class  Audio231265_DownloadCallback implements RemoteTrackInfoTask.DownloadListener {
	private final Audio231265 audio;
	private final AudioItem item;

	Audio231265_DownloadCallback(Audio231265 audio, AudioItem item) {
		this.audio =  audio;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(DownloadResult result) {
		this.audio.showTrackInfo(this.item, result);
	}

	@Override
	public final void onDownloadError(String url, int code) {
		// Any other error code is dropped with no effect.
		switch(code) {
			case RemoteTrackInfoTask.ERROR_BAD_URL:
			case RemoteTrackInfoTask.ERROR_NO_STATUS_PAGE:
				this.audio.lastBadHtml = url;
				break;
		}
	}
}
