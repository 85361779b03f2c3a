/*
 * Base activity for a TV grid that pages through a request's items, with a status view for
 * loading, empty and error states, a page number and left and right arrows. On create it builds
 * the adapter, listens for page changes, registers resultListener on getRequest(), then calls
 * onRequestResult(null) once to show the current state. Each result updates the status, count and
 * indicator. getRequest and bindItem are hooks whose bodies here return null and do nothing.
 */
package app.activity;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.home.widget.ListItemView;
import app.list.BaseList;
import app.list.RequestStruct;

import roboguice.context.event.OnCreateEvent;
import roboguice.context.event.OnDestroyEvent;
import roboguice.event.Observes;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.app.EduApplication;
import tv.galsania.edu.art.struct.base.StructBase;
import tv.galsania.edu.art.widget.LoadingView;
import tv.galsania.edu.art.widget.TvGridView;

@ContentView(R.layout.activity_list2)
public class PagedGridActivity extends TrackedActivity {

    @InjectView(R.id.bg) public View background;
    @InjectView(R.id.title) public TextView title;
    @InjectView(R.id.page) public TextView page;
    @InjectView(R.id.count) public TextView count;
    @InjectView(R.id.list) public TvGridView gridView;
    @InjectView(R.id.arrow_left) public ImageView arrowLeft;
    @InjectView(R.id.arrow_right) public ImageView arrowRight;
    @InjectView(R.id.loading) public LoadingView loading;

    /**
     * Created by setupAdapter. Until then updatePageIndicator returns early, while refreshCount
     * needs it set.
     */
    public GridAdapter adapter;
    public static void onPageChanged(PagedGridActivity activity, int page) {
        activity.updatePageIndicator(page);
    }

    /**
     * Detaches the listener added in onCreateEvent, so results arriving after destroy no longer
     * reach this activity's views.
     */
    private void onDestroyEvent(@Observes OnDestroyEvent event) {
        getRequest().removeOnResultListener(resultListener);
    }

    /**
     * Passes only the message on; onRequestResult reads the request's state itself, so the result
     * code is unused.
     */
    public RequestStruct.OnResultListener resultListener = new RequestStruct.OnResultListener() {
        @Override
        public void onResult(RequestStruct req, RequestStruct.ResultCode code, String msg) {
            onRequestResult(msg);
        }
    };

    /**
     * The items the BaseList holds, in any state, or zero for any other request.
     */
    public int getTotalCount() {
        RequestStruct req = getRequest();
        if (req != null && (req instanceof BaseList)) {
            return ((BaseList) req).getCurrentTotalCount();
        }
        return 0;
    }

    public String getCountText(int count) {
        return getString(R.string.list_count, count);
    }

    public void bindItem(ListItemView view, int position){}
    /**
     * Picks one branch by the request's state in a fixed order: lazy, error, new, then anything
     * else. The page indicator is refreshed after every branch.
     */
    public void onRequestResult(String msg) {
        StructBase request = getRequest();
        if (request == null) {
            return;
        }
        if (request.isLazy()) {
            loading.showLoadingState();
            request.request();
        } else if (request.isError()) {
            // The error text replaces the grid only when nothing was loaded, so a failed later
            // page leaves loaded items in view.
            if (request.isEmpty()) {
                loading.setError(msg);
            }
        } else if (request.isNew()) {
            if (request.isEmpty()) {
                showEmpty();
            } else {
                loading.hideStatus();
            }
            refreshCount();
            // A new BaseList page with more to come triggers the next request, whose result
            // returns here, so pages are fetched in turn until hasNextPage is false.
            if (request instanceof BaseList && ((BaseList) request).hasNextPage()) request.request();
        } else if (request.isEmpty()) {
            showEmpty();
        }
        refreshPageIndicator();
    }

    /**
     * onRequestResult tolerates null here, but onCreateEvent and onDestroyEvent call methods on
     * the result, so it must be non-null when they run.
     */
    public StructBase getRequest() {
        return null;
    }

    public class GridAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return getTotalCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Layout params and the focus listener are set once on a new view; recycled views are
            // only bound again.
            if (convertView == null) {
                convertView = new ListItemView(PagedGridActivity.this);
                int gap = getResources().getDimensionPixelOffset(R.dimen.gap_small);
                ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(GridLayout.LayoutParams.WRAP_CONTENT, GridLayout.LayoutParams.WRAP_CONTENT);
                // Negative side margins pull neighbours together horizontally while top and bottom
                // keep the gap. With a gap_small of 8px that gives -8 left and right and 8 above
                // and below.
                lp.rightMargin = lp.leftMargin = -gap;
                lp.bottomMargin = lp.topMargin = gap;
                convertView.setLayoutParams(new GridLayout.LayoutParams(lp));
                convertView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // A focused item animates to 105% and returns to 100% when focus leaves.
                        float value = hasFocus ? 1.05F : 1F;
                        ViewPropertyAnimatorCompat animator = ViewCompat.animate(v);
                        animator.scaleX(value);
                        animator.scaleY(value);
                        animator.start();
                    }
                });
            }
            bindItem((ListItemView) convertView, position);
            return convertView;
        }
    }

    /**
     * page is zero-based. With 6 items per page and 14 items, page 1 shows "2", the left arrow is
     * visible, and 12 < 14 keeps the right arrow visible. Page 2 shows "3", and 18 < 14 hides the
     * right arrow. An empty adapter shows 0. INVISIBLE keeps the arrows' layout space.
     */
    public final void updatePageIndicator(int page) {
        if (adapter == null) {
            return;
        }
        this.page.setText(String.valueOf(adapter.getCount() == 0 ? 0 : page + 1));
        arrowLeft.setVisibility(page > 0 ? View.VISIBLE : View.INVISIBLE);
        arrowRight.setVisibility((page + 1) * gridView.getPageItemCount() < adapter.getCount() ? View.VISIBLE : View.INVISIBLE);
    }

    public void setupAdapter() {
        adapter = new GridAdapter();
        gridView.setAdapter(adapter);
    }

    public void setTitleText(int titleRes) {
        if (title != null) {
            title.setText(titleRes);
        }
    }

    public void showEmpty() {
        loading.showEmptyState();
    }

    public void refreshCount() {
        if (count != null) {
            count.setText(getCountText(adapter.getCount()));
        }
        updatePageIndicator(gridView.getCurrentPage());
        // Makes the grid ask getCount again, so a new total shows as more cells.
        adapter.notifyDataSetChanged();
    }

    public void refreshPageIndicator() {
        updatePageIndicator(gridView.getCurrentPage());
    }

    /**
     * The adapter must exist before onRequestResult(null) reaches refreshCount, and the listener
     * is registered before that call so later results arrive here.
     */
    public void onCreateEvent(@Observes OnCreateEvent event) {
        background.setBackgroundDrawable(((EduApplication) getApplicationContext()).getBackground());
        setupAdapter();
        gridView.setHasFixedHeight(true);
        gridView.setOnPageChangeListener(new TvGridView.OnPageChangeListener() {
            @Override
            public void onPageScrollStart(int oldPage, int newPage) {}

            @Override
            public void onPageSelected(int oldPage, int newPage) {
                onPageChanged(PagedGridActivity.this, newPage);
            }
        });
        getRequest().addOnResultListener(resultListener);
        onRequestResult(null);
    }
}
