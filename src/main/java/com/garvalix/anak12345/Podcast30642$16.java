package com.garvalix.anak12345;

final class Podcast30642$16 implements TrackInfoCallback
{
  final Podcast30642 outer;
  final AudioItem item;

  Podcast30642$16(Podcast30642 paramPodcast30642, AudioItem paramAudioItem)
  {
    this.outer = paramPodcast30642;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfoResult(TrackInfo paramTrackInfo)
  {
    this.outer.removeDialog(3);
    Podcast30642.access$4600(this.outer);
    this.outer.trackInfoTitle = this.item.title;
    // A null result blanks artist, album and year, so values from an earlier track are not shown.
    if (paramTrackInfo != null)
    {
      this.outer.trackInfoArtist = paramTrackInfo.artist;
      this.outer.trackInfoAlbum = paramTrackInfo.album;
      this.outer.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    Podcast30642.access$4400(this.outer);
    this.outer.showingTrackInfo = true;
    Podcast30642.access$4800(this.outer);
    // The fields are set before the dialog opens, so it shows this item.
    this.outer.showDialog(2);
  }
}
