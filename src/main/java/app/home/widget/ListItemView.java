/*
 * Gives the home tile the list layout and makes setImage(String) actually load the URL into the
 * image view, sized by the list item dimensions.
 */
package app.home.widget;

import android.content.Context;
import android.util.AttributeSet;

import app.support.ImageLoader;
import tv.galsania.edu.art.R;

public class ListItemView extends HomeItemView {

    public ListItemView(Context context) {
        this(context, null);
    }

    public ListItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_list;
    }

    @Override
    public void setImage(String url) {
        // The parent call stores the URL and shows the bar; the load below happens only when the
        // list layout has an image view.
        super.setImage(url);
        if (imageView != null) {
            ImageLoader.displayUrlSized(getContext(), imageView, url, R.dimen.list_item_width, R.dimen.list_item_height);
        }
    }
}
