/*
 * A LinearLayout that keeps one checked compound button among its direct children and records its
 * id in checkedId, where -1 means none. The hierarchy listener gives every button that is added
 * the same CheckedChangeListener. When a user check arrives, the group unchecks the previous id,
 * records the new id and notifies the OnCheckedIdChangeListener. Every programmatic setChecked
 * runs with updating raised, so callbacks caused by those changes return early and the listener is
 * told once per change. check(id) is the code-side entry point, and addView handles buttons that
 * are already checked when they are added.
 */
package tv.galsania.edu.art.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

public class MyRadioGroup extends LinearLayout {
	// holds the checked id; the selection is empty by default
	public int checkedId = -1;
	// tracks children radio buttons checked state
	public CompoundButton.OnCheckedChangeListener checkedChangeListener;
	// when true, checkedChangeListener discards events
	public boolean updating = false;
	// notified when the checked id changes
	public OnCheckedIdChangeListener checkedListener;
	// prepares added children and forwards hierarchy events to the user's listener
	public HierarchyListener hierarchyListener;
	public MyRadioGroup(Context context) {
		super(context);
		initListeners();
	}

	public MyRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		initListeners();
	}
	
	/**
	 * Example: button 5 is checked and the user checks 7. Button 5 is set unchecked while updating
	 * is true, so its own callback returns at once. Then checkedId becomes 7 and the listener
	 * receives 7.
	 */
	public class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (MyRadioGroup.this.updating) {
                return;
            }

            MyRadioGroup.this.updating = true;
            if (MyRadioGroup.this.checkedId != -1) {
                setChildChecked(MyRadioGroup.this.checkedId, false);
            }
            MyRadioGroup.this.updating = false;

            int id = buttonView.getId();
            MyRadioGroup.this.setCheckedId(id);
        }
	}
	
	/**
	 * Every change to checkedId goes through this method, so the listener is notified even when
	 * the id is unchanged, as when onFinishInflate reasserts it.
	 */
	private void setCheckedId(int id) {
        this.checkedId = id;
        if (this.checkedListener != null) {
            this.checkedListener.onCheckedIdChanged(this, checkedId);
        }
    }
	
	/**
	 * Both constructors call this before any child can be added, so the hierarchy listener sees
	 * every child. It is installed through super because this class's own
	 * setOnHierarchyChangeListener only stores a delegate.
	 */
	public final void initListeners() {
        checkedChangeListener = new CheckedChangeListener();
        hierarchyListener = new HierarchyListener();
        super.setOnHierarchyChangeListener(hierarchyListener);
    }
	
	/**
	 * An id that matches no view, or that matches a view that is not a CompoundButton, is silently
	 * ignored.
	 */
	public final void setChildChecked(int id, boolean check) {
        View view = findViewById(id);
        if (view != null && (view instanceof CompoundButton)) {
            ((CompoundButton) view).setChecked(check);
        }
	}
	
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (child instanceof CompoundButton) {
            final CompoundButton button = (CompoundButton) child;
            if (button.isChecked()) {
                updating = true;
                if (checkedId != -1) {
                    setChildChecked(checkedId, false);
                }
                updating = false;
                setCheckedId(button.getId());
            }
        }
        super.addView(child, index, params);
	}
	
	public void check(int id) {
        // Re-checking the current id does nothing. check(-1) always runs: it clears any checked
        // button and notifies the listener with -1.
        if (id != -1 && (id == checkedId)) {
            return;
        }
        // The buttons' own events are discarded, so the listener hears the new id once.
        updating = true;
        if (checkedId != -1) {
            setChildChecked(checkedId, false);
        }

        if (id != -1) {
            setChildChecked(id, true);
        }
        updating = false;
        setCheckedId(id);
    }
	
	@Override
    public boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Children must carry RadioLayoutParams, and by default a child wraps its content in both
        // directions.
        return p instanceof RadioLayoutParams;
    }

    @Override
    public LinearLayout.LayoutParams generateDefaultLayoutParams() {
        return new RadioLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public RadioLayoutParams generateLayoutParams(AttributeSet attrs) {
        return new RadioLayoutParams(getContext(), attrs);
    }

    public int getCheckedRadioButtonId() {
        return checkedId;
    }
	
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        
        // re-applies the checked state to the already checked child
        if (checkedId != -1) {
            updating = true;
            setChildChecked(checkedId, true);
            updating = false;
            // checkedId can only be set here if addView met a checked child during inflation, and
            // the listener is told that id again.
            setCheckedId(checkedId);
        }
    }
	
    /**
     * The public setOnHierarchyChangeListener only sets delegate, so a caller's listener runs
     * after this bookkeeping instead of replacing it. Only direct children are wired.
     */
    public class HierarchyListener implements ViewGroup.OnHierarchyChangeListener {

		public OnHierarchyChangeListener delegate;
		
		@Override
		public void onChildViewAdded(View parent, View child) {
			if (parent == MyRadioGroup.this && (child instanceof CompoundButton)) {
                int id = child.getId();
                // generates an id if it's missing
                if (id == View.NO_ID) {
                    id = child.hashCode();
                    child.setId(id);
                }
                ((CompoundButton) child).setOnCheckedChangeListener(checkedChangeListener);
            }

            if (delegate != null) {
                delegate.onChildViewAdded(parent, child);
            }
		}

		@Override
		public void onChildViewRemoved(View parent, View child) {
	        // Detaching the listener means a removed button can no longer change the group's
	        // selection.
	        if (parent == MyRadioGroup.this && child instanceof CompoundButton) {
	            ((CompoundButton) child).setOnCheckedChangeListener(null);
	        }

	        if (delegate != null) {
	            delegate.onChildViewRemoved(parent, child);
	        }
		}
	}
    
    public void setOnCheckedChangeListener(OnCheckedIdChangeListener listener) {
        checkedListener = listener;
    }
    
    @Override
    public void setOnHierarchyChangeListener(OnHierarchyChangeListener listener) {
        hierarchyListener.delegate = listener;
    }
	
    public static interface OnCheckedIdChangeListener {		
        public void onCheckedIdChanged(MyRadioGroup group, int checkedId);
    }
    
	public static class RadioLayoutParams extends LinearLayout.LayoutParams {

        public RadioLayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public RadioLayoutParams(int w, int h) {
            super(w, h);
        }

        public RadioLayoutParams(ViewGroup.LayoutParams p) {
            super(p);
        }

        public RadioLayoutParams(MarginLayoutParams source) {
            super(source);
        }

        @Override
        public void setBaseAttributes(TypedArray a,
                int widthAttr, int heightAttr) {

            // A child declared without layout_width or layout_height gets WRAP_CONTENT for that
            // side instead of needing the attribute.
            if (a.hasValue(widthAttr)) {
                width = a.getLayoutDimension(widthAttr, "layout_width");
            } else {
                width = WRAP_CONTENT;
            }

            if (a.hasValue(heightAttr)) {
                height = a.getLayoutDimension(heightAttr, "layout_height");
            } else {
                height = WRAP_CONTENT;
            }
        }
    }
}
