package com.garvalix.anak12345;

final class  Audio231265$16 implements RemoteTrackInfoTask.DownloadCallback {
	private final Audio231265 audio;
	private final AudioItem item;

	Audio231265$16(Audio231265 audio, AudioItem item) {
		this.audio =  audio;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult result) {
		Audio231265.access$3100(this.audio, this.item, result);
	}

	@Override
	public final void onMessage(String message, int code) {
		switch(code) {
			case -1:
			case -3:
				this.audio.errorMessage = message;
				break;
		}
	}
}
