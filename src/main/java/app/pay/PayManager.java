/*
 * Routes payment requests from whichever screen currently owns payments to the dialogs, and sends
 * the outcome back. register pushes an owner, pay and openVip read the top owner for both the
 * Context and the listener, and release pops it. Calling pay before any register does nothing,
 * because no Context is found. Each pay call captures the listener at that moment, so the dialog
 * reports to it even if the owner is released while the dialog is open.
 */
package app.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import java.util.ArrayList;

import app.analytics2.AnalyticsEvents;
import app.dialog.OpenVipDialog;
import app.dialog.PayCallback;
import app.dialog.PayDialog;
import tv.galsania.edu.art.R;
import tv.galsania.edu.art.struct.impl.StructQueryOrder;

/**
 * Shared entry to the payment dialogs. Each screen registers itself with its listener and
 * releases on exit; owners are kept as a stack, so a screen opened from another (a player from
 * CourseActivity) hands payments back to the previous owner when it releases. Payments are
 * confirmed by the server inside PayDialog; this class only forwards its outcome.
 */
public class PayManager {
    /**
     * Created lazily on the first getInstance and kept for the life of the process; owners lives
     * in it, so all screens share one stack.
     */
    private static PayManager instance;

    /**
     * The top of the stack is the last element; a host registered twice sits on the stack twice
     * and needs two releases.
     */
    private final ArrayList<Owner> owners = new ArrayList<>();

    public static PayManager getInstance() {
        if (instance == null) {
            instance = new PayManager();
        }

        return instance;
    }

    /**
     * What to pay for. type is StructBuy.TYPE_BUY (0) for a course, or StructBuy.TYPE_REPAY (1)
     * for an existing order, whose id is then the order id.
     */
    public static class PayInfo {
        public final int type;
        public final String id;
        public final String title;
        public final String desc;
        public final double price;

        public PayInfo(int type, String id, String title, String desc, double price) {
            this.type = type;
            this.id = id;
            this.title = title;
            this.desc = desc;
            this.price = price;
        }
    }

    public interface OnPayListener {
        void onPaySuccess(PayInfo info);

        /**
         * msg is the dialog's message, or pay_cancelled when it gave none.
         */
        void onPayFail(String msg);
    }

    private static class Owner {
        final Object host;
        final OnPayListener listener;

        Owner(Object host, OnPayListener listener) {
            this.host = host;
            this.listener = listener;
        }
    }

    /**
     * Makes host (an Activity or a support Fragment) and listener the current owner until
     * release().
     */
    public void register(Object host, OnPayListener listener) {
        owners.add(new Owner(host, listener));
    }

    /**
     * Drops the current owner, so the one registered before it becomes current again.
     */
    public void release() {
        // A release without a matching register is ignored.
        if (!owners.isEmpty()) {
            owners.remove(owners.size() - 1);
        }
    }

    /**
     * Opens PayDialog for info; its outcome goes to the listener that is current now.
     */
    public void pay(final PayInfo info) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        final OnPayListener listener = owners.get(owners.size() - 1).listener;
        // Read now from the owner's Context, so the fallback text is ready when the dialog
        // cancels.
        final String cancelled = context.getString(R.string.pay_cancelled);
        PayDialog dialog = new PayDialog(context, info.type, info.id, info.title, info.price);
        dialog.setOnBuyResultListener(new PayCallback() {
            @Override
            public void onPaySuccess(StructQueryOrder order, AnalyticsEvents.PayType payType) {
                if (listener != null) {
                    // The PayInfo passed to pay, not the queried order, goes back to onPaySuccess.
                    listener.onPaySuccess(info);
                }
            }

            @Override
            public void onCancel(String error) {
                // A host registered with a null listener simply has its outcomes dropped.
                if (listener != null) {
                    listener.onPayFail(error != null ? error : cancelled);
                }
            }
        });
        dialog.show();
    }

    /**
     * Opens the VIP plans dialog, which pays by QR code.
     */
    public void openVip() {
        Context context = getContext();
        if (context != null) {
            new OpenVipDialog(context).show();
        }
    }

    /**
     * No pay SDK returns through activity results, so there is nothing to handle.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private Context getContext() {
        if (owners.isEmpty()) {
            return null;
        }

        // Only an Activity or a support Fragment yields a Context. A Fragment not attached to an
        // Activity returns null from getActivity, which makes pay and openVip do nothing.
        Object host = owners.get(owners.size() - 1).host;
        if (host instanceof Activity) {
            return (Activity) host;
        } else if (host instanceof Fragment) {
            return ((Fragment) host).getActivity();
        }
        return null;
    }
}
