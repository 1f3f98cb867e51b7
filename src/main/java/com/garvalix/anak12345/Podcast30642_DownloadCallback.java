/*
 * Links a RemoteTrackInfoTask fetch to one Podcast30642 item; a failed fetch still ends in
 * onTrackInfoReady, with null.
 */
package com.garvalix.anak12345;

/**
 * Download callbacks bound to one item; completion goes to the outer activity with that item.
 */
final class Podcast30642_DownloadCallback implements RemoteTrackInfoTask.DownloadListener
{
  final Podcast30642 outer;
  final AudioItem item;

  Podcast30642_DownloadCallback(Podcast30642 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onDownloadComplete(DownloadResult result)
  {
    this.outer.onTrackInfoReady(this.item, result);
  }

  @Override
  public final void onDownloadError(String errorMessage, int responseCode)
  {
    // Only codes -1 and -3 store the message.
    switch (responseCode)
    {
    default:
      return;
    case -1:
    case -3:
    }
    // Reached only through cases -1 (bad URL) and -3 (no status page), which fall out of the
    // switch; the value stored is the stream URL that RemoteTrackInfoTask passes as the first
    // argument.
    this.outer.lastBadHtml = errorMessage;
  }
}
