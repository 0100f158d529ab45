/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.melbetor.ringtones_2019;

import android.widget.Toast;

final class Audio519836$19 implements Runnable
{
  

  
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
  
  

  Audio519836$19(Audio519836 audio)
  {
    this.audio = audio;
  }
  
  
  
  final Audio519836 audio;

  
}
