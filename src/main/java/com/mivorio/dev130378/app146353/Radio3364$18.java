/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev130378.app146353;

import android.widget.Toast;

final class Radio3364$18 implements Runnable
{
  final Radio3364 radio;

    Radio3364$18(Radio3364 paramRadio3364)
  {
    radio = paramRadio3364;
  }
  
  @Override
  public final void run() {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
