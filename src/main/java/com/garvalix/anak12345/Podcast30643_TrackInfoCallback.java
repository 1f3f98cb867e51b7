/*
 * Ends a track-info lookup for item on Podcast30643: removes dialog 3, clears the pending track,
 * fills the trackInfo fields from item and the result, refreshes the view, then opens dialog 2.
 */
package com.garvalix.anak12345;

final class Podcast30643_TrackInfoCallback implements TrackInfoCallback
{
  final Podcast30643 outer;
  final AudioItem item;

  Podcast30643_TrackInfoCallback(Podcast30643 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.outer.removeDialog(3);
    this.outer.clearPendingTrack();
    this.outer.trackInfoTitle = this.item.title;
    // A null result blanks artist, album and year, so values from an earlier track are not shown.
    if (trackInfo != null)
    {
      this.outer.trackInfoArtist = trackInfo.artist;
      this.outer.trackInfoAlbum = trackInfo.album;
      this.outer.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    // Shoutcast text is blanked whatever the result, so nothing left from an earlier track
    // appears.
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.refreshTrackInfoView();
    this.outer.showingTrackInfo = true;
    this.outer.resetTrackInfoSpinner();
    // The fields are set before the dialog opens, so it shows this item.
    this.outer.showDialog(2);
  }
}
