package app.dialog;

import a.b.c.j.ViewCompat;
import a.b.c.j.ViewPropertyAnimatorCompat;

import android.view.View;

public class FlipToTopRunnable implements Runnable {
    public final View first;
    public final View second;

    public FlipToTopRunnable(PayDialog owner, View defaultView,View topShownView) {
        this.first = defaultView;
        this.second = topShownView;
    }
    /**
     * Second half of flipToBack: swaps visibility to the top-shown view and passes
     * SetTagOneRunnable to its animator to record tag 1.
     */
    public void run() {
        first.setVisibility(View.INVISIBLE);
        second.setVisibility(View.VISIBLE);
        ViewCompat.b(second, -90F);
        ViewPropertyAnimatorCompat animator = ViewCompat.a(second);
        animator.b(0F);
        animator.a(150L);
        animator.a(new SetTagOneRunnable(this));
        animator.b();
    }
}
