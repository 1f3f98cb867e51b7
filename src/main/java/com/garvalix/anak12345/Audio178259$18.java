package com.garvalix.anak12345;

final class  Audio178259$18 implements Runnable {
	private final Audio178259 audio;
	private final AudioItem item;

	Audio178259$18(Audio178259 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	public final void run() {
		// Fills only title and URL from the item and blanks every tag. Unlike the callback,
		// access$5300 runs before the fields are set.
		this.audio.removeDialog(3);
		Audio178259.access$5100(this.audio);
		Audio178259.access$5300(this.audio);
		this.audio.infoTitle = this.item.title;
		this.audio.infoArtist = "";
		this.audio.infoAlbum = "";
		this.audio.infoGenre = "";
		this.audio.infoComment = "";
		this.audio.infoUrl = this.item.url;
		Audio178259.access$4900(this.audio);
		this.audio.infoLoaded = true;
		this.audio.showDialog(2);
	}
}
