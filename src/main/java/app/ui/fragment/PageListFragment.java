/*
 * Runs a paged RecyclerView list over request-backed data chosen by a subclass, with page label,
 * count text and arrows. After the view is created, initList installs a grid layout manager,
 * ItemAdapter and the trim decoration; resultListener is then registered and onResultUpdate runs,
 * and runs again on every result, switching between loading, error, empty and content states and
 * requesting more pages while they exist. refreshList keeps in loadedCount how many rows the
 * adapter was told about, so new rows are announced as insertions, and defers through
 * pendingUpdate while the list scrolls.
 */
package app.ui.fragment;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;

import roboguice.inject.InjectView;

import app.home.widget.ListItemView;
import app.home.widget.LoadMoreView;
import app.list.BaseList;
import app.list.RequestStruct;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.struct.base.StructBase;
import tv.galsania.edu.art.widget.LoadingView;
import tv.galsania.edu.art.widget.PageRecyclerView;

public abstract class PageListFragment extends TrackedFragment {
    @InjectView(R.id.page)
    public TextView pageLabel;
    @InjectView(R.id.count)
    public TextView countText;
    @InjectView(R.id.list)
    public PageRecyclerView pageView;
    @InjectView(R.id.arrow_left)
    public ImageView arrowLeft;
    @InjectView(R.id.arrow_right)
    public ImageView arrowRight;
    @InjectView(R.id.loading)
    public LoadingView loadingView;
    @InjectView(R.id.content)
    public View contentView;

    @Inject
    public LayoutInflater inflater;

    /**
     * Set in initList; updatePage returns early while it is null, but refreshList uses it without
     * a check.
     */
    public PageRecyclerView.PageAdapter adapter;
    /**
     * Row count the adapter was last notified of; refreshList compares it with getItemCount to
     * choose between an insertion and a full refresh.
     */
    public int loadedCount;
    /**
     * Set when the count changes mid-scroll; the scroll listener reruns refreshList and
     * refreshPage once the list is idle.
     */
    public boolean pendingUpdate;

    /**
     * Non-zero only for a BaseList whose data reports isNew; ItemAdapter.getDataCount returns
     * this.
     */
    public int getTotalCount() {
        RequestStruct struct = getData();
        if (struct != null && struct.isNew() && struct instanceof BaseList) {
            BaseList list = (BaseList) struct;
            return list.getCurrentTotalCount();
        }
        return 0;
    }

    public abstract StructBase getData();

    public String getCountText(int loaded) {
        return getString(R.string.list_count, loaded);
    }

    /**
     * The label is one-based and 0 with no data; arrows use the list's own page count, so on
     * currentPage 2 of 3 pages the left shows and the right hides because 3 is not below 3.
     */
    public final void updatePage(int currentPage) {
        if (adapter == null) return;
        int pageNumber = adapter.getDataCount() == 0 ? 0 : currentPage + 1;
        pageLabel.setText(String.valueOf(pageNumber));
        arrowLeft.setVisibility(currentPage > 0 ? View.VISIBLE : View.INVISIBLE);
        arrowRight.setVisibility(currentPage + 1 < pageView.getPageCount() ? View.VISIBLE : View.INVISIBLE);
    }

    public void initList() {
        pageView.setLayoutManager(new PageRecyclerView.PageGridLayoutManager(getActivity(), 4, 2, 0));
        adapter = new ItemAdapter(pageView);
        pageView.setAdapter(adapter);
        pageView.addItemDecoration(itemDecoration);
    }

    public void onEmpty() {
    }

    /**
     * With loadedCount 8, getItemCount 16 and an idle list, 8 rows are announced as inserted at
     * position 8, 8 is returned and loadedCount becomes 16. While scrolling nothing is notified,
     * pendingUpdate is set and loadedCount stays 8, so the later rerun does the insert. A shrink
     * falls back to notifyDataSetChanged.
     */
    public int refreshList() {
        if (countText != null)
            countText.setText(getCountText(adapter.getDataCount()));
        updatePage(pageView.getCurrentPage());

        int totalCount = adapter.getItemCount();
        int countOfInserted = 0;
        if (totalCount == loadedCount) {
            adapter.notifyDataSetChanged();
        } else {
            if (pageView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
                pendingUpdate = true;
            } else {
                if (totalCount > loadedCount) {
                    adapter.notifyItemRangeInserted(loadedCount, totalCount - loadedCount);
                    countOfInserted = totalCount - loadedCount;
                } else {
                    adapter.notifyDataSetChanged();
                }
                pendingUpdate = false;
                loadedCount = totalCount;
            }
        }
        return countOfInserted;
    }

    /**
     * Skipped while scrolling; the idle callback calls it after a deferred refresh.
     */
    public void refreshPage() {
        if (pageView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
            updatePage(pageView.getCurrentPage());
        }
    }

