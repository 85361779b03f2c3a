/*
 * Ends a flip back by tagging the first face 2, the default state.
 */
package app.dialog;

public class SetTagTwoRunnable implements Runnable {

    public final FlipToBottomRunnable owner;
    public SetTagTwoRunnable(FlipToBottomRunnable owner) {
        this.owner =owner;
    }

    public void run() {
        owner.first.setTag(2);
    }
}
