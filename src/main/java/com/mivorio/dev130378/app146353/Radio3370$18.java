/*
 * Closes dialog 3 and shows the unable_to_get_track_info string in a long toast.
 */
package com.mivorio.dev130378.app146353;

import android.widget.Toast;

final class Radio3370$18 implements Runnable
{
	final Radio3370 radio;

	Radio3370$18(Radio3370 radio3370)
	{
		radio = radio3370;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
