/*
 * Home item view that uses the relative-item layout and loads its image at the relative item width
 * and height.
 */
package app.home.widget;

import android.content.Context;
import android.util.AttributeSet;

import app.support.ImageLoader;
import tv.galsania.edu.art.R;

public class RelativeItemView extends HomeItemView {
	public RelativeItemView(Context context){
		this(context, null);
	}
	public RelativeItemView(Context context, AttributeSet attrs){
		this(context, attrs, 0);
	}
	public RelativeItemView(Context context, AttributeSet attrs, int defStyleAttr){
		super(context, attrs, defStyleAttr);
	}

	@Override public int getLayoutId(){
		return R.layout.item_relative;
	}

	@Override public void setImage(String image){
		// The base setImage runs first, and then the image is requested again with explicit width
		// and height resources; this is skipped when imageView is null.
		super.setImage(image);
		if(imageView != null){
			ImageLoader.displayUrlSized(getContext(), imageView, image,
					R.dimen.course_relative_item_width, R.dimen.course_relative_item_height);
		}
	}
}
