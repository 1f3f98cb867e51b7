/*
 * Posted when a Podcast30643 track-info lookup fails; pending track and trackInfo fields are left
 * untouched and dialog 2 is not opened.
 */
package com.garvalix.anak12345;

import android.widget.Toast;

final class Podcast30643_TrackInfoErrorRunnable
  implements Runnable
{
  final Podcast30643 outer;

  Podcast30643_TrackInfoErrorRunnable(Podcast30643 outer)
  {
    this.outer = outer;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    // Failure path that closes dialog 3 and shows a long toast.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
