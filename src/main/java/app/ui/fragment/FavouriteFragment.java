/*
 * Lists the user's favourite courses in the shared paged grid, supplying the favourites data, an
 * empty-state message and how each course fills a grid cell.
 */
package app.ui.fragment;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.struct.base.StructBase;
import tv.galsania.edu.art.struct.impl.StructFavourite;

import app.home.widget.ListItemView;

public class FavouriteFragment extends GridListFragment {
    public StructFavourite favouriteData = new StructFavourite();

    @Override
    public void bindItem(ListItemView view, int position) {
        // The cast expects every entry in mList to be a VideoBean.
        StructFavourite.StructBean.DataBean.VideoBean item = (StructFavourite.StructBean.DataBean.VideoBean) favouriteData.mList.get(position);
        // picture_color is parsed as hexadecimal, so "ff8800" gives 16746496; null or non-hex text
        // makes Integer.valueOf throw NumberFormatException.
        view.setColor(Integer.valueOf(item.picture_color, 16));
        view.setImage(item.picture);
        view.setMidText(item.course_name);
        view.setTarget(item.course_id, item.course_name);
    }

    @Override
    public StructBase getData() {
        return favouriteData;
    }

    @Override
    public void onEmpty() {
        loadingView.showEmptyMessage(R.string.error_no_favourite, true);
    }

    @Override
    public void initList() {
        super.initList();
    }
}
