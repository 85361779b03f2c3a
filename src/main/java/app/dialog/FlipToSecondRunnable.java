/*
 * Second half of ChargeDialog.flipToSecondView, run once the second view has turned edge-on. It
 * swaps which view is visible, turns the first view in, and records the finished flip in the first
 * view's tag.
 */
package app.dialog;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;

import android.view.View;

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
        // Starting at -90 degrees lets the first view continue the turn from edge-on to flat over
        // 150 ms; tag 2 then marks the first view as showing.
        ViewCompat.setRotationY(firstView, -90.0F);

        ViewPropertyAnimatorCompat animator = ViewCompat.animate(firstView);
        animator.rotationY(0.0F);
        animator.setDuration(150L);
        animator.withEndAction(new SetSecondTagRunnable(this));
        animator.start();
    }

}
