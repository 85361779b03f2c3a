package app.dialog;

import a.b.c.j.ViewCompat;
import a.b.c.j.ViewPropertyAnimatorCompat;

import android.view.View;

public class FlipToBottomRunnable implements Runnable {
    public final View first;
    public final View second;

    public FlipToBottomRunnable(PayDialog owner, View defaultView, View topShownView) {
        this.first = defaultView;
        this.second = topShownView;
    }

    /**
     * Second half of flipToFront: shows the default view again and passes SetTagTwoRunnable to its
     * animator to record tag 2.
     */
    public void run() {
        first.setVisibility(View.VISIBLE);
        second.setVisibility(View.INVISIBLE);
        ViewCompat.b(first, -90F);
        ViewPropertyAnimatorCompat animator = ViewCompat.a(first);
        animator.b(0F);
        animator.a(150L);
        animator.a(new SetTagTwoRunnable(this));
        animator.b();
    }
}
