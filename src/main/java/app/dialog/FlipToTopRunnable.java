/*
 * Second half of a flip to the second face. Run when the first face is edge-on, it hides the first
 * face and shows the second. It turns the second face from -90 to 0 degrees in 150 ms, then
 * SetTagOneRunnable marks the pair flipped.
 */
package app.dialog;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;

import android.view.View;

public class FlipToTopRunnable implements Runnable {
    public final View first;
    public final View second;

    public FlipToTopRunnable(PayDialog owner, View defaultView,View topShownView) {
        this.first = defaultView;
        this.second = topShownView;
    }
    public void run() {
        first.setVisibility(View.INVISIBLE);
        second.setVisibility(View.VISIBLE);
        ViewCompat.setRotationY(second, -90F);
        ViewPropertyAnimatorCompat animator = ViewCompat.animate(second);
        animator.rotationY(0F);
        animator.setDuration(150L);
        animator.withEndAction(new SetTagOneRunnable(this));
        animator.start();
    }
}
