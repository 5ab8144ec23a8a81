/*
 * Closes the progress dialog and shows a long toast saying track info could not be got.
 */
package com.melmeza.noriel;

import android.widget.Toast;

final class TrackInfoErrorRunnable
  implements Runnable
{
  final Audio446215 activity;

  TrackInfoErrorRunnable(Audio446215 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(Audio446215.DIALOG_PROGRESS);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
