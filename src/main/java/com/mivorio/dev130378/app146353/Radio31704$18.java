/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev130378.app146353;

import android.widget.Toast;

final class Radio31704$18
implements Runnable {

	final Radio31704 radio;


	Radio31704$18(Radio31704 radio31704) {
		super();
		radio = radio31704;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast toast = Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
