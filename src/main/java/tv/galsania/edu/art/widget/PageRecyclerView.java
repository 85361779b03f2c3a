/*
 * Builds a paged grid on RecyclerView. PageGridLayoutManager keeps the rows and columns of one
 * page, and PageAdapter and PageViewHolder read them when they are constructed, so the manager
 * must be set before either is created. PageAdapter pads its count up to whole pages and gives the
 * padding positions their own view type. When focus enters a tile on another page, its
 * PageViewHolder smooth-scrolls the list to show that page and tells the view's
 * OnPageChangeListener; getCurrentPage and getPageCount work out pages from the first visible
 * position and the padded count. Focus searches are refused while a scroll runs, and the layout
 * manager's fallback search keeps focus in the line it came from.
 */
package tv.galsania.edu.art.widget;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import app.support.AppLog;

public class PageRecyclerView extends RecyclerView
{
    /**
     * Called by PageViewHolder right after it starts a scroll to another page, with page numbers
     * computed before that scroll.
     */
    public interface OnPageChangeListener
    {
        void onPageChanged(int oldPage, int newPage);
    }

    public OnPageChangeListener pageChangeListener;

    public PageRecyclerView(Context context)
    {
        this(context, null);
    }

    public PageRecyclerView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public PageRecyclerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * Reporting the request as handled without calling super stops RecyclerView from scrolling a
     * newly focused child into view by itself; page scrolling is left to PageViewHolder.
     */
    @Override
    public boolean requestChildRectangleOnScreen(View child, Rect rect, boolean immediate)
    {
        return true;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params)
    {
        super.addView(child, index, params);
    }

    @Override
    public View focusSearch(View focused, int direction)
    {
        // While a scroll runs no target is returned, so a key press moves focus nowhere until the
        // list settles.
        if(getScrollState() != SCROLL_STATE_IDLE)
        {
            return null;
        }
        View view = super.focusSearch(focused, direction);
        // A search that returns the focused view itself is only logged; that view is still
        // returned.
        if(view == focused)
        {
            AppLog.error("PageRecyclerView", "focus searched");
        }
        return view;
    }

    /**
     * 获取当前选中的页
     */
    public int getCurrentPage()
    {
        RecyclerView.LayoutManager manager = getLayoutManager();
        if(manager instanceof LinearLayoutManager)
        {
            int index = -1;
            try
            {
                index = ((LinearLayoutManager) manager).findFirstVisibleItemPosition();
            }
            catch (NullPointerException e)
            {}
            // -1 means no index was obtained, including when the NullPointerException above was
            // swallowed. The result is page 0 if getItemCount() is positive, otherwise -1.
            if(index == -1)
            {
                return getAdapter().getItemCount() > 0 ? 0 : -1;
            }
            int columns = PageGridLayoutManager.getColumnCount((PageGridLayoutManager) getLayoutManager());
            int rows = PageGridLayoutManager.getRowCount((PageGridLayoutManager) getLayoutManager());
            // The first visible position is divided by columns, then by rows: with 4 columns, 2
            // rows and position 9, 9 / 4 = 2 and 2 / 2 = 1, so page 1.
            return (index / columns) / (rows);
        }
        // With no layout manager, or one that is not a LinearLayoutManager, the result is -1.
        return -1;
    }

    /**
     * 根据总的内容所占页数
     */
    public int getPageCount()
    {
        int columns = PageGridLayoutManager.getColumnCount((PageGridLayoutManager) getLayoutManager());
        int rows = PageGridLayoutManager.getRowCount((PageGridLayoutManager) getLayoutManager());
        // Exact only when getItemCount() is a whole number of pages, as PageAdapter pads it. For example, 4 ×
        // 2 with 20 items padded to 24 gives 3 pages.
        return getAdapter().getItemCount() / rows / columns;
    }

    public void setOnPageChangeListener(OnPageChangeListener listener)
    {
        pageChangeListener = listener;
    }

    /**
     * Base adapter for a page grid: subclasses give their real item count through getDataCount and
     * also receive the padded positions beyond it.
     */
    public static abstract class PageAdapter extends RecyclerView.Adapter<PageViewHolder>
    {

        public int pageSize = 0;

        /**
         * Must be constructed after pageView has its PageGridLayoutManager, because pageSize is
         * read from it once here.
         */
        public PageAdapter(PageRecyclerView pageView)
        {
            pageSize = PageGridLayoutManager.getColumnCount((PageGridLayoutManager) pageView.getLayoutManager()) * PageGridLayoutManager.getRowCount((PageGridLayoutManager) pageView.getLayoutManager());
        }

        // Pads the item count up to whole pages
        @Override
        public int getItemCount()
        {
            int dataSize = getDataCount();
            if(dataSize % pageSize == 0)
            {
                return dataSize;
            }
            else
            {
                // For example pageSize 8 and 20 data items: 20 % 8 = 4, so (2 + 1) * 8 = 24; 0
                // data items give 0.
                return (dataSize / pageSize + 1) * pageSize;
            }
        }

