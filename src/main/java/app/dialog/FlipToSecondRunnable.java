package app.dialog;

import a.b.c.j.s;
import a.b.c.j.w;

import android.view.View;

/**
 * Second half of a flipToSecondView flip: shows first and hides second. Tag 2 is set through
 * SetSecondTagRunnable, so tag 4 blocks repeat flips until then.
 */
public class FlipToSecondRunnable implements Runnable {

    public final View firstView;
    public final View secondView;

    public class SetSecondTagRunnable implements Runnable {

        public final FlipToSecondRunnable outer;

        public SetSecondTagRunnable(FlipToSecondRunnable flipToSecondRunnable) {
            outer = flipToSecondRunnable;
        }

        @Override
        public void run() {
            outer.firstView.setTag(2);
        }
    }

    public FlipToSecondRunnable(ChargeDialog chargeDialog, View first, View second) {
        firstView = first;
        secondView = second;
    }

    @Override
    public void run() {
        firstView.setVisibility(View.VISIBLE);
        secondView.setVisibility(View.INVISIBLE);
        s.b(firstView, -90.0F);

        w animator = s.a(firstView);
        animator.b(0.0F);
        animator.a(150L);
        animator.a(new SetSecondTagRunnable(this));
        animator.b();
    }

}
