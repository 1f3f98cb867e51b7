/*
 * Opens Podcast30643's track-info dialog with no lookup result, as Podcast30643_TrackInfoCallback
 * does for null, except that resetTrackInfoSpinner runs before the fields are set.
 */
package com.garvalix.anak12345;

final class Podcast30643_TrackInfoRunnable
  implements Runnable
{
  final Podcast30643 outer;
  final AudioItem item;

  Podcast30643_TrackInfoRunnable(Podcast30643 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  /**
   * Fallback with no track info: artist, album, year and Shoutcast are blanked, and only title and
   * description come from the item.
   */
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    this.outer.clearPendingTrack();
    this.outer.resetTrackInfoSpinner();
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.refreshTrackInfoView();
    // Set after refreshTrackInfoView and right before showDialog(2), the same order as the lookup
    // callback.
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
