/*
 * Counts items removed from the loaded list so that getTotalCount subtracts them from the base
 * total, and clear resets that count to zero.
 */
package app.list;

/**
 * 可删除的列表
 *
 */
public abstract class DeletableList extends BaseList {

    /**
     * 删除数量
     */
    public int mDelCount;

    @Override
    public void clear() {

        super.clear();

        mDelCount = 0;
    }

    /**
     * 获取删除数量
     *
     * @return 删除数量
     */
    public int getDeletedCount() {

        return mDelCount;
    }

    @Override
    public int getTotalCount() {

        int totalCount = super.getTotalCount();

        // For example, a base total of 20 after 3 removals reports 17.
        return totalCount - mDelCount;
    }

    /**
     * 移除指定位置的数据
     *
     * @param position 位置索引
     */
    public void remove(int position) {

        // An out-of-range position is ignored and does not change the count.
        if (position >= 0 && position < mList.size()) {

            mDelCount++;

            mList.remove(position);
        }
    }

    @Override
    public void request() {

        super.request();
    }
}
