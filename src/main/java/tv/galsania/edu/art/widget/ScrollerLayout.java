/*
 * Lays out PageChildLayout pages side by side and scrolls between them with a Scroller. Each page
 * added becomes focusable with this layout as its focus listener; when a page itself gains focus,
 * scrollToPage starts a scroll to it and requestFocusIn passes focus to a view inside it.
 * focusSearch keeps left and right moves within the current page unless that page allows scrolling
 * that way, in which case it returns the neighbouring page, which starts the same chain.
 * computeScroll drives the animation and, once it ends, tells the old and new pages through
 * onPageShown and reports the new index to the OnPageSelectedListener. currentPage and targetPage
 * are shared by the two scroll methods and computeScroll.
 */
package tv.galsania.edu.art.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Scroller;

import app.home.widget.PageChildLayout;

import java.util.ArrayList;

public class ScrollerLayout extends LinearLayout implements View.OnFocusChangeListener
{
    public interface OnPageSelectedListener
    {
        void onPageSelected(int pageIndex);
    }

    /**
     * Page shown when the last scroll finished; computeScroll sets it to targetPage at that point.
     * Both start at 0.
     */
    public int currentPage;
    public int targetPage;
    public OnPageSelectedListener pageListener;
    public Scroller scroller;


    public ScrollerLayout(Context context)
    {
        super(context);
        init(context);
    }

    public ScrollerLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public ScrollerLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public final void init(Context context)
    {
        scroller = new Scroller(context);
        setOrientation(HORIZONTAL);
        setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params)
    {
        // Children that are not PageChildLayout are dropped silently, so the page casts elsewhere
        // hold for children added this way.
        if(!(child instanceof PageChildLayout))
        {
            return;
        }
        super.addView(child, index, params);
        // Pages are made focusable with this as listener, so focusSearch can hand focus to a page
        // itself and onFocusChange then scrolls to it.
        params.width = ((PageChildLayout) child).getPageWidth();
        child.setFocusable(true);
        child.setOnFocusChangeListener(this);
    }

    // Returns the page that contains the given view, or null
    public final PageChildLayout findPage(View view)
    {
        if(view == null)
        {
            return null;
        }
        if(!(view instanceof PageChildLayout))
        {
            // Walks up through parents until a PageChildLayout, or a parent that is not a View,
            // which gives null.
            do
            {
                if(view.getParent() instanceof View)
                {
                    view = (View) view.getParent();
                }
                else
                {
                    view = null;
                }
            }
            while(view != null && !(view instanceof PageChildLayout));
            if(view == null)
            {
                return null;
            }
        }
        return (PageChildLayout) view;
    }

    @Override
    public View focusSearch(View focused, int direction)
    {
        View nextFocus = super.focusSearch(focused, direction);
        if(focused == null || !(direction == FOCUS_LEFT || direction == FOCUS_RIGHT))
        {
            // Vertical moves onto a MyRadioButton land on the group's checked button instead, if
            // one is checked.
            if(nextFocus instanceof MyRadioButton && nextFocus.getParent() instanceof MyRadioGroup)
            {
                MyRadioGroup radioGroup = (MyRadioGroup) nextFocus.getParent();
                if(radioGroup.getCheckedRadioButtonId() != -1)
                {
                    nextFocus = radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
                }
            }
            return nextFocus;
        }
        PageChildLayout focusedPage = findPage(focused);
        PageChildLayout nextPage = findPage(nextFocus);
        // Moves inside one page are returned unchanged.
        if(nextPage == focusedPage)
        {
            return nextFocus;
        }
        // The target is one step from the focused page, not the page nextFocus lies in, e.g. focus
        // in page 1 moving right goes to page 2 even if nextFocus is in page 3.
        int currentPage = indexOfChild(focusedPage);
        if(direction == FOCUS_LEFT)
        {
            currentPage = currentPage - 1;
        }
        else if(direction == FOCUS_RIGHT)
        {
            currentPage = currentPage + 1;
        }
        final int targetPage = currentPage;
        if(targetPage >= 0 && targetPage < getChildCount())
        {
            if(direction == FOCUS_LEFT && focusedPage.canScrollLeft())
            {
                return getChildAt(targetPage);
            }
            if(direction == FOCUS_RIGHT && focusedPage.canScrollRight())
            {
                return getChildAt(targetPage);
            }
        }
        // Past either end, or when the focused page refuses to scroll that way, null keeps focus
        // where it is.
        return null;
    }

