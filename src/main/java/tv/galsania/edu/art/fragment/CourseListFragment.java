/*
 * Shows the courses of the selected category in a grid and loads further pages on scroll. Each
 * category type id gets one StructCourseList, which is created on its first CategorySelectedEvent,
 * given resultListener and kept in listsByType, so switching back to a category reuses its loaded
 * pages. currentType names the category on screen. resultListener passes only that category's
 * results to handleResult, which drives the LoadingView and hands the list's items to the adapter.
 * The EventBus registration and the per-list listeners are tied to the view and undone in
 * onDestroyView.
 */
package tv.galsania.edu.art.fragment;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.list.RequestStruct;

import de.greenrobot.event.EventBus;

import java.util.List;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.struct.impl.StructCourseList;
import tv.galsania.edu.art.widget.CourseListItem;
import tv.galsania.edu.art.widget.LoadingView;

public class CourseListFragment extends Fragment {
    public LoadingView loadingView;
    public RecyclerView listView;

    /**
     * Keyed by category type_id; each value keeps its pages across category switches until the
     * view is destroyed.
     */
    public SparseArray<StructCourseList> listsByType = new SparseArray<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_course_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Paired with unregister in onDestroyView; while registered, onEventMainThread receives
        // the category fragment's selections.
        EventBus.getDefault().register(this);
        loadingView = (LoadingView) view.findViewById(R.id.loading);
        listView = (RecyclerView) view.findViewById(R.id.list);
        listView.setAdapter(new CourseListAdapter());
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // 最后可视的ITEM位置
                GridLayoutManager layoutManager = (GridLayoutManager) listView.getLayoutManager();
                // The cast assumes a GridLayoutManager. The +1 turns a position into a count: with
                // 20 items and row 19 last visible, 20 >= 20 asks for the next page. With no
                // items, findLastVisibleItemPosition gives NO_POSITION (-1), so 0 >= 0 also
                // passes.
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition() + 1;
                // 总ITEM个数
                int totalItemCount = listView.getAdapter().getItemCount();
                if (lastVisibleItem >= totalItemCount) {
                    StructCourseList currentList = listsByType.get(currentType);
                    // A page is requested only for the current category, and only when its list
                    // reports both isNew and hasNextPage.
                    if (currentList != null && currentList.isNew() && currentList.hasNextPage()) {
                        currentList.request();
                    }
                }
            }
        });
        listView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // The negative side offsets widen each item by gap_small past both edges of its
                // slot.
                int sideGap = -getResources().getDimensionPixelSize(R.dimen.gap_small);
                outRect.set(sideGap, 0, sideGap, 0);
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
        // Every cached list drops the listener and the cache is emptied, so a new view starts with
        // fresh lists and no callbacks reach the old views.
        for (int i = 0; i < listsByType.size(); i++) {
            listsByType.valueAt(i).removeOnResultListener(resultListener);
        }
        listsByType.clear();
    }

    /**
     * Results for a category that is not current are dropped here. Their data stays in the cached
     * list and is shown when that category is selected again. Failures go to handleResult too, so
     * their message is shown.
     */
    public RequestStruct.OnResultListener resultListener = new RequestStruct.OnResultListener() {
        @Override
        public void onResult(RequestStruct request, RequestStruct.ResultCode code, String message) {
            try {
                // The cast assumes only StructCourseList requests use this listener; a
                // ClassCastException is caught and printed below.
                StructCourseList list = (StructCourseList) request;
                if (list.type == currentType) {
                    handleResult(list, message);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Type id of the category being shown; it is 0 until the first CategorySelectedEvent arrives.
     */
    public int currentType;

    public void handleResult(StructCourseList list, String message){
        if (list == null) {
            return;
        }
        // States are checked in the order lazy, error, new. A lazy list shows the loading state
        // and starts its request.
        if (list.isLazy()) {
            loadingView.showLoadingState();
            list.request();
        } else if (list.isError()) {
            // An error replaces the view only when there is nothing to show, so a failed later
            // page leaves the loaded items in place.
            if (list.isEmpty()) {
                loadingView.setError(message);
            }
        } else if (list.isNew()) {
            // An empty new list keeps whatever status the LoadingView already shows.
            if (!list.isEmpty()) {
                loadingView.hideStatus();
            }
            CourseListAdapter adapter = (CourseListAdapter) listView.getAdapter();
            // The adapter stores the list's own mList reference and does not copy it.
            adapter.submitList(list.mList);
        } else if (list.isEmpty()) {
        }
    }

    // 切换列表的时候
    public void onEventMainThread(CourseCategoryFragment.CategorySelectedEvent event) {
        // The first selection of a type creates its list and registers resultListener before any
        // request, so no result is missed.
        StructCourseList list = listsByType.get(event.category.type_id);
        if (list == null) {
            list = new StructCourseList(event.category.type_id);
            list.addOnResultListener(resultListener);
            listsByType.put(event.category.type_id, list);
        }
        // Set before the request so that its result passes the currentType check in
        // resultListener.
        currentType = event.category.type_id;
        if (list.isLazy()) {
            list.request();   // request the data
        }
        // A list that already holds data is shown at once and scrolled to the top; otherwise the
        // result listener shows it when it arrives.
        if (list.isNew()) {
            handleResult(list, null);
            listView.getLayoutManager().scrollToPosition(0);
        }
    }

    public class CourseListAdapter extends RecyclerView.Adapter<CourseListAdapter.CourseViewHolder> {
        public List<StructCourseList.StructBean.ItemBean> items;

        public CourseListAdapter() {
            // Ids come from item.id, so each course in a list needs a distinct id.
            setHasStableIds(true);
        }

        public void submitList(List<StructCourseList.StructBean.ItemBean> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public long getItemId(int position) {
            return items.get(position).id;
        }

        @Override
        public CourseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(requireActivity()).inflate(R.layout.item_course_list, parent, false);
            return new CourseViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(CourseViewHolder holder, int position) {
            StructCourseList.StructBean.ItemBean item = items.get(position);
            holder.courseItem.setImage(item.pic);
            holder.courseItem.setMidText(item.name);
            holder.courseItem.setTarget(String.valueOf(item.id), item.name);
        }

        public class CourseViewHolder extends RecyclerView.ViewHolder {
            public CourseListItem courseItem;

            public CourseViewHolder(View v) {
                super(v);
                courseItem = (CourseListItem) v.findViewById(R.id.item);
                courseItem.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        ViewPropertyAnimatorCompat animator = ViewCompat.animate(v);
                        // A focused item animates up to 105% and back to 100% when it loses focus.
                        float scale = hasFocus ? 1.05f : 1;
                        animator.scaleX(scale);
                        animator.scaleY(scale);
                        animator.start();
                    }
                });
            }
        }
    }

}
