package com.garvalix.anak12345;

/**
 * Download callbacks bound to one item; completion goes to the outer activity with that item.
 */
final class Podcast30643_DownloadCallback implements RemoteTrackInfoTask.DownloadListener
{
  final Podcast30643 outer;
  final AudioItem item;

  Podcast30643_DownloadCallback(Podcast30643 paramPodcast30643, AudioItem paramAudioItem)
  {
    this.outer = paramPodcast30643;
    this.item = paramAudioItem;
  }

  @Override
  public final void onDownloadComplete(DownloadResult paramDownloadResult)
  {
    this.outer.onTrackInfoLoaded(this.item, paramDownloadResult);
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
    this.outer.lastTrackInfoHtml = paramString;
  }
}
