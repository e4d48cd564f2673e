/*
 * Ends a failed track-info request on an Audio508300: it removes dialog 3 and shows a long toast
 * saying the track info could not be fetched.
 */
package com.lanlania.laguRamadhan;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    private final Audio508300 activity;

    TrackInfoErrorRunnable(Audio508300 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Closes dialog 3 without opening dialog 2.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
