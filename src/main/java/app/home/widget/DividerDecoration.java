/*
 * Draws a divider drawable between the children of a RecyclerView. getItemOffsets reserves a gap
 * after each item, below it for a vertical list or to its right for a horizontal one. onDraw then
 * paints the divider into that gap, using the same orientation.
 */
package app.home.widget;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DividerDecoration extends RecyclerView.ItemDecoration {

    /**
     * Holds the platform listDivider attribute id.
     */
    private static final int[] ATTRS = new int[]{
            android.R.attr.listDivider
    };

    /**
     * Must be non-null, since offsets and drawing both read its intrinsic size.
     */
    public Drawable divider;

    public int orientation;

    public DividerDecoration(Drawable divider, int orientation) {
        this.divider = divider;
        setOrientation(orientation);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView rv) {
        // A vertical list gets horizontal lines, drawn below each child; a horizontal list gets
        // vertical lines to the right of each child.
        if (orientation == LinearLayoutManager.VERTICAL) {
            drawHorizontal(c, rv);
        } else {
            drawVertical(c, rv);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView rv) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            // The gap's height equals the divider's intrinsic height, which matches the height
            // drawHorizontal paints into.
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        }
    }

    public void drawVertical(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Starts after the child's right margin, so the line sits clear of the margin.
            final int left = child.getRight() + params.rightMargin;
            final int right = left + divider.getIntrinsicWidth();

            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    public void drawHorizontal(Canvas c, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Example: a child with bottom 300 and bottomMargin 8 and a divider 2 high gets bounds
            // from 308 to 310.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + divider.getIntrinsicHeight();

            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    public void setOrientation(int orientation) {
        // The constructor goes through this check, so an invalid orientation fails when the
        // decoration is built.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
    }
}
