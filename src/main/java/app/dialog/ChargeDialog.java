/*
 * Lets the user pay an amount through one of two QR-code channels, alipay and weixin, and polls
 * until an order reaches status 4. A pay button click turns the typed price into a whole amount,
 * requests a charge for that channel and flips its panel. Every request reports to
 * orderResultListener, which show registers and dismiss removes: the two charges, the two order
 * queries and the cached user detail. A successful charge starts pollRunnable on the handler,
 * which queries each channel holding a new charge until one order reaches status 4. That sets
 * payType and dismisses, and dismiss then tells the listener which order it was or that the user
 * cancelled.
 */
package app.dialog;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.list.RequestStruct;
import app.list.RequestStruct.OnResultListener;
import app.list.RequestStruct.ResultCode;
import app.analytics2.AnalyticsEvents.PayType;
import app.support.PrefsStore;
import app.support.QrCode;
import app.support.StructCache;

import java.text.DecimalFormat;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.struct.base.StructBase;
import tv.galsania.edu.art.struct.impl.StructCharge;
import tv.galsania.edu.art.struct.impl.StructQueryOrder;
import tv.galsania.edu.art.struct.impl.StructUserDetail;

public class ChargeDialog extends Dialog implements View.OnClickListener {

    /**
     * Called from dismiss after the window closes. onChargeOrder receives the order that reached
     * status 4, its channel and the amount charged on that channel; otherwise onCancel runs.
     */
    public interface ChargeResultListener {
        void onChargeOrder(StructQueryOrder order, PayType payType, int amount);

        void onCancel();
    }

    public ImageView alipayCodeView;
    public ImageView weixinCodeView;
    public View weixinIcon;

    public TextView accountText;
    public TextView balanceText;
    public TextView methodText;

    public EditText priceInput;

    public ProgressBar alipayProgress;
    public ProgressBar weixinProgress;

    /**
     * Stays 0 until an order query returns status 4, then becomes 1 for the alipay order or 2 for
     * the weixin one; dismiss picks its callback by this value.
     */
    public int payType;

    /**
     * Each channel has one charge and one order query. A charge's order id is copied into its
     * query when the charge succeeds, and the query is only sent while that charge is new.
     */
    public StructCharge alipayCharge = new StructCharge(false);
    public StructCharge weixinCharge = new StructCharge(true);

    public StructQueryOrder alipayOrder = new StructQueryOrder();
    public StructQueryOrder weixinOrder = new StructQueryOrder();

    /**
     * Taken from the app-wide StructCache, so it may already be loaded when the dialog opens;
     * refreshAccount requests it when it is lazy or failed.
     */
    public StructUserDetail userDetail = StructCache.getInstance().getUserDetail();

    public View payByAlipayButton;
    public View payByWeixinButton;

    public View topAlipayView;
    public View bottomAlipayView;
    public View topWeixinView;
    public View bottomWeixinView;

    public Handler handler;
    public ChargeResultListener chargeResultListener;

