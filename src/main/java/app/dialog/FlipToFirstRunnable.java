/*
 * Second half of ChargeDialog.flipToFirstView, run once the first view has turned edge-on. It
 * swaps which view is visible, turns the second view in, and records the finished flip in the
 * first view's tag.
 */
package app.dialog;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;

import android.view.View;

public class FlipToFirstRunnable implements Runnable {

    public final View firstView;
    public final View secondView;

    public class SetFirstTagRunnable implements Runnable {

        public final FlipToFirstRunnable outer;

        public SetFirstTagRunnable(FlipToFirstRunnable flipToFirstRunnable) {
            outer = flipToFirstRunnable;
        }

        @Override
        public void run() {
            outer.firstView.setTag(1);
        }
    }

    public FlipToFirstRunnable(ChargeDialog chargeDialog, View first, View second) {
        firstView = first;
        secondView = second;
    }

    @Override
    public void run() {
        firstView.setVisibility(View.INVISIBLE);
        secondView.setVisibility(View.VISIBLE);
        // Starting at -90 degrees lets the second view continue the turn from edge-on to flat over
        // 150 ms; tag 1 then marks the second view as showing.
        ViewCompat.setRotationY(secondView, -90.0F);

        ViewPropertyAnimatorCompat animator = ViewCompat.animate(secondView);
        animator.rotationY(0.0F);
        animator.setDuration(150L);
        animator.withEndAction(new SetFirstTagRunnable(this));
        animator.start();
    }

}
