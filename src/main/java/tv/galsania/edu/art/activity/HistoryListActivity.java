/*
 * Shows the viewing history stored by HistoryDao as a paged TvGridView, with loading and empty
 * states. On the roboguice create event it sets the title and background, attaches HistoryAdapter,
 * then posts the history query to the list's message queue. The result lands in historyList, and
 * refreshState picks the status view and then refreshes the count, the grid and the page arrows.
 * HistoryAdapter reads historyList through getItemCount and bindItem, and each page change from
 * TvGridView updates the page label and arrows.
 */
package tv.galsania.edu.art.activity;

import android.support.v4.view.ViewCompat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.activity.TrackedActivity;
import app.db.HistoryDao;
import app.db.HistoryInfo;
import app.home.widget.ListItemView;

import java.util.List;

import roboguice.context.event.OnCreateEvent;
import roboguice.event.Observes;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.app.EduApplication;
import tv.galsania.edu.art.widget.LoadingView;
import tv.galsania.edu.art.widget.TvGridView;

@ContentView(R.layout.activity_list2)
public class HistoryListActivity extends TrackedActivity {

	/**
	 * Stays null until the posted query completes, which refreshState shows as the loading state;
	 * an empty list shows the empty state.
	 */
	public List<HistoryInfo> historyList;

	// view
	@InjectView(R.id.bg) public View backgroundView;
	@InjectView(R.id.title) public TextView titleView;
	@InjectView(R.id.page) public TextView pageView;
	@InjectView(R.id.count) public TextView countView;
	@InjectView(R.id.list) public TvGridView listView;
	@InjectView(R.id.arrow_left) public ImageView leftArrow;
	@InjectView(R.id.arrow_right) public ImageView rightArrow;
	// additional view
	@InjectView(R.id.loading) public LoadingView loadingView;
	// adapter
	public HistoryAdapter adapter;

	public int getItemCount() {
		return historyList == null ? 0 : historyList.size();
	}

	public String getCountText(int count) {
		return getString(R.string.list_count, count);
	}

	/**
	 * Each tile shows the entry's image and name and targets its tvId.
	 */
	public void bindItem(ListItemView itemView, int position) {
		HistoryInfo info = historyList.get(position);
		itemView.setImage(info.image);
		itemView.setTarget(info.tvId, info.name);
		itemView.setMidText(info.name);
	}

	public void refreshState(String error) {
		if (historyList == null) {
			loadingView.showLoadingState();
		} else if (historyList.isEmpty()) {
			loadingView.showEmptyState();
		} else {
			loadingView.hideStatus();
		}

		// update content view
		refreshView();

		// update page view
		updatePaging();
	}

	public void initAdapter() {
		adapter = new HistoryAdapter();
		listView.setAdapter(adapter);
	}

	/**
	 * The label is 1-based and shows 0 for an empty list. With 10 items and 8 per page, page 0
	 * shows "1" and only the right arrow, and page 1 shows "2" and only the left arrow.
	 */
	public final void updatePageButtons(int page) {
		if (adapter == null) {
			return;
		}
		pageView.setText(String.valueOf(adapter.getCount() == 0 ? 0 : page + 1));
		leftArrow.setVisibility(page > 0 ? View.VISIBLE : View.INVISIBLE);
		rightArrow.setVisibility((page + 1) * listView.getPageItemCount() < adapter.getCount() ? View.VISIBLE : View.INVISIBLE);
	}

	public void refreshView() {
		if (countView != null) {
			// countView is null-checked like titleView; the count comes from the adapter, which
			// means historyList's size.
			countView.setText(getCountText(adapter.getCount()));
		}
		updatePageButtons(listView.getCurrentPage());
		adapter.notifyDataSetChanged();
	}

	public void setTitleRes(int resId) {
		if (titleView != null) {
			titleView.setText(resId);
		}
	}

	public void updatePaging() {
		updatePageButtons(listView.getCurrentPage());
	}

	public void onCreateEvent(@Observes OnCreateEvent e) {
		setTitleRes(R.string.title_history);
		backgroundView.setBackgroundDrawable(((EduApplication) getApplicationContext()).getBackground());

		initAdapter();

		listView.setHasFixedHeight(true);
		listView.setOnPageChangeListener(new TvGridView.OnPageChangeListener() {
			@Override
			public void onPageScrollStart(int page, int lastPage) {
			}

			@Override
			public void onPageSelected(int lastPage, int page) {
				updatePageButtons(page);
			}
		});

		// retrieve list
		listView.post(new Runnable() {
			@Override
			public void run() {
				historyList = HistoryDao.getInstance(HistoryListActivity.this).queryAll();
				refreshState(null);
			}
		});
	}

	public class HistoryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return getItemCount();
		}

		@Override
		public Object getItem(int position) {
			// Tiles read historyList directly by position, so binding never uses this.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = new ListItemView(HistoryListActivity.this);
				int dim = getResources().getDimensionPixelOffset(R.dimen.gap_small);
				// Negative side margins of gap_small pull tiles together horizontally, while the
				// top and bottom margins space the rows apart. Views are recycled, so this setup
				// runs only for new tiles.
				GridLayout.LayoutParams params = new GridLayout.LayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.WRAP_CONTENT, ViewGroup.MarginLayoutParams.WRAP_CONTENT));
				params.leftMargin = params.rightMargin = -dim;
				params.bottomMargin = params.topMargin = dim;
				convertView.setLayoutParams(params);
				convertView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					// A focused tile scales to 105% and returns to 100% when it loses focus.
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// scale the focused item up slightly
						ViewCompat.animate(v).scaleX(hasFocus ? 1.05f : 1.0f).scaleY(hasFocus ? 1.05f : 1.0f).start();
					}
				});
			}

			bindItem((ListItemView) convertView, position);

			return convertView;
		}
	}
}
