/*
 * Closes dialog 3 on the Audio508297 instance and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.lanlania.laguRamadhan;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
  private final Audio508297 outer;
  
  TrackInfoErrorTask(Audio508297 outer)
  {
    this.outer=outer;
  }
  
  @Override
  public final void run()
  {
    outer.removeDialog(3);
    Toast.makeText(outer,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
  }
}
