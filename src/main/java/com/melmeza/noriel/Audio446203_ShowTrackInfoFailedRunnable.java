/*
 * Runnable that ends a failed track info lookup on an Audio446203 screen. The progress dialog is
 * discarded, so the next request builds it anew, and a long toast tells the user.
 */
package com.melmeza.noriel;

import android.widget.Toast;

final class Audio446203_ShowTrackInfoFailedRunnable implements Runnable {
    final Audio446203 owner;

    Audio446203_ShowTrackInfoFailedRunnable(Audio446203 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        // Removes DIALOG_PROGRESS then shows a long toast saying track info failed.
        owner.removeDialog(Audio446203.DIALOG_PROGRESS);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
