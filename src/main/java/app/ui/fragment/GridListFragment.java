/*
 * Drives a paged grid that fills itself from a request-backed data object chosen by a subclass.
 * After the view is created, initList installs the adapter, resultListener is registered on the
 * data and onResultUpdate runs once. Every later result passes through onResultUpdate again, which
 * switches between loading, error, empty and content states, refreshes count and page arrows, and
 * asks for the next page while one remains. The adapter takes its size from getTotalCount and lets
 * the subclass's bindItem fill each cell; the listener is removed in onDestroyView.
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
import android.widget.BaseAdapter;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;

import roboguice.inject.InjectView;

import app.home.widget.ListItemView;
import app.list.BaseList;
import app.list.RequestStruct;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.struct.base.StructBase;
import tv.galsania.edu.art.widget.LoadingView;
import tv.galsania.edu.art.widget.TvGridView;

public abstract class GridListFragment extends TrackedFragment {
    @InjectView(R.id.page)
    public TextView pageLabel;
    @InjectView(R.id.count)
    public TextView countText;
    @InjectView(R.id.list)
    public TvGridView gridView;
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
    public GridAdapter adapter;

    public GridListFragment() {
        // item decoration is built here but never attached
        new RecyclerView.ItemDecoration() {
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

    /**
     * Non-zero only for a BaseList whose data reports isNew; any other state or data type gives 0,
     * which leaves the grid empty.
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
     * Pages are zero-based inside but shown one-based, with 0 for an empty grid. With 20 items, 8
     * per page and currentPage 1, the label reads "2", the left arrow shows, and the right arrow
     * shows because 2 × 8 = 16 is below 20; on page 2, 24 is not below 20, so it hides.
     */
    public final void updatePage(int currentPage) {
        if (adapter == null) return;
        int pageNumber = adapter.getCount() == 0 ? 0 : currentPage + 1;
        pageLabel.setText(String.valueOf(pageNumber));
        arrowLeft.setVisibility(currentPage > 0 ? View.VISIBLE : View.INVISIBLE);
        arrowRight.setVisibility((currentPage + 1) * gridView.getPageItemCount()
                < adapter.getCount() ? View.VISIBLE : View.INVISIBLE);
    }

    public void initList() {
        adapter = new GridAdapter();
        gridView.setAdapter(adapter);
    }

    public void onEmpty() {
    }

    /**
     * Count text and arrows both read the count from getTotalCount, so they are correct before the
     * cells are redrawn.
     */
    public void refreshList() {
        if (countText != null)
            countText.setText(getCountText(adapter.getCount()));
        updatePage(gridView.getCurrentPage());
        adapter.notifyDataSetChanged();
    }

    public void refreshPage() {
        updatePage(gridView.getCurrentPage());
    }

    /**
     * Kept in a field so onDestroyView removes the same instance; every result, whatever its code,
     * goes to onResultUpdate with its message as the error text.
     */
    public RequestStruct.OnResultListener resultListener = new RequestStruct.OnResultListener() {
        @Override
        public void onResult(RequestStruct requestStruct, RequestStruct.ResultCode resultCode, String message) {
            onResultUpdate(message);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list2, container, false);
    }

    @Override
    public void onDestroyView() {
        // The listener goes with the view so results arriving later do not touch views that are
        // gone.
        getData().removeOnResultListener(resultListener);
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initList runs before the listener is added and before the first onResultUpdate, because
        // refreshList needs the adapter.
        initList();
        gridView.setHasFixedHeight(true);
        gridView.setOnPageChangeListener(new TvGridView.OnPageChangeListener() {
            @Override
            public void onPageSelected(int oldPage, int currentPage) {
                updatePageIndex(GridListFragment.this, currentPage);
            }

            @Override
            public void onPageScrollStart(int oldPage, int targetPage) {

            }
        });
        // Registering and then calling onResultUpdate(null) renders whatever state the data
        // already has and requests it if it is still lazy.
        getData().addOnResultListener(resultListener);
        onResultUpdate(null);
    }

    /**
     * Content is hidden first and shown again only when data is new and non-empty. Lazy data shows
     * the spinner and is requested; an error replaces the view only when there is nothing to show;
     * empty data calls onEmpty.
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
            // back through resultListener the pages load one after another until none remain.
            if (struct instanceof BaseList && ((BaseList) struct).hasNextPage()) struct.request();
        } else if (struct.isEmpty()) {
            onEmpty();
        }
        refreshPage();
    }

    public static void updatePageIndex(GridListFragment instance, int currentPage) {
        instance.updatePage(currentPage);
    }

    /**
     * Holds no items itself: the count comes from getTotalCount and bindItem draws each position,
     * so ids are just positions.
     */
    public class GridAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return getTotalCount();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // Only new cells are set up; recycled ones keep their margins and focus listener and
            // are only rebound. Horizontal margins of -gap_small make neighbours overlap sideways,
            // with gap_small above and below.
            if (view == null) {
                view = new ListItemView(getActivity());
                int margin = getResources().getDimensionPixelOffset(R.dimen.gap_small);
                ViewGroup.MarginLayoutParams lps = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lps.rightMargin = lps.leftMargin = -margin;
                lps.topMargin = lps.bottomMargin = margin;
                view.setLayoutParams(new GridLayout.LayoutParams(lps));
                view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // Focus grows a cell to 105% and losing focus returns it to 100%, both
                        // animated.
                        ViewPropertyAnimatorCompat animator = ViewCompat.animate(v);
                        float scaleRate = hasFocus ? 1.05f : 1.0f;
                        animator.scaleX(scaleRate);
                        animator.scaleY(scaleRate);
                        animator.start();
                    }
                });
            }
            bindItem((ListItemView) view, position);
            return view;
        }
    }

    public void bindItem(ListItemView view, int position) {
    }
}
