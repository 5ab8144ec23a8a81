/*
 * Runnable that ends a failed track info lookup on an Audio446208 screen. removeDialog discards
 * dialog 3, so a later showDialog(3) builds it anew.
 */
package com.melmeza.noriel;

import android.widget.Toast;

final class Audio446208_ShowTrackInfoFailedRunnable implements Runnable {
    final Audio446208 owner;

    Audio446208_ShowTrackInfoFailedRunnable(Audio446208 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        // Removes dialog 3 first, then shows a long toast saying track info failed.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
