/*
 * Posted when a track-info lookup can't go on: it removes the outer activity's dialog 3 and shows
 * the unable_to_get_track_info text as a long toast.
 */
package com.lanlania.laguRamadhan;

import android.widget.Toast;

final class Audioplayer_1583305741_4f8a48f318_TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1583305741_4f8a48f318 outer;

    Audioplayer_1583305741_4f8a48f318_TrackInfoErrorRunnable(final Audioplayer_1583305741_4f8a48f318 outer) {
        this.outer = outer;
        
    }
    @Override
    public final void run() {
        // removeDialog discards the managed dialog instead of only hiding it, so the next
        // showDialog(3) builds a new one.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
