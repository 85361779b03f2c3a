/*
 * Lists the user's courses in the paged grid. It loads them through its own StructMyCourse and
 * shows a no-course message when the result is empty.
 */
package tv.galsania.edu.art.activity;

import app.activity.PagedGridActivity;
import app.home.widget.ListItemView;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.struct.base.StructBase;
import tv.galsania.edu.art.struct.impl.StructMyCourse;

public class MyCourseActivity extends PagedGridActivity {

	/**
	 * A new instance for each activity, not the StructCache copy, so this list lives only as long
	 * as this screen.
	 */
	public StructMyCourse myCourse = new StructMyCourse();

	@Override
	public void bindItem(ListItemView item, int index) {
		// Elements of mList are cast to VideoBean, and picture_color is read as hex text, as in
		// the other list screens.
		StructMyCourse.StructBean.DataBean.VideoBean bean = (StructMyCourse.StructBean.DataBean.VideoBean) myCourse.mList.get(index);
		item.setColor(Integer.valueOf(bean.picture_color, 16));
		item.setImage(bean.picture);
		item.setMidText(bean.video_name);
		item.setTarget(bean.tvid, bean.video_name);
	}

	@Override
	public StructBase getRequest() {
		return myCourse;
	}

	@Override
	public void setupAdapter() {
		super.setupAdapter();
		setTitleText(R.string.title_mycourse);
	}

	@Override
	public void showEmpty() {
		// The true flag is passed to the loading view with the no-course text.
		loading.showEmptyMessage(R.string.error_no_course, true);
	}
}
