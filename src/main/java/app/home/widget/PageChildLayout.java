/*
 * A focusable FrameLayout that records the screen width once, at construction, and offers default
 * paging hooks: scrolling is allowed both ways, there is no page view, and the scroll width equals
 * that stored width.
 */
package app.home.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import app.support.AppLog;

public class PageChildLayout extends FrameLayout{
	public int pageWidth;

	public PageChildLayout(Context context){
		this(context, null);
	}
	public PageChildLayout(Context context, AttributeSet attrs){
		this(context, attrs, 0);
	}
	public PageChildLayout(Context context, AttributeSet attrs, int defStyleAttr){
		super(context, attrs, defStyleAttr);

		initPage();
	}

	public final void initPage(){
		setFocusable(true);
		setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
		pageWidth = computeScreenWidth();
	}
	/**
	 * This is called from the constructor through initPage, so an override runs before the
	 * subclass's own field initializers.
	 */
	public int computeScreenWidth(){
		WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		return wm.getDefaultDisplay().getWidth();
	}

	public void onPageShown(boolean center){
		AppLog.verbose("ScrollChild", "page shown");
	}

	public boolean canScrollLeft(){
		return true;
	}
	public boolean canScrollRight(){
		return true;
	}
	public View getPageView(){
		return null;
	}
	/**
	 * This delegates to getPageWidth, so overriding that method also changes the scroll width.
	 */
	public int getPageScrollWidth(){
		return getPageWidth();
	}
	public int getPageWidth(){
		return pageWidth;
	}
}
