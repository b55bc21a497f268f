/*
 * Runnable that removes dialog 3 on Radio31706 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev130378.app146353;

import android.widget.Toast;

final class Radio31706ToastRunnable implements Runnable {
    final Radio31706 outer;

    Radio31706ToastRunnable(Radio31706 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
