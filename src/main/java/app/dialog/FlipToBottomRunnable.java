/*
 * Second half of a flip back to the first face. Run when the second face is edge-on, it shows the
 * first face and hides the second. It turns the first face from -90 to 0 degrees in 150 ms, then
 * SetTagTwoRunnable marks the pair default.
 */
package app.dialog;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;

import android.view.View;

public class FlipToBottomRunnable implements Runnable {
    public final View first;
    public final View second;

    public FlipToBottomRunnable(PayDialog owner, View defaultView, View topShownView) {
        this.first = defaultView;
        this.second = topShownView;
    }

    public void run() {
        first.setVisibility(View.VISIBLE);
        second.setVisibility(View.INVISIBLE);
        ViewCompat.setRotationY(first, -90F);
        ViewPropertyAnimatorCompat animator = ViewCompat.animate(first);
        animator.rotationY(0F);
        animator.setDuration(150L);
        animator.withEndAction(new SetTagTwoRunnable(this));
        animator.start();
    }
}
