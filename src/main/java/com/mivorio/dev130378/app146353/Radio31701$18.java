/*
 * Removes dialog 3 and shows a long toast saying track info could not be retrieved.
 */
package com.mivorio.dev130378.app146353;

import android.widget.Toast;

final class Radio31701$18 implements Runnable {
	final Radio31701 radio;
	
	Radio31701$18(final Radio31701 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);

		Toast.makeText(
			radio,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
