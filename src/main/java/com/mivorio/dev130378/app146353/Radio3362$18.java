/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev130378.app146353;

import android.widget.Toast;

final class Radio3362$18 implements Runnable {

	final Radio3362 radio;

	Radio3362$18(Radio3362 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
