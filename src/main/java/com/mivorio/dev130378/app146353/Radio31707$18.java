/*
 * As a Runnable, removes dialog 3 of Radio31707 and shows the unable_to_get_track_info message in
 * a long toast.
 */
package com.mivorio.dev130378.app146353;

import android.widget.Toast;

final class Radio31707$18
    implements Runnable
{

	final Radio31707 radio;

	Radio31707$18(Radio31707 _radio)
	{
		super();
		radio = _radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
