/*
 * Paints a scrim drawable over the window inset strips, above the layout's content. The
 * constructors read the drawable from styled attributes, fitSystemWindows stores the insets and
 * enables drawing, and draw then paints the top, bottom, left and right strips.
 */
package com.mivorio.dev130378.app146353;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A simple {@link FrameLayout} subclass that draws a scrim drawable over the system window
 * insets. The drawable is taken from the layout's styled attributes.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {
    /**
     * Null until fitSystemWindows runs; draw paints nothing while it is null.
     */
    private Rect insets;
    private Drawable scrimDrawable;
    /**
     * Reused for every strip so draw allocates no rectangles.
     */
    private Rect tempBounds = new Rect();
    private com.mivorio.dev130378.app146353.ScrimInsetsFrameLayout.OnInsetsCallback insetsCallback;

    /**
     * Constructs {@code ScrimInsetsFrameLayout} from context and attributes. This also initializes
     * {@link com.mivorio.dev130378.app146353.ScrimInsetsFrameLayout#scrimDrawable} from the
     * styled attributes.
     */
    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray styleAttrs = context.obtainStyledAttributes(attrs,
                ResourceIds.Styleables.ScrimInsetsFrameLayout, defStyle, 0);
        if (styleAttrs == null) {
            return;
        }
        // Index 0 is the styleable's first attribute; the array is recycled right after.
        scrimDrawable = styleAttrs.getDrawable(0);
        styleAttrs.recycle();

        // Drawing stays off until insets arrive and a drawable exists.
        setWillNotDraw(true);
    }


    @Override
    public void draw(Canvas canvas) {
        // Drawn after super.draw so the scrim covers the children.
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            int saveCount = canvas.save();
            // Shifting by the scroll offset keeps the strips at the visible edges.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            tempBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            // Bottom
            tempBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            // Left
            tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
            // Side strips span only between the top and bottom insets so corners are painted once;
            // with height 1920 and insets top 63, bottom 126, left 0, the left strip covers y 63
            // to 1794 with zero width.
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            // Right
            tempBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true marks the insets consumed; super is not called, so no padding is applied
        // for them.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // Lets the drawable ask this view to redraw; cleared again on detach.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface OnInsetsCallback {}
}
