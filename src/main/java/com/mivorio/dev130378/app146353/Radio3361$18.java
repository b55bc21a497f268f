/*
 * Removes dialog 3 from a Radio3361 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev130378.app146353;

import android.widget.Toast;

final class Radio3361$18 implements Runnable {
	final Radio3361 radio;
	
	Radio3361$18(Radio3361 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