    /**
     * Kept in a field so onDestroyView removes the same instance; every result code goes to
     * onResultUpdate with its message.
     */
    public RequestStruct.OnResultListener resultListener = new RequestStruct.OnResultListener() {
        @Override
        public void onResult(RequestStruct requestStruct, RequestStruct.ResultCode resultCode, String message) {
            onResultUpdate(message);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onDestroyView() {
        getData().removeOnResultListener(resultListener);
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initList runs first so the adapter exists before onResultUpdate calls refreshList.
        initList();
        pageView.setHasFixedSize(true);
        pageView.setOnPageChangeListener(new PageRecyclerView.OnPageChangeListener() {
            @Override
            public void onPageChanged(int oldPage, int currentPage) {
                updatePageIndex(PageListFragment.this, currentPage);
            }
        });
        pageView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Only a deferred update is replayed on idle; other scroll stops do nothing here.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && isPendingUpdate(PageListFragment.this)) {
                    refreshList();
                    refreshPage();
                }
            }
        });
        getData().addOnResultListener(resultListener);
        onResultUpdate(null);
    }

    public static boolean isPendingUpdate(PageListFragment fragment) {
        return fragment.pendingUpdate;
    }

    /**
     * Content starts hidden and is shown again only when data is new and non-empty; lazy data
     * shows the spinner and is requested, and an error replaces the view only when nothing is
     * loaded.
     */
    public void onResultUpdate(String error) {
        StructBase struct = getData();
        if (struct == null) return;
        contentView.setVisibility(View.INVISIBLE);
        if (struct.isLazy()) {
            loadingView.showLoadingState();
            struct.request();
        } else if (struct.isError()) {
            if (struct.isEmpty()) {
                loadingView.setError(error);
            }
        } else if (struct.isNew()) {
            if (struct.isEmpty()) {
                onEmpty();
            } else {
                loadingView.hideStatus();
                contentView.setVisibility(View.VISIBLE);
            }
            refreshList();
            // Each new result for a BaseList with hasNextPage requests again, so as results come
            // back through resultListener the pages load one after another.
            if (struct instanceof BaseList && ((BaseList) struct).hasNextPage()) struct.request();
        } else if (struct.isEmpty()) {
            onEmpty();
        }
        refreshPage();
    }

    public static void updatePageIndex(PageListFragment instance, int currentPage) {
        instance.updatePage(currentPage);
    }

    public class ItemAdapter extends PageRecyclerView.PageAdapter {
        public ItemAdapter(PageRecyclerView view) {
            super(view);
        }

        @Override
        public PageRecyclerView.PageViewHolder onCreateViewHolder(ViewGroup viewGroup, int itemType) {
            View view;
            switch (itemType) {
                // -1 is the load-more item type
                case -1:
                    view = new LoadMoreView(getActivity());
                    break;
                default:
                    view = new ListItemView(getActivity());
            }
            int gap = getResources().getDimensionPixelOffset(R.dimen.gap_small);
            ViewGroup.MarginLayoutParams lps = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Negative side margins of gap_small let neighbouring cells overlap sideways, with
            // gap_small above and below.
            lps.rightMargin = lps.leftMargin = -gap;
            lps.topMargin = lps.bottomMargin = gap;
            view.setLayoutParams(lps);
            return new PageItemHolder(pageView, view);
        }

        @Override
        public void onBindViewHolder(PageRecyclerView.PageViewHolder holder, int position) {
            int itemType = getItemViewType(position);
            switch (itemType) {
                case -1:
                    break;
                default:
                    bindItem((ListItemView) holder.itemView, position);
            }
        }

        @Override
        public int getDataCount() {
            return getTotalCount();
        }
    }

    public void bindItem(ListItemView view, int position) {
    }

    public class PageItemHolder extends PageRecyclerView.PageViewHolder {
        public PageItemHolder(PageRecyclerView pageRecyclerView, View itemView) {
            super(pageRecyclerView, itemView);
        }

        /**
         * On focus the cell scales to 105% and bringToFront moves it last in the parent's drawing
         * order so it draws over overlapping neighbours, then the list is marked for layout;
         * losing focus scales it back to 100%.
         */
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            super.onFocusChange(v, hasFocus);
            if (hasFocus) {
                ViewPropertyAnimatorCompat animator = ViewCompat.animate(v);
                animator.scaleX(1.05f);
                animator.scaleY(1.05f);
                animator.start();
                v.bringToFront();
                pageView.forceLayout();
            } else {
                ViewPropertyAnimatorCompat animator = ViewCompat.animate(v);
                animator.scaleX(1.0f);
                animator.scaleY(1.0f);
                animator.start();
            }
        }
    }

    /**
     * trim is half the width left after four item widths. With a 1920-pixel screen and 400-pixel
     * items it is 160: positions whose remainder mod 8 is 0 or 1 get 160 on the left, 6 or 7 get
     * 160 on the right, and the rest get nothing.
     */
    public RecyclerView.ItemDecoration itemDecoration = new RecyclerView.ItemDecoration() {
        @Override
        public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            int screenWidth = wm.getDefaultDisplay().getWidth();
            int itemWidth = getResources().getDimensionPixelOffset(R.dimen.list_item_width) + getResources().getDimensionPixelOffset(R.dimen.gap_normal) * 2 + getResources().getDimensionPixelSize(R.dimen.gap_neg_small) * 2;
            int trim = (screenWidth - itemWidth * 4) / 2;
            switch (itemPosition % 8) {
                case 0:
                case 1:
                    outRect.set(trim, 0, 0, 0);
                    break;
                case 6:
                case 7:
                    outRect.set(0, 0, trim, 0);
                    break;
                default:
                    outRect.set(0, 0, 0, 0);
                    break;
            }
        }
    };
}
