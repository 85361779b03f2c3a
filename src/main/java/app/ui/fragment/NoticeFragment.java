/*
 * Lists notices in a one-column paged list built on PageListFragment, replacing its layout
 * manager, decoration and adapter in initList. Each row shows a notice's title, time and content,
 * and clicking a row opens a MessageDialog with the whole notice. Load-more rows (type -1) are
 * blank views with no click handler. The row count still comes from PageListFragment.getTotalCount
 * through NoticeAdapter.getDataCount.
 */
package app.ui.fragment;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.inject.Inject;

import app.dialog.MessageDialog;
import app.home.widget.DividerDecoration;
import app.home.widget.NoticeItemView;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.struct.base.StructBase;
import tv.galsania.edu.art.struct.impl.StructNotice;
import tv.galsania.edu.art.widget.PageRecyclerView;

public class NoticeFragment extends PageListFragment {
    @Inject
    public WindowManager windowManager;

    public StructNotice notices = new StructNotice();

    @Override
    public String getCountText(int loaded) {
        return getString(R.string.list_message, loaded);
    }

    @Override
    public StructBase getData() {
        return notices;
    }

    @Override
    public void initList() {
        // super.initList is not called, so the base layout manager, ItemAdapter and trim
        // decoration are not installed here.
        pageView.setLayoutManager(new PageRecyclerView.PageGridLayoutManager(getActivity(), 1, 6, 0));
        pageView.addItemDecoration(new DividerDecoration(getResources().getDrawable(R.drawable.line), LinearLayoutManager.VERTICAL) {
            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                super.onDraw(c, parent, state);
            }

            @Override
            public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
                // Divider thickness is the display density cut to whole pixels with a floor of 1:
                // density 1.5 gives 1, 2.0 gives 2, 0.75 gives 1.
                DisplayMetrics dm = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(dm);
                int line = Math.max((int) dm.density, 1);
                // The first item also gets a top line; every other non-load-more item gets only a
                // bottom line, and a load-more item at position 0 still keeps both from this
                // branch.
                if (itemPosition == 0) {
                    outRect.set(0, line, 0, line);
                }
                // -1 is the load-more item type
                if (adapter.getItemViewType(itemPosition) != -1) {
                    outRect.bottom = line;
                }
            }
        });
        // Stored in the inherited adapter field, so refreshList and updatePage work on this
        // adapter.
        adapter = new NoticeAdapter(pageView);
        pageView.setAdapter(adapter);
    }

    @Override
    public void onEmpty() {
        loadingView.showEmptyMessage(R.string.error_no_message, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_message, container, false);
    }

    public class NoticeViewHolder extends PageRecyclerView.PageViewHolder implements View.OnClickListener{
        public TextView titleView;
        public TextView timeView;
        public TextView contentText;

        public NoticeViewHolder(PageRecyclerView pageRecyclerView, View itemView, int type) {
            super(pageRecyclerView, itemView);
            titleView = (TextView) itemView.findViewById(R.id.title);
            timeView = (TextView) itemView.findViewById(R.id.time);
            contentText = (TextView) itemView.findViewById(R.id.content);
            // Load-more rows get no click listener, so onClick runs only for notice rows.
            if(type != -1)
                itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getLayoutPosition maps the clicked row back to its index in notices.
            int position = getLayoutPosition();
            StructNotice.StructBean.NoticeBean item = (StructNotice.StructBean.NoticeBean) notices.getItem(position);
            MessageDialog dialog = new MessageDialog(getActivity(), item.notice_title, item.notice_time, item.notice_content);
            dialog.show();
        }
    }

    public class NoticeAdapter extends PageRecyclerView.PageAdapter {
        public NoticeAdapter(PageRecyclerView view) {
            super(view);
        }

        @Override
        public PageRecyclerView.PageViewHolder onCreateViewHolder(ViewGroup viewGroup, int itemType) {
            View view;
            switch (itemType) {
                // A load-more row is a plain empty View, sized like the notice rows.
                case -1:
                    view = new View(getActivity());
                    break;
                default:
                    view = new NoticeItemView(getActivity());
            }
            // Rows span the screen minus gap_huge on each side: a 1920-pixel screen with a
            // 60-pixel gap gives 1800.
            int screenWidth = windowManager.getDefaultDisplay().getWidth();
            int margin = getResources().getDimensionPixelSize(R.dimen.gap_huge);
            int width = screenWidth - margin * 2;
            view.setLayoutParams(new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new NoticeViewHolder(pageView, view, itemType);
        }

        @Override
        public void onBindViewHolder(PageRecyclerView.PageViewHolder holder, int position) {
            // Type -1 rows carry no data, so only other types read from notices.
            int itemType = getItemViewType(position);
            switch (itemType) {
                case -1:
                    break;
                default:
                    StructNotice.StructBean.NoticeBean item = (StructNotice.StructBean.NoticeBean) notices.getItem(position);
                    NoticeViewHolder itemHolder = (NoticeViewHolder) holder;
                    itemHolder.titleView.setText(item.notice_title);
                    itemHolder.timeView.setText(item.notice_time);
                    itemHolder.contentText.setText(item.notice_content);
            }
        }

        @Override
        public int getDataCount() {
            return getTotalCount();
        }
    };
}
