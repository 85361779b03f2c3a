/*
 * A TextView whose reported focus comes from a flag set by setFocus rather than from real input
 * focus. setFocus also toggles the selected state, which TextView uses to run a marquee.
 */
package tv.galsania.edu.art.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewDebug;
import android.widget.TextView;

public class MarqueeTextView extends TextView {

	public boolean focused = false;

	public MarqueeTextView(Context context) {
		super(context);
	}

	public MarqueeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MarqueeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@ViewDebug.ExportedProperty(category = "focus")
	@Override
	public boolean isFocused() {
		return focused;
	}

	public void setFocus(boolean focus) {
		focused = focus;
		setSelected(focus);
	}
	
}
