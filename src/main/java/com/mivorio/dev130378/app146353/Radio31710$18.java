/*
 * Removes dialog 3 from the radio and shows a long toast with the unable_to_get_track_info
 * message.
 */
package com.mivorio.dev130378.app146353;

import android.widget.Toast;

final class Radio31710$18
  implements Runnable
{
  final Radio31710 radio;

  Radio31710$18(Radio31710 paramRadio31710)
  {
    this.radio = paramRadio31710;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
