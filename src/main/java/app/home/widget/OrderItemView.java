/*
 * Makes a focusable order row from the order layout with its own background. clearFocus() does
 * nothing, so clearFocus() calls on the row don't remove its focus.
 */
package app.home.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import tv.galsania.edu.art.R;

public class OrderItemView extends RelativeLayout {

    public OrderItemView(Context context) {
        this(context, null);
    }

    public OrderItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OrderItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.item_order, this);
        setFocusable(true);
        setBackgroundResource(R.drawable.bg_order);
        int shadow = getResources().getDimensionPixelOffset(R.dimen.gap_tiny);
        int spaceH = getResources().getDimensionPixelOffset(R.dimen.gap_mid);
        int spaceV = getResources().getDimensionPixelOffset(R.dimen.gap_small);
        // Each side gets its spacing plus the gap_tiny amount held in shadow. Example: with
        // gap_mid 20, gap_small 10 and gap_tiny 4 pixels, padding is 24, 14, 24, 14.
        setPadding(spaceH + shadow, spaceV + shadow, spaceH + shadow, spaceV + shadow);
    }

    @Override
    public void clearFocus() {
    }
}
