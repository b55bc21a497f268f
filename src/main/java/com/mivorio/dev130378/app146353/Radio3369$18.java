/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev130378.app146353;

import android.widget.Toast;

final class Radio3369$18
	implements Runnable
{

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}

	final Radio3369 owner;

	Radio3369$18(Radio3369 radio3369)
	{
		super();
		owner = radio3369;
	}
}
