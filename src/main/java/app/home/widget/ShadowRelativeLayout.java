/*
 * Focusable RelativeLayout base with a shadow selector background and equal gap_border padding on
 * all four sides.
 */
package app.home.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import tv.galsania.edu.art.R;

public class ShadowRelativeLayout extends RelativeLayout {
	public ShadowRelativeLayout(Context context){
		this(context, null);
	}
	public ShadowRelativeLayout(Context context, AttributeSet attrs){
		this(context, attrs, 0);
	}
	public ShadowRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr){
		super(context, attrs, defStyleAttr);

		setFocusable(true);
		setBackgroundResource(R.drawable.shadow_selector_main);
		int padding = getResources().getDimensionPixelOffset(R.dimen.gap_border);
		// The padding is set after the background, because setting a background can replace the
		// padding with the drawable's own.
		setPadding(padding, padding, padding, padding);
	}
}
