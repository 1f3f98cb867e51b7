/*
 * Ties a RemoteTrackInfoTask fetch to one Podcast30643 item; even a failed fetch ends in
 * onTrackInfoLoaded, with a null result.
 */
package com.garvalix.anak12345;

/**
 * Download callbacks bound to one item; completion goes to the outer activity with that item.
 */
final class Podcast30643_DownloadCallback implements RemoteTrackInfoTask.DownloadListener
{
  final Podcast30643 outer;
  final AudioItem item;

  Podcast30643_DownloadCallback(Podcast30643 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onDownloadComplete(DownloadResult result)
  {
    this.outer.onTrackInfoLoaded(this.item, result);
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
    // switch; what is stored is the stream URL RemoteTrackInfoTask passes first.
    this.outer.lastTrackInfoHtml = errorMessage;
  }
}
