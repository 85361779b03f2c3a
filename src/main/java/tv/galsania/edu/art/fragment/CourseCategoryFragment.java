/*
 * Shows the course categories as a vertical list of checkable labels and broadcasts the selected
 * one over EventBus. The StructCategory request starts from onViewCreated while it is still lazy.
 * Its result listener calls populateList, which hands the loaded data to the adapter, focuses the
 * first row and posts a CategorySelectedEvent for the row at selectedPosition. Clicking a row
 * moves selectedPosition, rebinds every row so only that label is checked, and posts the event
 * again. CourseListFragment receives these events to switch its course list.
 */
package tv.galsania.edu.art.fragment;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import app.list.RequestStruct;

import de.greenrobot.event.EventBus;

import java.util.List;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.struct.impl.StructCategory;

public class CourseCategoryFragment extends Fragment {
    /**
     * A single request shared by the view, the adapter and the listener; it is a fragment field,
     * so it lives as long as the fragment rather than the view.
     */
    public StructCategory category = new StructCategory();
    public RecyclerView categoryList;

    /**
     * Index into category.mBean.datas of the checked row; it starts at 0, so the first category is
     * selected after the first load.
     */
    public int selectedPosition = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_course_category, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detached here so a result arriving after the view is gone does not reach populateList,
        // which uses categoryList.
        category.removeOnResultListener(resultListener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Registered before the request below, so the result of that request is not missed.
        category.addOnResultListener(resultListener);

        categoryList = (RecyclerView) view.findViewById(R.id.category_list);
        categoryList.setAdapter(new CategoryAdapter());
        categoryList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Every row, the first one included, gets gap_normal of space above it.
                int gap = getResources().getDimensionPixelSize(R.dimen.gap_normal);
                outRect.set(0, gap, 0, 0);
            }
        });
        if (category.isLazy()) {
            category.request();
        }
    }

    public final void populateList() {
        // Does nothing unless category.isNew() holds; in any other state the list is left as it
        // is.
        if (!category.isNew()) {
            return;
        }
        CategoryAdapter adapter = (CategoryAdapter) categoryList.getAdapter();
        adapter.submitList(category.mBean.datas);
        // Posted so it runs after the rebind has laid out the rows; the first row takes focus only
        // when nothing in the list already has it, so existing focus is kept.
        categoryList.post(new Runnable() {
            @Override
            public void run() {
                if (categoryList.getChildCount() > 0 && categoryList.findFocus() == null) {
                    categoryList.getChildAt(0).requestFocus();
                }
            }
        });
        // 切换了列表，通知其它关联的控件刷新列表
        EventBus.getDefault().post(new CategorySelectedEvent(category.mBean.datas.get(selectedPosition)));
    }

    public RequestStruct.OnResultListener resultListener = new RequestStruct.OnResultListener() {
        @Override
        public void onResult(RequestStruct request, RequestStruct.ResultCode code, String message) {
            // Only successful results of this fragment's own request are handled. Any exception
            // from populateList, such as get(selectedPosition) on an empty or shorter list, is
            // caught and printed.
            if (code == RequestStruct.ResultCode.Success && request == category) {
                try {
                    populateList();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {
        public List<StructCategory.StructBean.DataBean> categories;

        public CategoryAdapter() {
            // Ids come from type_id, so each category needs a distinct type_id for stable ids to
            // hold.
            setHasStableIds(true);
        }

        public void submitList(List<StructCategory.StructBean.DataBean> categories) {
            this.categories = categories;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // There are zero rows until submitList has been called.
            return categories == null ? 0 : categories.size();
        }

        @Override
        public long getItemId(int position) {
            return categories.get(position).type_id;
        }

        @Override
        public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(requireActivity()).inflate(R.layout.item_category, parent, false);
            return new CategoryViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(CategoryViewHolder holder, int position) {
            holder.label.setText(categories.get(position).type_name);
            // Reads the fragment's selectedPosition, so only the selected row shows as checked.
            holder.label.setChecked(selectedPosition == position);
        }

        public class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public CheckedTextView label;

            public CategoryViewHolder(View v) {
                super(v);
                label = (CheckedTextView) v.findViewById(R.id.name);
                label.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // getAdapterPosition is NO_POSITION while the row is being removed or a data
                // change is waiting for layout; such clicks are ignored.
                if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                    selectedPosition = getAdapterPosition();
                    // Every row is rebound so the previously checked label is cleared.
                    categoryList.getAdapter().notifyDataSetChanged();
                    EventBus.getDefault().post(new CategorySelectedEvent(categories.get(selectedPosition)));
                }
            }
        }
    }

    public static class CategorySelectedEvent {
        /**
         * The chosen DataBean; CourseListFragment reads its type_id.
         */
        public StructCategory.StructBean.DataBean category;

        public CategorySelectedEvent(StructCategory.StructBean.DataBean category) {
            this.category = category;
        }
    }
}
