/*
 * Wraps a layout whose visibility follows show() and hide() calls, delayed so that a hide()
 * arriving soon after a show() means the view never appears, and once it appears it stays for at
 * least DELAY_MILLI. show() and hide() post hideRunnable and showRunnable on the view's queue, and
 * the flag fields record what is pending, so repeated calls don't post twice. Every change of
 * visibility also starts or stops the drawable from getDrawable() if it is Animatable, and
 * subclasses supply that drawable.
 */
package app.home.widget;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class DelayedDrawableView extends RelativeLayout {
    /**
     * In milliseconds, used both as the delay before showing and as the minimum time the view
     * stays shown.
     */
    private final static int DELAY_MILLI = 200;

    /**
     * Time in ms when showRunnable made the view visible; -1 means not shown through that path,
     * which makes hide() act at once.
     */
    public long shownAt = -1;
    public boolean hideScheduled = false;
    public boolean showScheduled = false;
    /**
     * Set by hide() and cleared by show(); showRunnable checks it so a hide() that came after the
     * show was posted wins.
     */
    public boolean hideRequested = false;

    public final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hideScheduled = false;
            shownAt = -1;
            setVisibility(GONE);
        }
    };

    public final Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            showScheduled = false;
            if (!hideRequested) {
                shownAt = System.currentTimeMillis();
                setVisibility(VISIBLE);
            }
        }
    };

    public DelayedDrawableView(Context context) {
        this(context, null);
    }

    public DelayedDrawableView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DelayedDrawableView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Keeps the view shown for at least DELAY_MILLI before hiding it
    public void hide() {
        hideRequested = true;
        // Drops a pending show, so a show() followed by hide() within DELAY_MILLI never makes the
        // view visible.
        removeCallbacks(showRunnable);
        showScheduled = false;
        long currentTime = System.currentTimeMillis();
        // Example: shown at 1000 ms and hidden at 1150 ms gives elapsed 150, so hideRunnable is
        // posted to run 50 ms later.
        long elapsed = currentTime - shownAt;
        // With shownAt at -1 the elapsed value is meaningless, so the view is hidden at once; the
        // same happens once DELAY_MILLI has passed.
        if (elapsed < DELAY_MILLI && shownAt != -1) {
            // A hide already queued keeps its original time, so repeated hide() calls do not push
            // it later.
            if (!hideScheduled) {
                postDelayed(hideRunnable, DELAY_MILLI - elapsed);
                hideScheduled = true;
            }
        } else {
            setVisibility(GONE);
        }
    }

    public void replaceDrawable(Drawable drawable) {
        stopAnimation();
        setDrawable(drawable);
        startAnimation();
    }

    /**
     * Clears both queued runnables and their flags but leaves visibility and shownAt as they are.
     */
    public final void cancelPending() {
        removeCallbacks(hideRunnable);
        removeCallbacks(showRunnable);
        hideScheduled = false;
        showScheduled = false;
    }

    // Shows the view only after DELAY_MILLI, unless hide() is called first
    public void show() {
        // Reset so that a hide() arriving before showRunnable runs goes straight to GONE.
        shownAt = -1;
        hideRequested = false;
        removeCallbacks(hideRunnable);
        hideScheduled = false;
        // A second show() while one is pending does not restart the delay.
        if (!showScheduled) {
            postDelayed(showRunnable, DELAY_MILLI);
            showScheduled = true;
        }
    }

    public final void startAnimation() {
        if (getVisibility() != VISIBLE) {
            return;
        }
        // getDrawable() returns null in this class, so starting and stopping only take effect when
        // a subclass overrides it.
        Drawable d = getDrawable();
        if (d != null && (d instanceof Animatable)) {
            ((Animatable) d).start();
        }
    }

    public final void stopAnimation() {
        Drawable d = getDrawable();
        if (d != null && (d instanceof Animatable)) {
            ((Animatable) d).stop();
        }
    }

    public Drawable getDrawable() {
        return null;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runnables queued from before attachment still run, so a state set early shows.
        startAnimation();
    }

    @Override
    public void onDetachedFromWindow() {
        stopAnimation();
        super.onDetachedFromWindow();
        // Runs after detaching, so no queued runnable changes visibility on a detached view.
        cancelPending();
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // changedView may be this view or an ancestor, so the animation also stops when a parent
        // is hidden.
        if (visibility == GONE || visibility == INVISIBLE) {
            stopAnimation();
        } else {
            startAnimation();
        }
    }

    public void setDrawable(Drawable drawable) {

    }

    @Override
    public void setVisibility(int visibility) {
        // Only a real change goes through, so the animation is not restarted when the same
        // visibility is set again.
        if (getVisibility() != visibility) {
            super.setVisibility(visibility);
            if (visibility == GONE || visibility == INVISIBLE) {
                stopAnimation();
            } else {
                startAnimation();
            }
        }
    }
}
