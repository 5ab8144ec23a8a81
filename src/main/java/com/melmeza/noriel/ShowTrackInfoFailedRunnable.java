/*
 * Dismisses dialog 3 on the given activity, then shows a long toast saying the track info could
 * not be obtained.
 */
package com.melmeza.noriel;

import android.widget.Toast;

final class ShowTrackInfoFailedRunnable
    implements Runnable
{
    final Audio446263 outer;

    ShowTrackInfoFailedRunnable(Audio446263 aOuter) {
        outer = aOuter;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
