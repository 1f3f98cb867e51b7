package com.garvalix.anak12345;

final class  Audio178259$17 implements TrackInfoCallback {
	private final Audio178259 audio;
	private final AudioItem item;

	Audio178259$17(Audio178259 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// A null info still opens dialog 2 with artist, album and genre blank. Title and URL
		// always come from the item.
		this.audio.removeDialog(3);
		Audio178259.access$5100(this.audio);
		this.audio.infoTitle = this.item.title;
		if(info != null) {
			this.audio.infoArtist = info.artist;
			this.audio.infoAlbum = info.album;
			this.audio.infoGenre = info.genre;
		} else {
			this.audio.infoArtist = "";
			this.audio.infoAlbum = "";
			this.audio.infoGenre = "";
		}

		this.audio.infoComment = "";
		this.audio.infoUrl = this.item.url;
		Audio178259.access$4900(this.audio);
		this.audio.infoLoaded = true;
		Audio178259.access$5300(this.audio);
		this.audio.showDialog(2);
	}
}
