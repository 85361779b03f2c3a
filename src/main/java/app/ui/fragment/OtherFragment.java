/*
 * Fills the shared paged grid with the "other" items of the cached home data, counting that list
 * directly while the data is new, and logs the data status after every update.
 */
package app.ui.fragment;

import app.home.widget.ListItemView;
import app.support.AppLog;
import app.support.StructCache;

import tv.galsania.edu.art.struct.base.StructBase;
import tv.galsania.edu.art.struct.impl.StructHome;

public class OtherFragment extends GridListFragment {
    public StructHome otherData = StructCache.getInstance().getHome();

    @Override
    public int getTotalCount() {
        if (otherData.isNew())
            return otherData.getOtherList().size();
        return 0;
    }

    @Override
    public void bindItem(ListItemView view, int position) {
        StructHome.StructBean.TypeBean.ItemBean item = otherData.getOtherList().get(position);
        // Colour is applied only when present, so a recycled cell keeps its previous colour when
        // picture_color is null.
        if (item.picture_color != null)
            view.setColor(Integer.valueOf(item.picture_color, 16));
        view.setImage(item.picture);
        // Integer division: a discount of 85 becomes 8.
        view.setDiscount(Integer.valueOf(item.discount).intValue() / 10);
        view.setMidText(item.name);
        view.setTarget(item.tvid, item.name);
    }

    @Override
    public void onResultUpdate(String error) {
        super.onResultUpdate(error);
        AppLog.error("TabOther", "resetData " + otherData.getStatus().toString());
    }

    @Override
    public StructBase getData() {
        return otherData;
    }

}
