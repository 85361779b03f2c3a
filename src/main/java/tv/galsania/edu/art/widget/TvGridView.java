/*
 * Shows adapter items as pages of a fixed grid that the D-pad moves through, using two GridLayout
 * pages stacked in this frame; page n always lives in child n % 2. bindPage fills one child with
 * the items for a page and reuses its views. Arrow keys move focus inside the visible page. At an
 * edge along the chosen orientation, they slide the other child in over the current one, and the
 * animation listener then commits targetPage to currentPage and hides the old child. The adapter
 * is set once, and later data changes rebind through the observer.
 */
package tv.galsania.edu.art.widget;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridLayout;

public class TvGridView extends FrameLayout {

	/**
	 * Set once by setAdapter. bindPage and the next-slide checks read its count, so it must be set
	 * before they run.
	 */
	public BaseAdapter adapter;
	/**
	 * Items per page are columns times rows: with 4 by 2, page 1 starts at adapter position 8.
	 */
	public int columnCount = 4;
	public int rowCount = 2;
	/**
	 * When true, the pages measure children as a plain GridLayout; when false, each child is sized
	 * to its grid cell.
	 */
	public boolean childSizeFixed = true;
	/**
	 * Only used when child size is not fixed: true takes cell height from the page height, false
	 * takes it from cell width times itemScale.
	 */
	public boolean hasFixedHeight;
	public float itemScale = 1;
	public int orientation = 0; // 0 为横向, 1 为纵向
	/**
	 * currentPage is the page shown and targetPage the one a slide moves to; they differ from the
	 * start of a slide until its animation ends.
	 */
	public int currentPage = 0;
	public int targetPage = 0;
	/**
	 * Set while a slide runs; the key handler swallows arrow keys then, so focus cannot move
	 * mid-slide.
	 */
	public boolean animating = false;

	public OnPageChangeListener pageChangeListener;

	public void setOnPageChangeListener(OnPageChangeListener pageChangeListener) {
		this.pageChangeListener = pageChangeListener;
	}

	public interface OnPageChangeListener {

		void onPageScrollStart(int from, int to);

		void onPageSelected(int from, int to);
	}

	public TvGridView(Context context) {
		this(context, null);
	}

