/*
 * Ends a flip to the second face by tagging the first face 1, the flipped state.
 */
package app.dialog;

public class SetTagOneRunnable implements Runnable {
    public final FlipToTopRunnable owner;

    public SetTagOneRunnable(FlipToTopRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.first.setTag(1);
    }
}
