package com.garvalix.anak12345;

final class  Audio231265$18 implements Runnable {
	private final Audio231265 audio;
	private final AudioItem item;

	Audio231265$18(Audio231265 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	public final void run() {
		// Fills only title and URL from the item and blanks every tag. Unlike the callback,
		// access$5300 runs before the fields are set.
		this.audio.removeDialog(3);
		Audio231265.access$5100(this.audio);
		Audio231265.access$5300(this.audio);
		this.audio.infoTitle = this.item.title;
		this.audio.infoArtist = "";
		this.audio.infoAlbum = "";
		this.audio.infoGenre = "";
		this.audio.infoComment = "";
		this.audio.infoUrl = this.item.url;
		Audio231265.access$4900(this.audio);
		this.audio.infoLoaded = true;
		this.audio.showDialog(2);
	}
}
