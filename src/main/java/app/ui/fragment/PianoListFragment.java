/*
 * Fills a grid with the piano items of the cached home struct and reports zero items until that
 * struct holds data.
 */
package app.ui.fragment;

import app.home.widget.ListItemView;
import app.support.StructCache;

import tv.galsania.edu.art.struct.base.StructBase;
import tv.galsania.edu.art.struct.impl.StructHome;

public class PianoListFragment extends GridListFragment {
    public StructHome home = StructCache.getInstance().getHome();

    @Override
    public int getTotalCount() {
        return home.isNew() ? home.getPianoList().size() : 0;
    }

    @Override
    public void bindItem(ListItemView view, int position) {
        StructHome.StructBean.TypeBean.ItemBean item = home.getPianoList().get(position);

        if (item.picture_color != null) {
            // picture_color is parsed as hexadecimal, so "ff3366" becomes 0xff3366.
            view.setColor(Integer.valueOf(item.picture_color, 16));
        }
        view.setImage(item.picture);
        // Integer division drops the last digit, so a discount of "85" is shown as 8.
        view.setDiscount(Integer.valueOf(item.discount) / 10);
        view.setMidText(item.name);
        view.setTarget(item.tvid, item.name);
    }

    @Override
    public StructBase getData() {
        return home;
    }
}
