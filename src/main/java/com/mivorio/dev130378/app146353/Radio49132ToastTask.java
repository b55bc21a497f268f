/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev130378.app146353;

import android.widget.Toast;

final class Radio49132ToastTask implements Runnable {
	final Radio49132 outer;
	
	Radio49132ToastTask(Radio49132 o) { 
		outer = o; 
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show(); 
	}
}
