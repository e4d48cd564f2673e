/*
 * Closes dialog 3 on the screen and shows a long toast saying track info is unavailable; none of
 * the track info fields change.
 */
package com.lanlania.laguRamadhan;

import android.widget.Toast;

/**
 * Notify user that track info is unavailable.
 */
final class Audio508293_TrackInfoErrorRunnable implements Runnable {
  final Audio508293 audio;
  Audio508293_TrackInfoErrorRunnable(Audio508293 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    // Dialog 3 is removed so it does not stay open behind the toast.
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
        .show();
  }
}
