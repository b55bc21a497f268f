/*
 * Closes dialog 3 on the Radio3363 instance and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev130378.app146353;

import android.widget.Toast;

final class Radio3363$18 implements Runnable
{
    final Radio3363 radio;
    
    Radio3363$18(final Radio3363 radio) {
        super();
        this.radio = radio;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
