/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * using the radio as the Context.
 */
package com.mivorio.dev130378.app146353;

import android.widget.Toast;

final class Radio31708$18
  implements Runnable
{
  final Radio31708 radio;
  
  Radio31708$18(Radio31708 paramRadio31708)
  {
    this.radio = paramRadio31708;
  }
  
  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
