/*
 * Collects a card number and password, sends them as a charge request, and reports the outcome to
 * a listener set by the caller. show registers resultListener on the dialog's StructCardCharge and
 * dismiss removes it, so replies are handled only while the dialog is up. A confirm click checks
 * both fields, then shows waitView and starts the request. A successful reply dismisses the
 * dialog, and dismiss then calls onSuccess or onCancel.
 */
package app.dialog;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.list.RequestStruct;
import app.list.RequestStruct.OnResultListener;
import app.list.RequestStruct.ResultCode;
import tv.galsania.edu.art.R;
import tv.galsania.edu.art.struct.impl.StructCardCharge;

public class CardChargeDialog extends Dialog implements View.OnClickListener {

    /**
     * Called by dismiss after the window has closed. onSuccess runs when chargeResult is 1 and
     * carries the money value from the charge reply. onCancel runs in every other case, including
     * a back press or an outside touch, since cancelling a dialog goes through dismiss.
     */
    public interface ChargeResultListener {
        void onSuccess(int money);

        void onCancel();
    }

    public EditText cardNumberInput;
    public EditText passwordInput;
    public TextView confirmButton;

    public TextView tipView;

    public View waitView;

    public Handler handler;

    public ChargeResultListener chargeResultListener;
    /**
     * Set to 1 only by a successful reply; dismiss reads it to choose between onSuccess and
     * onCancel.
     */
    public int chargeResult;

    public StructCardCharge cardCharge = new StructCardCharge();

    public OnResultListener resultListener = new OnResultListener() {
        @Override
        public void onResult(RequestStruct request, ResultCode result, String errorMessage) {
            // Any reply ends the wait. On failure the dialog stays open and shows the server's
            // message in a toast, so the user can correct the fields and press confirm again.
            waitView.setVisibility(View.GONE);
            if (result == ResultCode.Success) {
                chargeResult = 1;
                dismiss();
            } else {
                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
            }
        }
    };

    public Runnable hideTipRunnable = new Runnable() {
        @Override
        public void run() {
            hideTip();
        }
    };

    public CardChargeDialog(Context context) {
        super(context, R.style.Dialog);
        handler = new Handler();
    }

    public final void hideTip() {
        ViewPropertyAnimatorCompat animator = ViewCompat.animate(tipView);
        animator.alpha(0.0F);
        animator.setDuration(500L);
        animator.start();
    }

    public final void showTipResource(View target, int tipResId) {
        showTip(target, getContext().getString(tipResId));
    }

    @SuppressWarnings("deprecation")
    public final void showTip(View target, String tipString) {
        ViewCompat.setAlpha(tipView, 0.0F);
        // Places the tip just above the target field. For example, a field whose top is at 200 px
        // and a 40 px tall tip give a translation of 160. The height is nonzero only because
        // onCreate leaves tipView VISIBLE.
        ViewCompat.setTranslationY(tipView, target.getTop() - tipView.getMeasuredHeight());
        tipView.setText(tipString);
        ViewPropertyAnimatorCompat animator = ViewCompat.animate(tipView);
        animator.alpha(1.0F);
        animator.setDuration(500L);
        animator.start();
        tipView.postDelayed(hideTipRunnable, 5000);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void dismiss() {
        // Clears pending handler work and unregisters the reply listener before the window closes,
        // so a late reply cannot call dismiss a second time.
        handler.removeCallbacksAndMessages(null);

        cardCharge.removeOnResultListener(resultListener);

        super.dismiss();

        if (chargeResultListener != null) {
            if (chargeResult == 1) {
                chargeResultListener.onSuccess(Integer.parseInt(cardCharge.mBean.data.money));
            } else {
                chargeResultListener.onCancel();
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onClick(View view) {
        if (view == confirmButton) {
            String cardNumber = cardNumberInput.getText().toString();
            // The card number is checked before the password, so only one tip shows per click, and
            // no request is sent while either field is empty.
            if (cardNumber.length() == 0) {
                showTipResource(cardNumberInput, R.string.card_num_empty);
                return;
            }

            String password = passwordInput.getText().toString();
            if (password.length() == 0) {
                showTipResource(passwordInput, R.string.card_password_empty);
                return;
            }

            // The wait view stays up until resultListener receives a reply.
            waitView.setVisibility(View.VISIBLE);
            waitView.requestFocus();

            cardCharge.setParams(cardNumber, password);
            cardCharge.request();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_card_charge);
        setCancelable(true);

        cardNumberInput = (EditText) findViewById(R.id.card_num);
        passwordInput = (EditText) findViewById(R.id.card_password);
        confirmButton = (TextView) findViewById(R.id.confirm);
        tipView = (TextView) findViewById(R.id.tip);
        waitView = findViewById(R.id.wait);

        confirmButton.setOnClickListener(this);

        // The tip stays VISIBLE but transparent, so it is laid out and measured for showTip's
        // position and can fade in without a visibility change.
        tipView.setVisibility(View.VISIBLE);
        ViewCompat.setAlpha(tipView, 0.0F);

        // Centers a wrap-content window on a transparent background, so only the layout's own
        // views are drawn; the soft keyboard starts hidden.
        LayoutParams lp = getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = LayoutParams.WRAP_CONTENT;
        lp.height = LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lp);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    public void setOnChargeResultListener(ChargeResultListener l) {
        chargeResultListener = l;
    }

    @Override
    public void show() {
        super.show();

        cardCharge.addOnResultListener(resultListener);
    }

}
