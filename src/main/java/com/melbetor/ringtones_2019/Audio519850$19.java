/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.melbetor.ringtones_2019;

import android.widget.Toast;

final class Audio519850$19
  implements Runnable
{
  final Audio519850 owner;
  
  Audio519850$19(Audio519850 owner)
  {
    this.owner = owner;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
