/*
 * Closes the owner's dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev130378.app146353;

import android.widget.Toast;

final class Audio25859$19
implements Runnable
{

    final Audio25859 owner;

    Audio25859$19(Audio25859 audio25859)
    {
        owner = audio25859;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
