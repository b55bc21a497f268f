/*
 * Adds spacing and draws the theme's list divider between items of a linear RecyclerView, but only
 * before items that qualify. shouldDrawDivider is the single rule used by both passes: a view
 * holder that implements Selectable decides for itself, and any other holder falls back to
 * showByDefault. getItemOffsets reserves room for the divider plus padding before each qualifying
 * item after position 0, and adds an edge offset at the start and end of the list. onDraw then
 * paints the divider at the leading edge of each visible qualifying child except the first one on
 * screen.
 */
package com.mivorio.dev130378.app146353;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

	// Implemented by view holders that decide for themselves whether a divider is drawn before them.
	public interface Selectable {
		/**
		 * Returning true makes the decoration reserve space for a divider before this item and
		 * draw one there.
		 */
		boolean isSelectable();
	}

	//@formatter:off
	/************************************************************************************************
	 *
	 * 変数
	 *
	 ************************************************************************************************/
	//@formatter:on
	private Drawable divider;
	/**
	 * Either LinearLayoutManager.HORIZONTAL or VERTICAL; the constructor rejects any other value.
	 */
	private int orientation;
	/**
	 * Set to true in the constructor, which moves the start edge offset from position 0 onto
	 * position 1.
	 */
	private boolean dividerBeforeFirst;
	/**
	 * Extra space added before an item on top of the divider's own thickness.
	 */
	private int dividerPadding;
	private int edgeOffset;
	/**
	 * Used for holders that do not implement Selectable; as a boolean field it starts out false.
	 */
	private boolean showByDefault;

	public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
		// Reads the divider from the listDivider attribute; the TypedArray is recycled right after
		// the single read so it is not held.
		final TypedArray attributes = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
		divider = attributes.getDrawable(0);
		attributes.recycle();
		if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
			throw new IllegalArgumentException("invalid orientation");
		}
		this.orientation = orientation;
		dividerBeforeFirst = true;
		// Padding and edge offset both come from the same dimension, so by default they are equal.
		dividerPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
		edgeOffset = dividerPadding;
	}

	private boolean shouldDrawDivider(View child, RecyclerView parent) {
		RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(child);

		if (viewHolder instanceof Selectable) {
			return ((Selectable) viewHolder).isSelectable();
		} else {
			return showByDefault;
		}
	}


	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		// Uses the adapter position, so the edge and position 0 checks follow the data rather than
		// which child happens to be on screen.
		int position = parent.getChildLayoutPosition(view);
		int childCount = parent.getAdapter().getItemCount();
		int beginningOffset = 0;
		int endOffset = 0;
		// With dividerBeforeFirst true, the item at position 1 gets the start edge offset. Because
		// of the else-if, an item that is both that item and the last one gets only the start
		// offset.
		if (position == (dividerBeforeFirst ? 1 : 0)) {
			beginningOffset = edgeOffset;
		} else if (position == parent.getAdapter().getItemCount() - 1) {
			endOffset = edgeOffset;
		}
		if (position > 0 && shouldDrawDivider(view, parent)) {
			beginningOffset = beginningOffset + dividerPadding;
			if (orientation == LinearLayoutManager.VERTICAL) {
				outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
				// Worked example, vertical: divider height 2, padding 16, position 1 qualifies and
				// is not last, so top = 2 + (16 + 16) = 34 and bottom = 0.
				outRect.set(0, divider.getIntrinsicHeight() + beginningOffset, 0, endOffset);
			} else {
				outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
				outRect.set(divider.getIntrinsicWidth() + beginningOffset, 0, endOffset, 0);
			}
		} else {
			// Position 0 and items that do not qualify get only their edge offsets, so no space is
			// left for a divider.
			if (orientation == LinearLayoutManager.VERTICAL) {
				outRect.set(0, beginningOffset, 0, endOffset);
			} else {
				outRect.set(beginningOffset, 0, endOffset, 0);
			}
		}
	}

	@Override
	public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
		int left;
		int right;
		int top;
		int bottom;
		if (orientation == LinearLayoutManager.VERTICAL) {
			left = parent.getPaddingLeft();
			right = parent.getWidth() - parent.getPaddingRight();

			int childCount = parent.getChildCount();
			View child;
			int dividerWidth = divider.getIntrinsicHeight();


			// Starting at index 1 skips the first visible child, so no divider is drawn above
			// whatever child is at the top of the screen.
			for (int i = 1; i < childCount; i++) {
				child = parent.getChildAt(i);
				if (shouldDrawDivider(child, parent)) {
					RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
					// Adding 0.5 before the int cast rounds the translation, so the divider moves
					// with the child during item animations.
					int translationY = (int) (child.getTranslationY() + 0.5f);
					// The divider starts at the child's top edge less its top margin and extends
					// dividerWidth pixels downward.
					top = child.getTop() - params.topMargin + translationY;
					bottom = top + dividerWidth;
					divider.setBounds(left, top, right, bottom);
					divider.draw(canvas);
				}
			}
		} else {
			top = parent.getPaddingTop();
			bottom = parent.getHeight() - parent.getPaddingBottom();

			int childCount = parent.getChildCount();
			View child;
			int dividerWidth = divider.getIntrinsicWidth();

			for (int i = 1; i < childCount; i++) {
				child = parent.getChildAt(i);
				if (shouldDrawDivider(child, parent)) {
					RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
					int translationX = (int) (child.getTranslationX() + 0.5f);
					// The horizontal case mirrors the vertical one, with left edges, leftMargin
					// and the divider's intrinsic width.
					left = child.getLeft() - params.leftMargin + translationX;
					right = left + dividerWidth;

					divider.setBounds(left, top, right, bottom);
					divider.draw(canvas);
				}
			}
		}
	}

}
