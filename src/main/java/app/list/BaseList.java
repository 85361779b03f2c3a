/*
 * Keeps a list that grows across paged responses. Each successful response appends its items,
 * refreshes the totals and advances the page count, so the next request fetches the following
 * page. clear and reset empty it back to page zero, and request clears first when the session has
 * changed since the last fetch.
 */
package app.list;

import java.util.ArrayList;
import java.util.List;

import tv.galsania.edu.art.struct.base.StructBase;

/**
 * 分页列表: pages of 20 are requested 1-based and appended to mList.
 */
public abstract class BaseList extends StructBase {

    /**
     * Raw and open to subclasses; items from every page stay here in arrival order, and getItem
     * indexes straight into it.
     */
    public List mList = new ArrayList();
    /**
     * Pages loaded so far; the next request asks for currentPage() + 1.
     */
    public int mPage;
    public int mTotalCount;
    public int mTotalPage;

    public abstract List<?> getList(StructBase.ResponseBean bean);

    public abstract int getTotalCount(StructBase.ResponseBean bean);

    public abstract int getTotalPage(StructBase.ResponseBean bean);

    public int currentPage() {
        return mPage;
    }

    public int getTotalCount() {
        return mTotalCount;
    }

    public int getCurrentTotalCount() {
        return mList.size();
    }

    public Object getItem(int position) {
        return mList.get(position);
    }

    public boolean hasNextPage() {
        // False until the first response sets mTotalPage; with 3 pages in total it is true after
        // pages 1 and 2 and false after page 3.
        return mPage < mTotalPage;
    }

    @Override
    public boolean isEmpty() {
        return mList.isEmpty();
    }

    /**
     * Items already held stay new while a further page is fetched, so the screens keep them.
     */
    @Override
    public boolean isNew() {
        return super.isNew() || (isFetching() && !mList.isEmpty());
    }

    @Override
    public void onResponseSuccess(StructBase.ResponseBean bean) {
        List<?> list = getList(bean);
        // A response without a list still counts as a page: the totals update and mPage advances.
        if (list != null) {
            mList.addAll(list);
        }
        mTotalCount = getTotalCount(bean);
        mTotalPage = getTotalPage(bean);
        mPage++;
    }

    /**
     * A changed session (login or logout) starts again from the first page.
     */
    @Override
    public void request() {
        if (!isFetching() && mLastSession != null && !mLastSession.equals(getSessionId())) {
            clear();
        }
        super.request();
    }

    public void requestFirst() {
        // reset also clears, so the request starts again from page 1 with an empty list.
        reset();
        request();
    }

    public void clear() {
        mList.clear();
        mPage = 0;
        mTotalCount = 0;
        mTotalPage = 0;
    }

    @Override
    public void reset() {
        super.reset();
        clear();
    }
}
