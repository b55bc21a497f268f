/*
 * A LinearLayout that takes an animation duration from its styled attributes and loads a fade
 * animation when it is built. It also has a saved-state type that carries one visibility value
 * through a Parcel, and an animation listener that hides the panel once an animation finishes.
 */
package com.mivorio.dev130378.app146353;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
  private int duration = 300;
  private boolean animating = false;
  private Animation fadeAnimation = null;

  public SlidingPanel(Context context, AttributeSet attrs) {
    super(context, attrs);
    TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleables.SlidingPanel, 0, 0);
    // Index 0 of the SlidingPanel styleable gives the duration; 300 is used when the attribute is
    // absent.
    duration = a.getInt(0, 300);
    // The TypedArray is recycled once the value has been read, so it is not kept after
    // construction.
    a.recycle();
    fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
  }

  static class SavedState extends BaseSavedState {
    int visibility;

    private SavedState(Parcel in) {
      super(in);
      // Fields must be read in the same order writeToParcel writes them: first the base state,
      // then visibility.
      this.visibility = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
      super.writeToParcel(out, i);
      out.writeInt(this.visibility);
    }

    /**
     * Parcelable CREATOR that Android uses to rebuild SavedState from a Parcel.
     */
    public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
      @Override
      public SavedState createFromParcel(Parcel in) {
        return new SavedState(in);
      }

      @Override
      public SavedState[] newArray(int size) {
        return new SavedState[size];
      }
    };

  }

  //---------------------------------------------------------------------------
  Animation.AnimationListener hideListener = new Animation.AnimationListener() {
    @Override
    public final void onAnimationEnd(Animation animation) {
      // GONE is set only when the animation ends, so the panel stays visible while it animates and
      // then stops taking layout space.
      setVisibility(View.GONE);
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }
  };

}
