/*
 * A ViewPager adjusted for D-pad use. While scrollEnabled is false (the default), left and right
 * key presses are refused instead of turning the page. focusSearch stops horizontal focus moves
 * that would land on a radio button or a radio group. When focus moves into a group in another
 * direction, it is sent to that group's checked button instead.
 */
package tv.galsania.edu.art.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

public class MyViewPager extends ViewPager {
	public boolean scrollEnabled = false;

	public MyViewPager(Context context) {
		super(context);
	}

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 当前的情况不响应按钮左右事件，所以要截获
	 */
	@Override
	public boolean executeKeyEvent(KeyEvent event) {
		// Only key-down is filtered; key-up events and other keys always reach the ViewPager.
		// Returning false marks the press as unhandled.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if ((event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT || event
					.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT)
					&& (!scrollEnabled)) {
				return false;
			}
		}
		return super.executeKeyEvent(event);
	}

	public void setEnableScrollPage(boolean enabled) {
		this.scrollEnabled = enabled;
	}

	@Override
	public View focusSearch(View focused, int direction) {
		// super.focusSearch(focused, direction) 是焦点应该要跳到第一焦点，即RadioGroup里面的
		// RadioButton ，并不是RadioGroup。
		// 所以在下面返回的并不是RadioGroup，而RadioButton的父控件。
		View nextFocus = super.focusSearch(focused, direction);
		// Returns null when there is no candidate, which leaves focus where it is.
		if (nextFocus == null) {
			return null;
		}
		// FOCUS_LEFT ，FOCUS_RIGHT 也是为了左右是所要需求，如果不需要向右，则控件应该继续保持当
		// 前焦点，不需要进行转移焦点。
		if (direction == FOCUS_LEFT || direction == FOCUS_RIGHT) {
			// 剩下的焦点在该控件上不可用
			if (nextFocus instanceof MyRadioButton) {
				// Because horizontal moves onto radio buttons or groups return null here, the
				// redirect below only applies to up and down moves.
				return null;
			}
			if (nextFocus instanceof MyRadioGroup) {
				return null;
			}
		}
		// Focus entering a group goes to its checked button, if one is checked.
		if (nextFocus instanceof MyRadioButton
				&& nextFocus.getParent() instanceof MyRadioGroup) {
			
			// ****************************************************
			// 当RadioGroup 获取焦点的时候，重新赋予RadioButton 焦点。
			// ****************************************************
			
			MyRadioGroup group = (MyRadioGroup) nextFocus.getParent();
			// 使得所示的RadioButton 为当前选中的那个，而不是默认的第一个。
			if (group.getCheckedRadioButtonId() != -1) {
				// Example: a group whose checked id is 7 sends focus to view 7, not to the first
				// button the search found. With no checked button (-1), the found button is kept.
				nextFocus = group.findViewById(group.getCheckedRadioButtonId());
			}
		}

		return nextFocus;
	}
}
