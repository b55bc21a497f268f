package com.mivorio.dev130378.app146353;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info could not be retrieved.
 */
final class Radio3368$18 implements Runnable {
	final Radio3368 this$0;

	Radio3368$18(Radio3368 radio3368) {
		 super();
		this.this$0 = radio3368;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
