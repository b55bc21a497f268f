package com.mivorio.dev130378.app146353;

import android.widget.Toast;

final class Radio3370$18 implements Runnable
{
	final Radio3370 this$0;

	Radio3370$18(Radio3370 radio3370)
	{
		this$0 = radio3370;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
