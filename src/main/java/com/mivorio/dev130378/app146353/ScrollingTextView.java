package com.mivorio.dev130378.app146353;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text view that always reports itself as focused, so that it keeps scrolling even when it does
 * not actually have focus.
 */
public class ScrollingTextView extends TextView {

   public ScrollingTextView(Context context) {
      super(context);
   }

   public ScrollingTextView(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
   }

   /**
    * Always reporting focus keeps marquee scrolling running without real focus.
    */
   @Override
   public boolean isFocused() {
      return true;
   }

   @Override
   protected void onFocusChanged(boolean focused, int direction,
                                 Rect previouslyFocusedRect) {
      // Focus loss is ignored so the view never switches into its unfocused state.
      if (focused) {
         super.onFocusChanged(focused, direction, previouslyFocusedRect);
      }
   }

   @Override
   public void onWindowFocusChanged(boolean focused) {
      if (focused) {
         super.onWindowFocusChanged(focused);
      }
   }
}
