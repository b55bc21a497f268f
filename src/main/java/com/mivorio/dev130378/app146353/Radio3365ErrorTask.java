/*
 * Runnable that, when run, removes dialog 3 on the Radio3365 activity and shows a long toast
 * saying track info could not be fetched.
 */
package com.mivorio.dev130378.app146353;

import android.widget.Toast;

final class Radio3365ErrorTask
    implements Runnable
{

    final Radio3365 outer;

    Radio3365ErrorTask(Radio3365 radio3365)
    {
        this.outer = radio3365;
    }

    @Override
    public final void run()
    {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
