/*
 * A status overlay with three states: loading, error and empty. Each state swaps in its own
 * drawable through replaceDrawable, writes a message, sets the action button's visibility and then
 * calls show(). The view starts invisible and stays so until one of these state calls or
 * hideStatus runs. Only the empty state can show the action button, and that button finishes the
 * hosting activity. The getDrawable and setDrawable overrides let the DelayedDrawableView base
 * read and write the image through imageView. showLoadingState, showNetworkError and
 * showEmptyState are shortcuts that use fixed string resources.
 */
package tv.galsania.edu.art.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.home.widget.DelayedDrawableView;

import tv.galsania.edu.art.R;

public class LoadingView extends DelayedDrawableView {
	public ImageView imageView;
	public TextView messageView;
	public TextView actionButton;
	public Drawable loadingDrawable;
	public Drawable errorDrawable;
	public Drawable emptyDrawable;

	public LoadingView(Context context) {
		this(context, null);
	}

	public LoadingView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LoadingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Passing this as the root attaches the inflated children to the view itself, and the
		// lookups below search them.
		View viewLayout = RelativeLayout.inflate(
				context, R.layout.layout_loading, this);

		imageView = (ImageView) viewLayout.findViewById(R.id.image);
		messageView = (TextView) viewLayout.findViewById(R.id.text);
		actionButton = (TextView) viewLayout.findViewById(R.id.button);

		// The three drawables are loaded once here and reused by each state change instead of
		// being fetched again.
		loadingDrawable = getResources().getDrawable(R.drawable.loading_anim);
		errorDrawable = getResources().getDrawable(R.drawable.loading_error);
		emptyDrawable = getResources().getDrawable(R.drawable.loading_empty);
		
		// The click handler casts the context to Activity, so the button can only work when this
		// view was created with an activity context.
		actionButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				((Activity) getContext()).finish();
			}
		});
		
		setVisibility(INVISIBLE);
	}
	
	/**
	 * Returns null when the layout has no image view, so base-class code reading the current
	 * drawable sees null rather than failing.
	 */
	@Override
	public Drawable getDrawable() {
		if (imageView == null) {
			return null;
		} else {
			return imageView.getDrawable();
		}
	}
	
	@Override
	public void setDrawable(Drawable drawable) {
		if (imageView != null) {
			imageView.setImageDrawable(drawable);
		}
	}

	public void setEmpty(boolean showHomeBtn) {
		showEmptyMessage(R.string.error_empty, showHomeBtn);
	}

	public void setError(int resId) {
		setError(getResources().getString(resId));
	}

	public void setError(String str) {
		replaceDrawable(errorDrawable);
		if (messageView != null) {
			messageView.setText(str);
		}
		if (actionButton != null) {
			// The button is set to GONE so that a button left visible by an earlier empty state
			// does not stay on top of a loading or error message.
			actionButton.setVisibility(View.GONE);
		}
		show();
	}
	
	public void setLoading(int resId) {
		setLoading(getResources().getString(resId));
	}
	
	public void setLoading(String str) {
		replaceDrawable(loadingDrawable);
		if (messageView != null) {
			messageView.setText(str);
		}
		if (actionButton != null) {
			actionButton.setVisibility(View.GONE);
		}
		show();
	}

	public void showEmptyMessage(int resId, boolean showLauncher) {
		showEmptyText(getResources().getString(resId), showLauncher);
	}
	
	public void showEmptyText(String message, boolean showLauncher) {
		replaceDrawable(emptyDrawable);
		if (messageView != null) {
			messageView.setText(message);
		}

		if (actionButton != null) {
			// When showLauncher is true the button becomes VISIBLE; when false it becomes GONE and
			// takes no space in the layout. For example, setEmpty(false) hides the button.
			actionButton.setVisibility(showLauncher ? View.VISIBLE : View.GONE);
		}
		show();
	}
	
	public void showEmptyState() {
		setEmpty(false);
	}
	
	public void showLoadingState() {
		setLoading(R.string.error_loading);
	}
	
	public void showNetworkError() {
		setError(R.string.error_network);
	}

	public void hideStatus() {
		hide();
	}
}
