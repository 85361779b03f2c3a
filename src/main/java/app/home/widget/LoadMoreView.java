/*
 * Makes a non-focusable list filler that inflates the blank list item layout and pads it by
 * gap_normal on all four sides.
 */
package app.home.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import tv.galsania.edu.art.R;

public class LoadMoreView extends FrameLayout {

    public LoadMoreView(Context context) {
        this(context, null);
    }

    public LoadMoreView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadMoreView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.item_list_blank, this);
        // Not focusable, so D-pad navigation skips this filler.
        setFocusable(false);
        int spaceNormal = getResources().getDimensionPixelOffset(R.dimen.gap_normal);
        setPadding(spaceNormal, spaceNormal, spaceNormal, spaceNormal);
    }
}
