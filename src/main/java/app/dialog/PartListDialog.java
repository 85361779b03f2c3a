/*
 * Shows a course's episodes as a full-width bottom sheet, in a paged grid with a page number, an
 * episode-count line and left and right arrows. PartAdapter binds one item per entry in the
 * course's video list, plus an "updating" item when the total episode count exceeds the released
 * count. Clicking a normal item stores its position in selectedIndex and dismisses, so a caller
 * reads getSelectedIndex once the dialog is gone. A page-change listener keeps the indicator
 * current and records which child held focus. When the list gains focus, a delayed post moves
 * focus onto a child computed from that record.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.struct.impl.StructCourse;
import tv.galsania.edu.art.widget.PageRecyclerView;

public class PartListDialog extends Dialog {
	private PageRecyclerView listView;
	private PageRecyclerView.PageGridLayoutManager layoutManager;
	private PageRecyclerView.PageAdapter pageAdapter;
	private TextView pageView;
	private TextView countView;
	private ImageView leftArrow, rightArrow;
	/**
	 * -1 until an item is clicked; clicks on filler or "updating" items never change it.
	 */
	private int selectedIndex = -1;
	/**
	 * Child index of the focused item at the last forward page change, or -1 if none was found.
	 */
	private int focusIndex = -1;

	private StructCourse course;

	public PartListDialog(Context context, StructCourse course) {
		super(context, R.style.Dialog);
		this.course = course;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public String getPartCountText(String episode) {
		return getContext().getString(R.string.course_part_count, episode);
	}

	/**
	 * page is zero-based: on page 0 of 3 the text is "1", the left arrow is hidden and the right
	 * one shown; with no data the text is "0".
	 */
	private void updatePageIndicator(int page) {
		if (pageAdapter == null) {
			return;
		}

		int count = pageAdapter.getDataCount();
		int current = count == 0 ? 0 : page + 1;
		pageView.setText(String.valueOf(current));

		leftArrow.setVisibility(page > 0 ? View.VISIBLE : View.INVISIBLE);
		rightArrow.setVisibility((page + 1) < listView.getPageCount() ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Returns 0 until the course reports isNew, so the adapter shows nothing for a course that has
	 * not loaded.
	 */
	public int getEpisodeCount() {
		if (course == null || !course.isNew()) {
			return 0;
		}
		return course.mBean.data.video_list.size();
	}

	/**
	 * Needs onCreate to have run, since listView is used without a check.
	 */
	public void refreshPageInfo() {
		if (countView != null) {
			countView.setText(getPartCountText(course.mBean.data.info.total_episode));
		}

		updatePageIndicator(listView.getCurrentPage());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_list_parts);

		setCancelable(true);

		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.gravity = Gravity.BOTTOM;
		// MATCH_PARENT and WRAP_CONTENT make a full-width sheet.
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(lp);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getWindow().setWindowAnimations(R.style.dialog_animstyle);

		this.pageView = (TextView) findViewById(R.id.page);
		this.countView = (TextView) findViewById(R.id.count);
		leftArrow = (ImageView) findViewById(R.id.arrow_left);
		rightArrow = (ImageView) findViewById(R.id.arrow_right);

		this.listView = (PageRecyclerView) findViewById(R.id.list);
		layoutManager = new PageRecyclerView.PageGridLayoutManager(getContext(), 1, 6, 0);
		this.listView.setLayoutManager(layoutManager);
		this.listView.addItemDecoration(new RecyclerView.ItemDecoration() {
			@Override
			public void getItemOffsets(Rect outRect, int position, RecyclerView parent) {
				// Each item gets the gap on all four sides, so neighbouring items sit two gaps
				// apart.
				int gap = getContext().getResources().getDimensionPixelOffset(R.dimen.gap_small);
				outRect.set(gap, gap, gap, gap);
			}
		});

		this.pageAdapter = new PartAdapter(listView);
		this.listView.setAdapter(pageAdapter);
		this.listView.setHasFixedSize(true);
		this.listView.setOnPageChangeListener(new PageRecyclerView.OnPageChangeListener() {
			@Override
			public void onPageChanged(int last, int now) {
				updatePageIndicator(now);
				// Only forward moves and same-page updates search for focus; a backward move keeps
				// the earlier focusIndex.
				if (now >= last) {
					int index = 0;
					while (index < listView.getChildCount()) {
						if (listView.getChildAt(index).hasFocus()) {
							focusIndex = index;
							break;
						}
						++index;
					}
				}
			}
		});
		this.listView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// Focus is moved 300 ms after the list gains it, not at once.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							focusCurrentPartDelayed();
						}
					}, 300);
				}
			}
		});
		refreshPageInfo();
	}

	/**
	 * getChildAt returns null for an index out of range, so a focusIndex of -1 (index -7) moves
	 * nothing; a focusIndex of 8 focuses child 2.
	 */
	private void focusCurrentPartDelayed() {
		if (listView.getAdapter() != null) {
			View focusView = listView.getChildAt(focusIndex - 6);
			if (focusView != null) {
				focusView.requestFocus();
			}
		}
	}

	public class PartViewHolder extends PageRecyclerView.PageViewHolder implements View.OnClickListener {
		public TextView titleView;
		public TextView durationView;
		public ImageView promotionView;

		public PartViewHolder(PageRecyclerView parent, View itemView, int viewType) {
			super(parent, itemView);
			this.titleView = (TextView) itemView.findViewById(R.id.title);
			this.durationView = (TextView) itemView.findViewById(R.id.duration);
			TextView watchersView = (TextView) itemView.findViewById(R.id.watchers);
			promotionView = (ImageView) itemView.findViewById(R.id.promotion);
			View coverView = itemView.findViewById(R.id.hide);
			// Only normal items get a click listener, so "updating" and filler items cannot select
			// anything.
			if (viewType != 1 && viewType != -1) {
				itemView.setOnClickListener(this);
			}
		}

		@Override
		public void onClick(View v) {
			// Recorded before dismiss, so the value is already set when the dialog closes.
			selectedIndex = getLayoutPosition();
			dismiss();
		}
	}

	public class PartAdapter extends PageRecyclerView.PageAdapter {
		public PartAdapter(PageRecyclerView parent) {
			super(parent);
		}

		@Override
		public int getItemViewType(int position) {
			// type 1: "updating" item shown after the last released episode
			if (hasUpdatePlaceholder()
					&& position == getEpisodeCount()) {
				return 1;
			}
			return super.getItemViewType(position);
		}

		@Override
		public void onBindViewHolder(PageRecyclerView.PageViewHolder vh, int position) {
			int viewType = getItemViewType(position);
			// type -1 is an empty filler item
			if (viewType == -1
					|| viewType == 1) {
				return;
			}

			final StructCourse.StructBean.DataBean.VideoBean info = course.mBean.data.video_list.get(position);
			final PartViewHolder holder = (PartViewHolder) vh;
			// Numbers start at 1, so position 0 with name "Intro" shows "1.Intro".
			holder.titleView.setText(String.valueOf(position + 1) + "." + info.name);
			holder.durationView.setText(getContext().getString(R.string.course_part_duration, info.duration));
			// The badge is visible if the episode is free on an unpaid course, is new, or the
			// course is a test; otherwise it is hidden but keeps its space.
			holder.promotionView.setVisibility(((course.mBean.data.info.has_pay != 0 || info.if_free != 1)
					&& !info.is_new && !course.mBean.data.info.is_test) ? View.INVISIBLE : View.VISIBLE);
			// When several apply, the icon order is free, then update, then limited.
			if (course.mBean.data.info.has_pay == 0 && info.if_free == 1) {
				holder.promotionView.setImageResource(R.drawable.ic_promotion_free);
			} else if (info.is_new) {
				holder.promotionView.setImageResource(R.drawable.ic_promotion_update);
			} else if (course.mBean.data.info.is_test) {
				holder.promotionView.setImageResource(R.drawable.ic_promotion_limited);
			}

			final View itemView = holder.itemView;
			// Only the first item asks for focus on binding; every other bound item clears it.
			if (position == 0) {
				itemView.requestFocus();
			} else {
				itemView.clearFocus();
			}
		}

		@Override
		public int getDataCount() {
			// For example, 12 released videos with total "20" and update_episode 12 give 13 items,
			// the last being the "updating" item.
			return getEpisodeCount() + (hasUpdatePlaceholder() ? 1 : 0);
		}

		public boolean hasUpdatePlaceholder() {
			// total_episode is a string and is parsed as an int before the compare.
			return course.isNew() && Integer.parseInt(course.mBean.data.info.total_episode) > course.mBean.data.info.update_episode;
		}

		@Override
		public PageRecyclerView.PageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(getContext());

			View itemView;
			if (viewType == -1) {
				itemView = new View(getContext());
			} else {
				int layout = viewType == 1 ? R.layout.item_updating : R.layout.item_part;
				itemView = inflater.inflate(layout, parent, false);
			}
			int width = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay().getWidth();
			int pagerlistDistance = getContext().getResources().getDimensionPixelSize(R.dimen.dialog_xuanji_pagerlist_distance);
			// Two items fit across: a 1920 px screen with a distance of 60 px gives items 900 px
			// wide.
			itemView.setLayoutParams(new ViewGroup.LayoutParams((width - 2*pagerlistDistance) / 2, ViewGroup.LayoutParams.WRAP_CONTENT));

			return new PartViewHolder(listView, itemView, viewType);
		}
	}

	/**
	 * Field initialisers run at construction, so this exists before onCreate attaches the focus
	 * listener that posts to it.
	 */
	private Handler handler = new Handler();

}