        @Override
        public int getItemViewType(int position)
        {
            // Padding positions get type -1, apart from the default type 0 that super gives data
            // positions, so a subclass can create blank fillers for them.
            if(position >= getDataCount())
            {
                return -1;
            }
            else
            {
                return super.getItemViewType(position);
            }
        }

        public abstract int getDataCount();
    }

    public static class PageViewHolder extends RecyclerView.ViewHolder implements View.OnFocusChangeListener
    {
        public PageRecyclerView pageView;
        public int pageSize = 0;

        public PageViewHolder(PageRecyclerView pageView, View itemView)
        {
            super(itemView);
            this.pageView = pageView;
            pageSize = PageGridLayoutManager.getColumnCount((PageGridLayoutManager) this.pageView.getLayoutManager()) * PageGridLayoutManager.getRowCount((PageGridLayoutManager) this.pageView.getLayoutManager());
            // Only a view that is focusable when the holder is built gets the listener; other
            // views never trigger paging.
            if(itemView.isFocusable())
            {
                itemView.setOnFocusChangeListener(this);
            }
        }

        @Override
        public void onFocusChange(View v, final boolean hasFocus)
        {
            if(hasFocus)
            {
                // Page of this holder. With pageSize 8, getLayoutPosition() = 11 gives page 1.
                int targetPage = getLayoutPosition() / pageSize;
                int currentPage = pageView.getCurrentPage();
                // Forward moves scroll to the target page's last position so the whole page comes
                // into view, e.g. pageSize 8 and page 1 scroll to 15; backward moves scroll to its
                // first position, e.g. page 0 scrolls to 0. Focus on the current page does
                // nothing.
                if(targetPage > currentPage)
                {
                    // Any running scroll is stopped first so the new smooth scroll replaces it.
                    pageView.stopScroll();
                    pageView.smoothScrollToPosition((targetPage + 1) * pageSize - 1);
                    if(getOnPageChangeListener(pageView) != null) getOnPageChangeListener(pageView).onPageChanged(currentPage, targetPage);
                }
                else if(targetPage < currentPage)
                {
                    pageView.stopScroll();
                    pageView.smoothScrollToPosition(targetPage * pageSize);
                    if(getOnPageChangeListener(pageView) != null) getOnPageChangeListener(pageView).onPageChanged(currentPage, targetPage);
                }
            }
        }
    }

    public static OnPageChangeListener getOnPageChangeListener(PageRecyclerView view)
    {
        return view.pageChangeListener;
    }

    public static class PageGridLayoutManager extends GridLayoutManager
    {
        public int rowCount;
        public int columnCount;

        public PageGridLayoutManager(Context context, int columns, int rows, int orientation)
        {
            // The span count is the number of lines across the scroll direction: columns when
            // vertical, rows when horizontal, e.g. 4 columns, 2 rows, horizontal gives 2 spans.
            super(context, orientation == VERTICAL ? columns : rows, orientation, false);
            rowCount = rows;
            columnCount = columns;
        }

        public static int getColumnCount(PageGridLayoutManager manager)
        {
            return manager.columnCount;
        }

        public static int getRowCount(PageGridLayoutManager manager)
        {
            return manager.rowCount;
        }

        public void setSearchFailHandle(boolean failHandle)
        {}

        // When the fallback focus lands on the first or last child, move it to the child in the focused item's line instead
        @Override
        public View onFocusSearchFailed(View focused, int direction, RecyclerView.Recycler recycler, RecyclerView.State state)
        {
            View nextFocus = super.onFocusSearchFailed(focused, direction, recycler, state);
            if(nextFocus == null)
            {
                return null;
            }
            if(nextFocus == getChildAt(getChildCount() - 1))
            {
                // With 4 columns, 2 rows, vertical and getPosition(focused) = 13: 13 % 8 = 5 and 5 % 4 = 1,
                // so index = getChildCount() - 4 + 1.
                int index = getChildCount() - (getOrientation() == VERTICAL ? columnCount : rowCount) + getPosition(focused) % (columnCount * rowCount) % (getOrientation() == VERTICAL ? columnCount : rowCount);
                // Guards indexes outside the children, e.g. 3 children, 4 columns and a remainder
                // of 0 give -1; then, or when the child is not focusable, super's choice stands.
                if(index >= 0 && index < getChildCount())
                {
                    View view = getChildAt(index);
                    if(view.isFocusable())
                    {
                        nextFocus = view;
                    }
                }
            }
            else if(nextFocus == getChildAt(0))
            {
                // With 4 columns, 2 rows, vertical and getPosition(focused) = 13, index is 1.
                int index = getPosition(focused) % (columnCount * rowCount) % (getOrientation() == VERTICAL ? columnCount : rowCount);
                if(index >= 0 && index < getChildCount())
                {
                    View view = getChildAt(index);
                    if(view.isFocusable())
                    {
                        nextFocus = view;
                    }
                }
            }
            return nextFocus;
        }
    }
}
