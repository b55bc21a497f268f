/*
 * Runnable that closes dialog 3 and shows a long toast saying track info is unavailable.
 */
package com.mivorio.dev130378.app146353;

import android.widget.Toast;

final class Radio31700$18 implements Runnable {
	
	final Radio31700 owner;

	Radio31700$18(Radio31700 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