	public TvGridView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TvGridView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initLayouts(context);
	}

	public final void initLayouts(Context context) {
		// With no layout params yet, both pages wrap content and hasFixedHeight is false; any set
		// height other than wrap content becomes match parent and a fixed height.
		ViewGroup.LayoutParams p = getLayoutParams();
		int width = p == null ?
				LayoutParams.WRAP_CONTENT :
				p.width == LayoutParams.WRAP_CONTENT ?
						LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT;
		int height = p == null ?
				LayoutParams.WRAP_CONTENT :
				p.height == LayoutParams.WRAP_CONTENT ?
						LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT;
		setHasFixedHeight(height != LayoutParams.WRAP_CONTENT);
		PageLayout pageLayout = new PageLayout(context);
		addView(pageLayout, new ViewGroup.LayoutParams(width, height));
		// The frame's padding is moved onto each page and the frame's own padding set to zero, so
		// items sit inside the padding while clipping off lets them draw into it.
		pageLayout.setClipToPadding(false);
		pageLayout.setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
		// Only page 0's animator gets the listener; every slide animates both pages, so page 0's
		// start and end mark each slide.
		ViewCompat.animate(pageLayout).setListener(animationListener);
		pageLayout = new PageLayout(context);
		addView(pageLayout, new ViewGroup.LayoutParams(width, height));
		pageLayout.setVisibility(View.INVISIBLE);
		pageLayout.setClipToPadding(false);
		pageLayout.setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
		// Applies the default counts to both pages now that both exist.
		setGridSize(columnCount, rowCount);
		setPadding(0, 0, 0, 0);
	}

	/**
	 * 查找后面一页的内容去获得焦点
	 */
	public final View findRightPageFocus(View current) {
		// Called after a right slide has bound the other child, so that child is the page coming
		// in. It picks the first column of the same row there, moving up a row while that row has
		// no item: with 4 columns and focus at index 7, it tries index 4, then 0.
		if (!(current.getParent() instanceof PageLayout)) {
			return null;
		}
		PageLayout pagePanel = (PageLayout) current.getParent();
		int pageIndex = indexOfChild(pagePanel);
		int selectPosition = pagePanel.indexOfChild(current);
		PageLayout nextPagePanel = (PageLayout) getChildAt((pageIndex + 1) % 2);
		int row = selectPosition / getColumnCount();
		for (int i = row; i >= 0; i--) {
			int c = getColumnCount() * i;
			if (nextPagePanel.getChildCount() <= c) {
				continue;
			}
			View v = nextPagePanel.getChildAt(getColumnCount() * i);
			if (v.isFocusable() && v.getVisibility() == View.VISIBLE) {
				return v;
			}
		}
		return null;
	}

	/**
	 * 查找上面一页的内容去获得焦点
	 */
	public final View findLeftPageFocus(View current) {
		if (!(current.getParent() instanceof PageLayout)) {
			return null;
		}
		PageLayout pagePanel = (PageLayout) current.getParent();
		int pageIndex = indexOfChild(pagePanel);
		int selectPosition = pagePanel.indexOfChild(current);
		PageLayout nextPagePanel = (PageLayout) getChildAt((pageIndex + 1) % 2);
		int row = selectPosition / getColumnCount();
		// Starts at the last column of the same row in the other page, or at its last item if it
		// has fewer, and walks back. With 4 columns, focus at index 5 and 3 items there, it starts
		// at index 2.
		for (int i = Math.min(nextPagePanel.getChildCount(), getColumnCount() * (row + 1)) - 1; i >= 0; i--) {
			View v = nextPagePanel.getChildAt(i);
			if (v.isFocusable() && v.getVisibility() == View.VISIBLE) {
				return v;
			}
		}
		return null;
	}

	/**
	 * 查找下一页的内容去获得焦点
	 */
	public final View findDownPageFocus(View current) {
		if (!(current.getParent() instanceof PageLayout)) {
			return null;
		}
		PageLayout pagePanel = (PageLayout) current.getParent();
		int pageIndex = indexOfChild(pagePanel);
		int selectPosition = pagePanel.indexOfChild(current);
		PageLayout nextPagePanel = (PageLayout) getChildAt((pageIndex + 1) % 2);
		int row = selectPosition / getColumnCount();
		int column = selectPosition % getColumnCount();
		// Entering the next page from the top lands in its first row, same column, clamped to the
		// last item: column 2 with 2 items there starts at index 1.
		column = Math.min(nextPagePanel.getChildCount(), column + 1) - 1;
		for (int i = column; i >= 0; i--) {
			View v = nextPagePanel.getChildAt(i);
			if (v.isFocusable() && v.getVisibility() == View.VISIBLE) {
				return v;
			}
		}
		return null;
	}

	/**
	 * 查找上一页的内容去获得焦点
	 */
	public final View findUpPageFocus(View current) {
		if (!(current.getParent() instanceof PageLayout)) {
			return null;
		}
		PageLayout pagePanel = (PageLayout) current.getParent();
		int pageIndex = indexOfChild(pagePanel);
		int selectPosition = pagePanel.indexOfChild(current);
		PageLayout nextPagePanel = (PageLayout) getChildAt((pageIndex + 1) % 2);
		int row = selectPosition / getColumnCount();
		int column = selectPosition % getColumnCount();
		int nextCount = nextPagePanel.getChildCount();
		int nextRow = nextCount / getColumnCount();
		int maxFocusPosition;
		// Finds the last row of the other page that reaches the same column. With 4 columns and 6
		// items, column 1 lies in the partial row, giving index 5, while column 3 does not, so the
		// full row above gives index 3.
		if (nextCount % getColumnCount() <= column) {
			if (nextRow <= 0) {
				maxFocusPosition = Math.min(column + 1, nextCount);
			} else {
				maxFocusPosition = (nextRow - 1) * getColumnCount() + column + 1;
			}
		} else {
			maxFocusPosition = nextRow * getColumnCount() + column + 1;
		}
		for (int i = maxFocusPosition - 1; i >= 0; i--) {
			View v = nextPagePanel.getChildAt(i);
			if (v.isFocusable() && v.getVisibility() == View.VISIBLE) {
				return v;
			}
		}
		return null;
	}

	public ViewPropertyAnimatorListener animationListener = new ViewPropertyAnimatorListener() {
		@Override
		public void onAnimationCancel(View v) {
			animating = false;
		}

		@Override
		public void onAnimationEnd(View v) {
			// Nothing is committed when no page change is pending.
			if (currentPage == targetPage) {
				return;
			}
			animating = false;
			int fromPage = currentPage;
			// currentPage is moved first so that the child hidden next is the page that slid out.
			currentPage = targetPage;
			getChildAt((currentPage + 1) % 2).setVisibility(View.INVISIBLE);
			if (pageChangeListener != null) {
				pageChangeListener.onPageSelected(fromPage, targetPage);
			}
		}

		@Override
		public void onAnimationStart(View v) {
			// Listeners hear the old and new page before arrow keys start being blocked.
			if (pageChangeListener != null) {
				pageChangeListener.onPageScrollStart(currentPage, targetPage);
			}
			animating = true;
		}
	};

	public DataSetObserver dataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			updatePage();
		}
	};

	public void updatePage() {
		// If the current page still has items after a data change, the grid stays on it. If it has
		// none, the grid returns to page 0.
		boolean bound = bindPage(currentPage);
		if (bound) {
			return;
		}
		targetPage = 0;
		if (targetPage == currentPage) {
			return;
		}
		bindPage(targetPage);
		// Fired before currentPage changes, so from is still the old page.
		if (pageChangeListener != null) {
			pageChangeListener.onPageSelected(currentPage, targetPage);
		}
		// A slide may have left this child offset, so its translation is reset before it is shown
		// in place.
		ViewCompat.setTranslationX(getChildAt(targetPage % 2), 0);
		ViewCompat.setTranslationY(getChildAt(targetPage % 2), 0);
		getChildAt(targetPage % 2).setVisibility(View.VISIBLE);
		getChildAt((targetPage + 1) % 2).setVisibility(View.INVISIBLE);
		currentPage = targetPage;
	}

	/**
	 * 绑定数据到page panel
	 *
	 * @return 绑定成功会返回true
	 */
	public final boolean bindPage(int pageIndex) {
		// Page n maps to child n % 2: with 8 items per page, page 2 uses child 0 and starts at
		// position 16.
		View page = getChildAt(pageIndex % 2);
		int startPosition = pageIndex * getPageItemCount();
		if (!(page instanceof PageLayout)) {
			return false;
		}
		PageLayout pagePanel = (PageLayout) page;
		// Past the end of the data the whole page is hidden, and false tells updatePage to return
		// to page 0.
		if (adapter.getCount() <= startPosition) {
			for (int i = 0; i < pagePanel.getChildCount(); i++) {
				View v = pagePanel.getChildAt(i);
				v.setVisibility(View.INVISIBLE);
			}
			return false;
		}
		int i = 0;
		// Binds at most one page of items, fewer on the last page: with 11 items and 8 per page,
		// page 1 binds positions 8 to 10. Existing children go to getView for reuse; only missing
		// ones are added.
		for (i = 0; i < getPageItemCount() && i < adapter.getCount() - startPosition; i++) {
			View v;
			if (pagePanel.getChildCount() > i) {
				v = adapter.getView(startPosition + i, pagePanel.getChildAt(i), pagePanel);
			} else {
				v = adapter.getView(startPosition + i, null, pagePanel);
				pagePanel.addView(v);
			}
			v.setVisibility(View.VISIBLE);
		}
		// Leftover children are hidden rather than removed, so they keep their indexes for reuse;
		// the focus searches skip them through their visibility check.
		for (; i < getPageItemCount(); i++) {
			if (pagePanel.getChildCount() <= i) {
				continue;
			}
			View v = pagePanel.getChildAt(i);
			v.setVisibility(View.INVISIBLE);
		}
		return true;
	}

	public int getPageItemCount() {
		return columnCount * rowCount;
	}

	/**
	 * 设置网格大小
	 */
	public void setGridSize(int columnCount, int rowCount) {
		this.columnCount = columnCount;
		this.rowCount = rowCount;
		// Both pages are emptied so that bindPage rebuilds their children under the new counts;
		// nothing is rebound here.
		for (int i = 0; i < getChildCount(); i++) {
			View page = getChildAt(i);
			if (!(page instanceof PageLayout)) {
				continue;
			}
			PageLayout pagePanel = (PageLayout) page;
			pagePanel.setColumnCount(this.columnCount);
			pagePanel.setRowCount(this.rowCount);
			pagePanel.removeAllViews();
		}
	}

	public class PageLayout extends GridLayout {

		public PageLayout(Context context) {
			super(context);
		}

		@Override
		public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			if (childSizeFixed) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			int w = MeasureSpec.getSize(widthMeasureSpec);
			int h = MeasureSpec.getSize(heightMeasureSpec);
			// Cell size is the size inside padding divided by the counts, which must be above
			// zero. Width 1000 with 20 px padding each side and 4 columns gives 240, so a child
			// with 10 px side margins gets 220 wide and, when height is not fixed, 220 × itemScale
			// high.
			int itemWidth = (w - getPaddingLeft() - getPaddingRight()) / getColumnCount();
			int itemHeight = (h - getPaddingTop() - getPaddingBottom()) / getRowCount();
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
				int widthSpec = MeasureSpec.makeMeasureSpec(itemWidth - params.leftMargin - params.rightMargin, MeasureSpec.EXACTLY);
				int heightSpec = MeasureSpec.makeMeasureSpec(hasFixedHeight ? itemHeight - params.topMargin - params.bottomMargin :
						(int) ((itemWidth - params.leftMargin - params.rightMargin) * itemScale), MeasureSpec.EXACTLY);
				// The cell size acts as the parent size: a match-parent child gets exactly the
				// cell, wrap content gets at most the cell, and an explicit size wins.
				widthSpec = getChildMeasureSpec(widthSpec, 0, params.width);
				heightSpec = getChildMeasureSpec(heightSpec, 0, params.height);
				child.measure(widthSpec, heightSpec);
			}
			setMeasuredDimension(w, h);
		}
	}

	public void setHasFixedHeight(boolean hasFixedHeight) {
		this.hasFixedHeight = hasFixedHeight;
	}

	/**
	 * 设置比例
	 */
	public void setItemScale(float itemScale) {
		this.itemScale = itemScale;

	}

	/**
	 * 孩子尺寸是否是固定的
	 * 如果为false则子view的尺寸会根据网格的规划决定,那么子view会无视它原来的页面大小
	 * 如果为true则子view的尺寸会按照原来的尽寸大小,网格不会对它进行改变
	 */
	public void setChildSizeFixed(boolean childSizeFixed) {
		this.childSizeFixed = childSizeFixed;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only key-down arrows are handled here; key-up and other keys go straight to the default
		// dispatch.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
				if (animating) {
					return true;
				}
				// The frame's focused child is a page, so the focused item is taken from inside
				// it.
				View currentFocuseView = getFocusedChild();
				if (currentFocuseView instanceof PageLayout) {
					currentFocuseView = ((PageLayout) currentFocuseView).getFocusedChild();
				}
				if (currentFocuseView != null) {
					// Focus moves inside the page first. Only at the edge, and only when the
					// orientation matches this axis, does a slide happen; if none is possible, the
					// event falls through to the default dispatch.
					View nextFocuseView = findRightFocus(currentFocuseView);
					if (nextFocuseView != null) {
						nextFocuseView.requestFocus();
						return true;
					} else {
						if (orientation == 0) {
							if (slideNext()) { //翻页过后查找能够获得焦点的控件,之后再次获得焦点
								// The slide has already bound the incoming page, so focus is
								// looked up there, and the key is consumed even if nothing there
								// can take focus.
								View pageFocused = findRightPageFocus(currentFocuseView);
								if (pageFocused != null) {
									pageFocused.requestFocus();
								}
								return true;
							}
						}
					}
				}
			} else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
				if (animating) {
					return true;
				}
				View currentFocuseView = getFocusedChild();
				if (currentFocuseView instanceof PageLayout) {
					currentFocuseView = ((PageLayout) currentFocuseView).getFocusedChild();
				}
				if (currentFocuseView != null) {
					View nextFocuseView = findLeftFocus(currentFocuseView);
					if (nextFocuseView != null) {
						nextFocuseView.requestFocus();
						return true;
					} else {
						if (orientation == 0) {
							if (slidePrev()) { //翻页过后查找能够获得焦点的控件,之后再次获得焦点
								View pageFocused = findLeftPageFocus(currentFocuseView);
								if (pageFocused != null) {
									pageFocused.requestFocus();
								}
								return true;
							}
						}
					}
				}
			} else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
				if (animating) {
					return true;
				}
				View currentFocuseView = getFocusedChild();
				if (currentFocuseView instanceof PageLayout) {
					currentFocuseView = ((PageLayout) currentFocuseView).getFocusedChild();
				}
				if (currentFocuseView != null) {
					View nextFocuseView = findDownFocus(currentFocuseView);
					if (nextFocuseView != null) {
						nextFocuseView.requestFocus();
						return true;
					} else {
						// Down and up slide pages only in vertical orientation; right and left
						// slide them only in horizontal.
						if (orientation == 1) {
							if (slideNext()) { //翻页过后查找能够获得焦点的控件
								View pageFocused = findDownPageFocus(currentFocuseView);
								if (pageFocused != null) {
									pageFocused.requestFocus();
								}
								return true;
							}
						}
					}
				}
			} else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
				if (animating) {
					return true;
				}
				View currentFocuseView = getFocusedChild();
				if (currentFocuseView instanceof PageLayout) {
					currentFocuseView = ((PageLayout) currentFocuseView).getFocusedChild();
				}
				if (currentFocuseView != null) {
					View nextFocuseView = findUpFocus(currentFocuseView);
					if (nextFocuseView != null) {
						nextFocuseView.requestFocus();
						return true;
					} else {
						if (orientation == 1) {
							if (slidePrev()) { //翻页过后查找能够获得焦点的控件
								View pageFocused = findUpPageFocus(currentFocuseView);
								if (pageFocused != null) {
									pageFocused.requestFocus();
								}
								return true;
							}
						}
					}
				}
			}
		}
		return super.dispatchKeyEvent(event);
	}


	/**
	 * 方向
	 *
	 * @param orientation 0 为横向, 1 为纵向
	 */
	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public final boolean slidePrev() {
		if (orientation == 0) {
			return slidePrevHorizontal();
		} else {
			return slidePrevVertical();
		}
	}

	public final boolean slideNext() {
		if (orientation == 0) {
			return slideNextHorizontal();
		} else {
			return slideNextVertical();
		}
	}

	public final boolean slidePrevVertical() {
		// Page 0 has no previous page. The current child moves down one full height, while the
		// other, bound to targetPage, starts one height above and slides to 0.
		if (currentPage <= 0) {
			return false;
		}
		targetPage = currentPage - 1;
		bindPage(targetPage);
		View v = getChildAt(currentPage % 2);
		ViewCompat.setTranslationY(v, 0);
		ViewPropertyAnimatorCompat animator = ViewCompat.animate(v);
		animator.translationY(getMeasuredHeight());
		animator.start();
		v = getChildAt((currentPage + 1) % 2);
		v.setVisibility(VISIBLE);
		ViewCompat.setTranslationY(v, -getMeasuredHeight());
		animator = ViewCompat.animate(v);
		animator.translationY(0);
		animator.start();
		return true;
	}

	public final boolean slideNextHorizontal() {
		// A next page exists only if its first position does: with 8 per page and 16 items, page 1
		// cannot slide on, since 16 >= 16.
		if ((currentPage + 1) * getPageItemCount() >= adapter.getCount()) {
			return false;
		}
		targetPage = currentPage + 1;
		bindPage(targetPage);
		View v = getChildAt(currentPage % 2);
		ViewCompat.setTranslationX(v, 0);
		ViewPropertyAnimatorCompat animator = ViewCompat.animate(v);
		animator.translationX(-getMeasuredWidth());
		animator.start();
		// The other child, currentPage + 1 modulo 2, is the one bindPage just filled for
		// targetPage, since pages one apart have opposite parity.
		v = getChildAt((currentPage + 1) % 2);
		v.setVisibility(VISIBLE);
		ViewCompat.setTranslationX(v, getMeasuredWidth());
		animator = ViewCompat.animate(v);
		animator.translationX(0);
		animator.start();
		return true;
	}

	public final boolean slidePrevHorizontal() {
		if (currentPage <= 0) {
			return false;
		}
		targetPage = currentPage - 1;
		bindPage(targetPage);
		View v = getChildAt(currentPage % 2);
		ViewCompat.setTranslationX(v, 0);
		ViewPropertyAnimatorCompat animator = ViewCompat.animate(v);
		animator.translationX(getMeasuredWidth());
		animator.start();
		v = getChildAt((currentPage + 1) % 2);
		v.setVisibility(VISIBLE);
		ViewCompat.setTranslationX(v, -getMeasuredWidth());
		animator = ViewCompat.animate(v);
		animator.translationX(0);
		animator.start();
		return true;
	}

	public final boolean slideNextVertical() {
		// Same bound as the horizontal slide, with the pages moving up instead of left.
		if ((currentPage + 1) * getPageItemCount() >= adapter.getCount()) {
			return false;
		}
		targetPage = currentPage + 1;
		bindPage(targetPage);
		View v = getChildAt(currentPage % 2);
		ViewCompat.setTranslationY(v, 0);
		ViewPropertyAnimatorCompat animator = ViewCompat.animate(v);
		animator.translationY(-getMeasuredHeight());
		animator.start();
		v = getChildAt((currentPage + 1) % 2);
		v.setVisibility(VISIBLE);
		ViewCompat.setTranslationY(v, getMeasuredHeight());
		animator = ViewCompat.animate(v);
		animator.translationY(0);
		animator.start();
		return true;
	}

	public final View findUpFocus(View current) {
		if (!(current.getParent() instanceof PageLayout)) {
			return null;
		}
		PageLayout pOwner = (PageLayout) current.getParent();
		int index = pOwner.indexOfChild(current);
		int column = index % getColumnCount();
		int row = index / getColumnCount();
		// The top row has nothing above it on this page; moving up from it is left to a page
		// slide.
		if (row == 0) {
			return null;
		}
		View v = pOwner.getChildAt(index - getColumnCount());
		if (v.isFocusable() && v.getVisibility() == VISIBLE) {
			return v;
		}
		return null;
	}

	public final View findDownFocus(View current) {
		if (!(current.getParent() instanceof PageLayout)) {
			return null;
		}
		PageLayout pOwner = (PageLayout) current.getParent();
		int index = pOwner.indexOfChild(current);
		int column = index % getColumnCount();
		int row = index / getColumnCount();
		// Stops at the last grid row and at the last filled row. With 4 columns and 6 children,
		// index 3 can go down and lands on index 5, clamped from 7. Hidden leftover children count
		// here, and the visibility check then rejects them.
		if (row + 1 >= getRowCount()) {
			return null;
		}
		if ((pOwner.getChildCount() - 1) / getColumnCount() <= row) {
			return null;
		}
		View v = pOwner.getChildAt(Math.min(index + getColumnCount(), pOwner.getChildCount() - 1));
		if (v.isFocusable() && v.getVisibility() == VISIBLE) {
			return v;
		}
		return null;
	}

	public final View findLeftFocus(View current) {
		if (!(current.getParent() instanceof PageLayout)) {
			return null;
		}
		PageLayout pOwner = (PageLayout) current.getParent();
		int index = pOwner.indexOfChild(current);
		if (index % getColumnCount() == 0) {
			return null;
		}
		View v = pOwner.getChildAt(index - 1);
		if (v.isFocusable() && v.getVisibility() == VISIBLE) {
			return v;
		}
		return null;
	}

	public final View findRightFocus(View current) {
		if (!(current.getParent() instanceof PageLayout)) {
			return null;
		}
		PageLayout pOwner = (PageLayout) current.getParent();
		int index = pOwner.indexOfChild(current);
		int column = index % getColumnCount();
		// The last column and the last child have no right neighbour.
		if (column + 1 >= getColumnCount()) {
			return null;
		}
		if (index + 1 >= pOwner.getChildCount()) {
			return null;
		}
		View v = pOwner.getChildAt(index + 1);
		if (v.isFocusable() && v.getVisibility() == VISIBLE) {
			return v;
		}
		return null;
	}

	public void setAdapter(BaseAdapter adapter) {
		// Only the first adapter is taken, and later calls leave the grid unchanged. Registering
		// the observer makes every data change rebind through updatePage.
		if (this.adapter != null) {
			return;
		}
		this.adapter = adapter;
		this.adapter.registerDataSetObserver(dataSetObserver);
		updatePage();
	}

	public View getItemView(int index) {
		// Maps a position to its page slot: with 8 per page, position 10 is slot 2 of page 1, in
		// child 1. The view there shows that position only while page 1 is the page bound into
		// that child.
		int page = index / getPageItemCount();
		int indexInPage = index % getPageItemCount();
		if (getChildCount() <= page % 2) {
			return null;
		}
		PageLayout pagePanel = (PageLayout) getChildAt(page % 2);
		if (pagePanel.getChildCount() <= indexInPage) {
			return null;
		}
		return pagePanel.getChildAt(indexInPage);
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public int getColumnCount() {
		return columnCount;
	}

	public int getRowCount() {
		return rowCount;
	}

	/**
	 * Writes currentPage after the parent's state, and the parcel constructor reads it back in the
	 * same order.
	 */
	public static class SavedState extends View.BaseSavedState {
		public int currentPage;

		public SavedState(Parcelable superState) {
			super(superState);
		}

		public SavedState(Parcel in) {
			super(in);
			currentPage = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(currentPage);
		}

		public static final Parcelable.Creator<SavedState> CREATOR =
				new Parcelable.Creator<SavedState>() {
					@Override
					public SavedState createFromParcel(Parcel in) {
						return new SavedState(in);
					}

					@Override
					public SavedState[] newArray(int size) {
						return new SavedState[size];
					}
				};
	}
}
