package tv.galsania.edu.art.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.accessibility.AccessibilityEvent;
import android.widget.CompoundButton;

/**
 * Button that is focusable and clickable by default. A click can check it but never uncheck it, so
 * only setChecked (for example, from MyRadioGroup) clears it.
 */
public class MyRadioButton extends CompoundButton {

	public MyRadioButton(Context context) {
		this(context, null);
	}

	public MyRadioButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MyRadioButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setFocusable(true);
		setClickable(true);
	}

	@Override
	public void onPopulateAccessibilityEvent(AccessibilityEvent event) {
		super.onPopulateAccessibilityEvent(event);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * If the radio button is already checked, this method will not toggle the
	 * radio button.
	 * </p>
	 */
	@Override
	public void toggle() {
		if (!isChecked()) {
			super.toggle();
		}
	}
}
