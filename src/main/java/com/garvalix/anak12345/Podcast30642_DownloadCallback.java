package com.garvalix.anak12345;

/**
 * Download callbacks bound to one item; completion goes to the outer activity with that item.
 */
final class Podcast30642_DownloadCallback implements RemoteTrackInfoTask.DownloadListener
{
  final Podcast30642 outer;
  final AudioItem item;

  Podcast30642_DownloadCallback(Podcast30642 paramPodcast30642, AudioItem paramAudioItem)
  {
    this.outer = paramPodcast30642;
    this.item = paramAudioItem;
  }

  @Override
  public final void onDownloadComplete(DownloadResult paramDownloadResult)
  {
    this.outer.onTrackInfoReady(this.item, paramDownloadResult);
  }

  @Override
  public final void onDownloadError(String paramString, int paramInt)
  {
    // Only codes -1 and -3 store the message.
    switch (paramInt)
    {
    default:
      return;
    case -1:
    case -3:
    }
    this.outer.lastBadHtml = paramString;
  }
}
