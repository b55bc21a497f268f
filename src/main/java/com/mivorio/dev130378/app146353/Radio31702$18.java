package com.mivorio.dev130378.app146353;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Radio31702 this$0;

	TrackInfoErrorRunnable(Radio31702 this0)
	{
		this$0 = this0;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// The Toast duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