    public final void requestFocusIn(View view)
    {
        if(view instanceof PageChildLayout)
        {
            // A page's remembered view is tried first, e.g. ScrollerHome's last focused tile.
            View innerFocus = ((PageChildLayout) view).getPageView();
            if(innerFocus != null)
            {
                innerFocus.requestFocus();
                return;
            }
        }
        ArrayList<View> views = view.getFocusables(FOCUS_DOWN);
        // The page is focusable itself, so it is removed before taking the first focusable
        // descendant; with none left, focus stays on the page.
        views.remove(view);
        if(views.size() > 0)
        {
            View innerFocus = views.get(0);
            if(innerFocus != view)
            {
                innerFocus.requestFocus();
            }
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        if(hasFocus)
        {
            int pageIndex = indexOfChild(v);
            // Focus passes straight into the page, so the page holds it only briefly while the
            // scroll starts.
            scrollToPage(pageIndex);
            requestFocusIn(v);
        }
    }

    @Override
    public void computeScroll()
    {
        // computeScrollOffset returns true on the frame that reaches the end and false afterwards,
        // so the finish block runs once per scroll; postInvalidate keeps frames coming until then.
        if(scroller.computeScrollOffset())
        {
            scrollTo(scroller.getCurrX(), 0);
            postInvalidate();
            if(scroller.isFinished())
            {
                View child = getChildAt(currentPage);
                if(child instanceof PageChildLayout)
                {
                    ((PageChildLayout) child).onPageShown(false);
                }
                currentPage = targetPage;
                child = getChildAt(currentPage);
                if(child instanceof PageChildLayout)
                {
                    ((PageChildLayout) child).onPageShown(true);
                    if(pageListener != null)
                    {
                        pageListener.onPageSelected(currentPage);
                    }
                }
            }
        }
    }

    public int getCurrentPage()
    {
        return currentPage;
    }

    public void setOnPageListener(OnPageSelectedListener l)
    {
        pageListener = l;
    }

    public void scrollToPage(int page)
    {
        // The page shown is left alone only while no scroll is in flight.
        if(currentPage == page && scroller.isFinished())
        {
            return;
        }
        if(targetPage == page)
        {
            return;
        }
        targetPage = page;
        // The scroll starts from the previous destination, not the current position, so a new
        // target mid-scroll jumps there first, e.g. 1920-wide pages heading to page 1 then
        // retargeted to page 2 restart at 1920 and move 1920 more.
        scroller.startScroll(scroller.getFinalX(), 0, getPageOffset(page) - scroller.getFinalX(), 0);
        invalidate();
    }

    public void switchToPage(int page)
    {
        if(currentPage == page && scroller.isFinished())
        {
            return;
        }
        if(targetPage == page)
        {
            return;
        }
        targetPage = page;
        // A zero duration makes the next computeScroll reach the end at once, so the page change
        // and its notifications still go through computeScroll.
        scroller.startScroll(scroller.getFinalX(), 0, getPageOffset(page) - scroller.getFinalX(), 0, 0);
        invalidate();
    }

    public final int getPageOffset(int page)
    {
        int offset = 0;
        for(int i = 0; i < page; i++)
        {
            // Sum of the scroll widths of all earlier pages, e.g. widths 1920 and 1280 put page 2
            // at 3200; page 0 is at 0.
            offset += ((PageChildLayout) getChildAt(i)).getPageScrollWidth();
        }
        return offset;
    }
}
