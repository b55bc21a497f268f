package com.mivorio.dev130378.app146353;

import android.widget.Toast;

final class Radio3363$18 implements Runnable
{
    final Radio3363 this$0;
    
    Radio3363$18(final Radio3363 this$0) {
        super();
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Closes dialog 3 and shows a long toast instead of the info dialog.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
