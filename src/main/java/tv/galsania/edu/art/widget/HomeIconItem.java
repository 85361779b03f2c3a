/*
 * A home icon tile whose click opens one of four screens, chosen by the index set through
 * setIndex.
 */
package tv.galsania.edu.art.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

import app.home.widget.HomeItemView;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.activity.CourseListActivity;
import tv.galsania.edu.art.activity.HistoryListActivity;
import tv.galsania.edu.art.activity.MyCourseActivity;
import tv.galsania.edu.art.activity.PersonalActivity;

public class HomeIconItem extends HomeItemView {
	public int index;
	
	public HomeIconItem(Context context) {
		this(context, null);
	}

	public HomeIconItem(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public HomeIconItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public int getLayoutId() {
		return R.layout.item_home_icon;
	}
	
	public void setIndex(int index) {
		this.index = index;
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		// Index 0 opens history, 1 my courses, 2 the course list and 3 the personal screen. Any
		// other value, such as the default 0 left unset or 4, behaves differently: 0 opens
		// history, while 4 or -1 returns without starting anything.
		switch (index) {
		case 0:
			intent = new Intent(getContext(), HistoryListActivity.class);
			break;

		case 1:
			intent = new Intent(getContext(), MyCourseActivity.class);
			break;
			
		case 2:
			intent = new Intent(getContext(), CourseListActivity.class);
			break;
			
		case 3:
			intent = new Intent(getContext(), PersonalActivity.class);
			break;
			
		default:
			return;
		}
		getContext().startActivity(intent);
	}
}
