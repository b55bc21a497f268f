/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev130378.app146353;

import android.widget.Toast;

final class Radio32084$18 implements Runnable {
    final Radio32084 owner;
    Radio32084$18(Radio32084 radio32084) {
        this.owner = radio32084;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
