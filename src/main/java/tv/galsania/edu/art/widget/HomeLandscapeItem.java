/*
 * A wide home tile with the same two display modes as the course-list tile, but with a different
 * layout and image size. After the superclass constructor runs, the constructor fetches the recent
 * and last views, which may be null. The three inherited text setters hide both views. showRecent
 * reverses this: it shows them, writes its string into the last view, and hides the inherited
 * texts and the promotion.
 */
package tv.galsania.edu.art.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import app.home.widget.HomeItemView;
import app.support.ImageLoader;

import tv.galsania.edu.art.R;

public class HomeLandscapeItem extends HomeItemView {
	public TextView recentView;
	public TextView lastView;
	public HomeLandscapeItem(Context context) {
		this(context, null);
	}

	public HomeLandscapeItem(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public HomeLandscapeItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		recentView = (TextView) findViewById(R.id.recent);
		lastView = (TextView) findViewById(R.id.last);
	}

	@Override
	public int getLayoutId() {
		return R.layout.item_home_landscape;
	}
	
	/**
	 * The image is requested again through ImageLoader, sized by home_item_width and
	 * home_item_height, after the superclass has handled the URL.
	 */
	@Override
	public void setImage(String url) {
		super.setImage(url);
		if (imageView != null) {
			ImageLoader.displayUrlSized(getContext(), imageView, url,
					R.dimen.home_item_width,
					R.dimen.home_item_height);
		}
	}
	
	@Override
	public void setLeftText(CharSequence text) {
		super.setLeftText(text);
		if (recentView!=null) {
			recentView.setVisibility(View.INVISIBLE);
		}
		if (lastView!=null) {
			lastView.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void setMidText(CharSequence text) {
		super.setMidText(text);
		if (recentView!=null) {
			recentView.setVisibility(View.INVISIBLE);
		}
		if (lastView!=null) {
			lastView.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void setRightText(CharSequence text) {
		super.setRightText(text);
		if (recentView!=null) {
			recentView.setVisibility(View.INVISIBLE);
		}
		if (lastView!=null) {
			lastView.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * This mode stays until one of the three text setters is called, because only those setters
	 * hide the recent and last views again.
	 */
	public void showRecent(String str) {
		if (recentView!=null) {
			recentView.setVisibility(View.VISIBLE);
		}
		if (lastView!=null) {
			lastView.setVisibility(View.VISIBLE);
			lastView.setText(str);
		}
		if (midText!=null) {
			midText.setVisibility(View.INVISIBLE);
		}
		if (rightText!=null) {
			rightText.setVisibility(View.INVISIBLE);
		}
		if (leftText!=null) {
			leftText.setVisibility(View.INVISIBLE);
		}
		hidePromotion();
	}
}
