/*
 * Makes a focusable message row with its own background, inflated from the message layout. It
 * overrides clearFocus() with an empty method, so clearFocus() calls on the row don't remove its
 * focus.
 */
package app.home.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import tv.galsania.edu.art.R;

public class NoticeItemView extends RelativeLayout {

    public NoticeItemView(Context context) {
        this(context, null);
    }

    public NoticeItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NoticeItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.item_message, this);
        setFocusable(true);
        setBackgroundResource(R.drawable.bg_message);
    }

    @Override
    public void clearFocus() {
    }
}
