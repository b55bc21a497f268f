/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast over the outer
 * activity.
 */
package com.mivorio.dev130378.app146353;

import android.widget.Toast;

final class Radio31699$18 implements Runnable {
    final /* synthetic */ Radio31699 outer;

    Radio31699$18(final Radio31699 radio) {
        this.outer = radio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        android.widget.Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
