/*
 * Removes dialog 3 and shows a long toast saying track info could not be got, using Radio3368 as
 * the context.
 */
package com.mivorio.dev130378.app146353;

import android.widget.Toast;

final class Radio3368$18 implements Runnable {
	final Radio3368 radio;

	Radio3368$18(Radio3368 radio3368) {
		 super();
		this.radio = radio3368;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
