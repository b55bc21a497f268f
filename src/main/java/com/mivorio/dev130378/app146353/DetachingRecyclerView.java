/*
 * A RecyclerView that detaches its adapter once it leaves the window, so the adapter is no longer
 * attached to the view.
 */
package com.mivorio.dev130378.app146353;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The true argument removes and recycles the current item views along with dropping the
        // adapter.
        swapAdapter(null, true);
    }
}