    public com.nostra13.universalimageloader.core.listener.ImageLoadingListener alipayImageListener = new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View target) {
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onLoadingComplete(String imageUri, View target, Bitmap bitmap) {
            alipayCodeView.setImageBitmap(bitmap);
            alipayProgress.setVisibility(View.INVISIBLE);
            alipayCodeView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onLoadingFailed(String imageUri, View target, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
            // On failure, loads the same QR code URL again with this listener, so loading repeats
            // until it completes or is cancelled.
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().loadImage(alipayCharge.mBean.data.qrcode, alipayImageListener);
        }

        @Override
        public void onLoadingCancelled(String imageUri, View target) {
        }
    };

    public com.nostra13.universalimageloader.core.listener.ImageLoadingListener weixinImageListener = new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View target) {
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onLoadingComplete(String imageUri, View target, Bitmap bitmap) {
            weixinCodeView.setImageBitmap(bitmap);
            weixinProgress.setVisibility(View.INVISIBLE);
            weixinCodeView.setVisibility(View.VISIBLE);
            weixinIcon.setVisibility(View.VISIBLE);
        }

        @Override
        public void onLoadingFailed(String imageUri, View target, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
            // Same retry as the alipay listener; a completed load also shows the weixin icon.
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().loadImage(weixinCharge.mBean.data.qrcode, weixinImageListener);
        }

        @Override
        public void onLoadingCancelled(String imageUri, View target) {
        }
    };

    /**
     * Replies from all five requests land here and are told apart by identity.
     */
    public OnResultListener orderResultListener = new OnResultListener() {
        @Override
        public void onResult(RequestStruct request, ResultCode result, String errorMessage) {
            int orderStatus;
            if (request == alipayCharge) {
                // Runs for every charge result but a failure: there refreshQrCode would request
                // the charge again, without end. Pressing the button again asks again.
                if (!alipayCharge.isError()) {
                    refreshQrCode(false);
                }
                if (result == ResultCode.Success) {
                    // The order query needs the charge's order id before pollRunnable can send it.
                    alipayOrder.setId(alipayCharge.mBean.data.order_id);
                    // Clearing the handler drops any poll chain started for the other channel, so
                    // at most one chain runs. The first poll comes 5000 ms after the charge
                    // succeeds.
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(pollRunnable, 5000);
                }
            } else if (request == weixinCharge) {
                if (!weixinCharge.isError()) {
                    refreshQrCode(true);
                }
                if (result == ResultCode.Success) {
                    weixinOrder.setId(weixinCharge.mBean.data.order_id);
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(pollRunnable, 5000);
                }
            } else if (request == alipayOrder || request == weixinOrder) {
                orderStatus = 0;
                try {
                    // A missing or non-numeric status leaves orderStatus at 0, which counts as not
                    // reaching 4.
                    orderStatus = Integer.valueOf(((StructQueryOrder) request).mBean.data.order_status);
                } catch (Exception e) {
                }
                // Status 4 is the only value that ends polling. For example, "4" from the weixin
                // query sets payType to 2 and closes the dialog.
                if (orderStatus == 4) {
                    if (request == alipayOrder) {
                        payType = 1;
                    } else {
                        payType = 2;
                    }
                    dismiss();
                } else {
                    // Any status other than 4, including a failed query, schedules the next poll
                    // 2000 ms later. With both orders queried in one run, both replies land here,
                    // so the poll pending from the first is dropped to keep a single chain.
                    handler.removeCallbacks(pollRunnable);
                    handler.postDelayed(pollRunnable, 2000);
                }
            } else if (request == userDetail && !userDetail.isError()) {
                // A failed fetch is not asked again here, which would repeat without end; the
                // next show asks again.
                refreshAccount();
            }
        }
    };

    /**
     * Queries the order of each channel whose charge is new, so both may be queried in one run. If
     * neither charge is new, nothing is sent and no further poll is scheduled.
     */
    public Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            if (alipayCharge.isNew()) {
                alipayOrder.request();
            }
            if (weixinCharge.isNew()) {
                weixinOrder.request();
            }
        }
    };

    public ChargeDialog(Context context) {
        super(context, R.style.Dialog);
        handler = new Handler();
    }

    public final void refreshAccount() {
        // A lazy or failed user detail is requested and this method returns. A result other than
        // a failure comes back through orderResultListener, which calls refreshAccount again.
        if (userDetail.isLazy() || userDetail.isError()) {
            userDetail.request();
            return;
        }

        String name = "";
        int loginType = PrefsStore.getInstance().getLoginType();
        // The account shown depends on the login type. Type 1 shows the stored username, type 2
        // the stored nickname, and any other type the nick from the user detail.
        if (loginType == 1) {
            name = PrefsStore.getInstance().getUsername();
            // An 11-character username is masked in the middle, keeping characters 0-2 and 7-10:
            // "abcdefghijk" becomes "abc****hijk".
            if (name.length() == 11) {
                name = name.substring(0, 3) + "****" + name.substring(0 + 7, 7 + 4);
            }
        } else if (loginType == 2) {
            name = PrefsStore.getInstance().getNickname();
        } else {
            name = userDetail.mBean.data.nick;
        }
        accountText.setText(getContext().getResources().getString(R.string.pay_account) + name);

        // The balance keeps at most two decimals and drops trailing zeros: "10.00" shows as 10,
        // and "3.456" as 3.46.
        DecimalFormat df = new DecimalFormat("#.##");

        balanceText.setText(getContext().getResources().getString(R.string.pay_balance, df.format(Double.valueOf(userDetail.mBean.data.money))));
    }

    // View tags: 2 = first view showing, 1 = second view showing, 3 and 4 = flip running
    public final void flipToSecondView(View first, View second) {
        // Ends with the first view showing. The second view turns edge-on over 150 ms, then
        // FlipToSecondRunnable turns the first view in over another 150 ms and sets tag 2. An
        // untagged view counts as 2, so the first call on a fresh panel does nothing.
        int firstViewTag = first.getTag() == null ? 2 : (Integer) first.getTag();
        if (firstViewTag == 4 || firstViewTag == 2) {
            return;
        }
        // Cancelling both views stops a flip running the other way. An animator's end action runs
        // only when the animation ends normally, so the interrupted flip cannot overwrite the tag
        // set next.
        ViewCompat.animate(first).cancel();
        ViewCompat.animate(second).cancel();

        first.setTag(4);

        // Forces the second view visible and upright before turning it away, whatever point an
        // interrupted flip had reached.
        first.setVisibility(View.INVISIBLE);
        second.setVisibility(View.VISIBLE);
        ViewCompat.setRotationY(second, 0.0F);

        ViewPropertyAnimatorCompat animator = ViewCompat.animate(second);
        animator.rotationY(90.0F);
        animator.setDuration(150L);
        animator.withEndAction(new FlipToSecondRunnable(this, first, second));
        animator.start();
    }

    /**
     * Mirror of flipToSecondView that ends with the second view showing and tag 1; a view already
     * at 1, or mid-flip at 3, is left alone.
     */
    public final void flipToFirstView(View first, View second) {
        int firstViewTag = first.getTag() == null ? 2 : (Integer) first.getTag();
        if (firstViewTag == 3 || firstViewTag == 1) {
            return;
        }
        ViewCompat.animate(first).cancel();
        ViewCompat.animate(second).cancel();

        first.setTag(3);

        first.setVisibility(View.VISIBLE);
        second.setVisibility(View.INVISIBLE);
        ViewCompat.setRotationY(first, 0.0F);

        ViewPropertyAnimatorCompat animator = ViewCompat.animate(first);
        animator.rotationY(90.0F);
        animator.setDuration(150L);
        animator.withEndAction(new FlipToFirstRunnable(this, first, second));
        animator.start();
    }

    /**
     * Matches a channel's code panel to its charge state. A lazy charge shows the progress bar and
     * is requested. A new charge has its code drawn locally from the reply's qrcode string. A
     * failed charge is requested again, and a charge in any other state is left alone.
     */
    public final void refreshQrCode(boolean isWeixin) {
        StructBase charge;
        if (isWeixin) {
            if (weixinCharge.isLazy()) {
                weixinProgress.setVisibility(View.VISIBLE);
                weixinCodeView.setVisibility(View.INVISIBLE);
                weixinIcon.setVisibility(View.INVISIBLE);
                charge = weixinCharge;
            } else if (weixinCharge.isNew()) {
                weixinCodeView.setImageBitmap(QrCode.encode(weixinCharge.mBean.data.qrcode));
                weixinProgress.setVisibility(View.INVISIBLE);
                weixinCodeView.setVisibility(View.VISIBLE);
                weixinIcon.setVisibility(View.VISIBLE);
                return;
            } else if (weixinCharge.isError()) {
                charge = weixinCharge;
            } else {
                return;
            }
        } else {
            if (alipayCharge.isLazy()) {
                alipayProgress.setVisibility(View.VISIBLE);
                alipayCodeView.setVisibility(View.INVISIBLE);
                charge = alipayCharge;
            } else if (alipayCharge.isNew()) {
                alipayCodeView.setImageBitmap(QrCode.encode(alipayCharge.mBean.data.qrcode));
                alipayProgress.setVisibility(View.INVISIBLE);
                alipayCodeView.setVisibility(View.VISIBLE);
                return;
            } else if (alipayCharge.isError()) {
                charge = alipayCharge;
            } else {
                return;
            }
        }
        // Only the lazy and error branches reach this request.
        charge.request();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void dismiss() {
        // Stops polling and unregisters from every request before closing, so no late reply
        // triggers a second dismiss.
        handler.removeCallbacksAndMessages(null);

        alipayCharge.removeOnResultListener(orderResultListener);
        weixinCharge.removeOnResultListener(orderResultListener);
        alipayOrder.removeOnResultListener(orderResultListener);
        weixinOrder.removeOnResultListener(orderResultListener);
        userDetail.removeOnResultListener(orderResultListener);

        super.dismiss();

        if (chargeResultListener != null) {
            if (payType == 1) {
                // The amount of the paid charge, not the last one typed, which may belong to the
                // other button's charge.
                chargeResultListener.onChargeOrder(alipayOrder, PayType.ByAlipay, alipayCharge.mAmount);
            } else if (payType == 2) {
                chargeResultListener.onChargeOrder(weixinOrder, PayType.ByWeixin, weixinCharge.mAmount);
            } else {
                // Any other payType, which stays 0 unless an order reached status 4, reports a
                // cancel.
                chargeResultListener.onCancel();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The field may hold a decimal or nothing at all. Charges are in whole yuan, at least 1,
        // as the field itself turns an empty or zero amount into 1 when it loses focus.
        double price = 0;
        try {
            price = Double.valueOf(priceInput.getText().toString());
        } catch (NumberFormatException e) {
        }
        // The cast truncates, then the floor of 1 applies: "2.99" charges 2, and "0.5" charges 1.
        int amount = Math.max(1, (int) price);
        if (view == payByAlipayButton) {
            alipayCharge.setAmount(amount);
            // A charge that is already new or still fetching is not requested again. setAmount
            // resets it first when the amount changed, so a new amount gets a new charge.
            if (!alipayCharge.isNew() && !alipayCharge.isFetching()) {
                alipayCharge.request();
            }
            // The chosen channel ends with its bottom view showing and the other channel with its
            // top view.
            flipToFirstView(topAlipayView, bottomAlipayView);
            flipToSecondView(topWeixinView, bottomWeixinView);
        } else if (view == payByWeixinButton) {
            weixinCharge.setAmount(amount);
            if (!weixinCharge.isNew() && !weixinCharge.isFetching()) {
                weixinCharge.request();
            }
            flipToSecondView(topAlipayView, bottomAlipayView);
            flipToFirstView(topWeixinView, bottomWeixinView);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_charge);
        setCancelable(true);

        alipayCodeView = (ImageView) findViewById(R.id.code_alipay);
        weixinCodeView = (ImageView) findViewById(R.id.code_weixin);
        accountText = (TextView) findViewById(R.id.account);
        balanceText = (TextView) findViewById(R.id.balance);
        priceInput = (EditText) findViewById(R.id.price);
        alipayProgress = (ProgressBar) findViewById(R.id.wait_alipay);
        weixinProgress = (ProgressBar) findViewById(R.id.wait_weixin);
        payByAlipayButton = findViewById(R.id.pay_by_alipay);
        payByWeixinButton = findViewById(R.id.pay_by_weixin);
        topAlipayView = findViewById(R.id.top_alipay);
        bottomAlipayView = findViewById(R.id.bottom_alipay);
        topWeixinView = findViewById(R.id.top_weixin);
        bottomWeixinView = findViewById(R.id.bottom_weixin);
        methodText = (TextView) findViewById(R.id.method);
        weixinIcon = findViewById(R.id.icon_weixin);

        payByAlipayButton.setOnClickListener(this);
        payByWeixinButton.setOnClickListener(this);

        accountText.setText(getContext().getResources().getString(R.string.pay_account));
        balanceText.setText(getContext().getResources().getString(R.string.pay_balance_label));
        int orangeColor = getContext().getResources().getColor(R.color.orange);
        String msg = getContext().getResources().getString(R.string.pay_method_charge);
        SpannableString methodSpan = new SpannableString(msg);
        // The offsets colour characters 6-10 and 14-15 of the pay_method_charge string. That
        // string must be at least 16 characters long, because setSpan throws for offsets past its
        // end.
        methodSpan.setSpan(new ForegroundColorSpan(orangeColor), 6, 11,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        methodSpan.setSpan(new ForegroundColorSpan(orangeColor), 14, 16,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        methodText.setText(methodSpan);

        priceInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            // Keeps the field a plain decimal with at most two places: "12.345" becomes "12.34",
            // and "." becomes "0.". Each setText calls this watcher again, and that call finds the
            // new text already valid and changes nothing.
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

                if (s.toString().contains(".")) {
                    if (s.length() - 1 - s.toString().indexOf(".") > 2) {
                        s = s
                                .toString()
                                .subSequence(0,
                                        s.toString().indexOf(".") + 3);
                        priceInput.setText(s);
                        priceInput.setSelection(s.length());
                    }
                }
                if (s.toString().trim().substring(0).equals(".")) {
                    s = "0" + s;
                    priceInput.setText(s);
                    priceInput.setSelection(2);
                }

                // A leading zero may only be followed by a point. Otherwise everything after it is
                // dropped, so "05" becomes "0".
                if (s.toString().startsWith("0")
                        && s.toString().trim().length() > 1) {
                    if (!s.toString().substring(1, 2).equals(".")) {
                        priceInput.setText(s.subSequence(0, 1));
                        priceInput.setSelection(1);
                        return;
                    }
                }
            }
        });

        priceInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Leaving the field empty, unparsable or at zero, such as "0.00", resets it to 1,
                // the smallest charge.
                if (!hasFocus) {
                    double price = 0;
                    try {
                        price = Double.valueOf(priceInput.getText().toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (price == 0) {
                        priceInput.setText("1");
                    }
                }
            }
        });


        // Centered wrap-content window on a transparent background, with the keyboard hidden at
        // first.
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

    @SuppressWarnings("deprecation")
    @Override
    public void show() {
        super.show();

        // Listeners are added before refreshAccount so that the user-detail reply it may trigger
        // is caught.
        alipayCharge.addOnResultListener(orderResultListener);
        weixinCharge.addOnResultListener(orderResultListener);
        alipayOrder.addOnResultListener(orderResultListener);
        weixinOrder.addOnResultListener(orderResultListener);
        userDetail.addOnResultListener(orderResultListener);

        refreshAccount();

        // Focus starts in the price field, so moving off it applies the reset-to-1 rule.
        priceInput.requestFocus();
    }

}
