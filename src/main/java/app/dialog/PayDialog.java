/*
 * Payment dialog for one product, offering Alipay and Weixin QR codes, payment from the account
 * balance, and a hand-off to card payment. show registers buyResultCallback on the three buy
 * requests, the two order queries and the user detail, then loads the balance. updateBalance and
 * updateAmount then set the deduction that both QR buys carry. A successful buy stores its order
 * id and starts pollTask on the handler, and each order reply reschedules the task until the
 * status is 4. dismiss stops polling, removes the listener and reports the outcome held in
 * payMethod to the PayCallback.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.DecimalFormat;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import app.analytics2.AnalyticsEvents;
import app.list.RequestStruct;
import app.support.QrCode;
import app.support.StructCache;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import tv.galsania.edu.art.R;
import tv.galsania.edu.art.struct.impl.StructBuy;
import tv.galsania.edu.art.struct.impl.StructQueryOrder;
import tv.galsania.edu.art.struct.impl.StructUserDetail;

public class PayDialog extends Dialog implements View.OnClickListener {
    /**
     * Kept with productId, courseName and totalAmount so the card option can build a CardPayDialog
     * for the same purchase.
     */
    public final int courseType;
    public String productId;
    public double totalAmount;
    public String courseName;
    public ImageView alipayCodeImage;
    public ImageView weixinCodeImage;
    public ProgressBar alipayProgress;
    public ProgressBar weixinProgress;
    public View alipayOption;
    public View weixinOption;
    public View cardOption;
    public View alipayTop;
    public View alipayBottom;
    public View weixinTop;
    public View weixinBottom;
    public TextView courseText;
    public TextView priceText;
    public TextView methodText;
    public View weixinIcon;
    public TextView balanceText;
    public CheckedTextView deductCheckBox;
    public TextView confirmButton;
    public TextView needPayText;
    public View methodList;
    /**
     * Three buy requests for the same product; only weixinBuy gets true as its third constructor
     * argument. updateAmount sets the deduction on alipayBuy and weixinBuy.
     */
    public StructBuy alipayBuy;
    public StructBuy weixinBuy;
    public StructBuy deductBuy;
    /**
     * Order queries polled by pollTask; each takes its id from its own buy's successful result.
     */
    public StructQueryOrder alipayOrder = new StructQueryOrder();
    public StructQueryOrder weixinOrder = new StructQueryOrder();
    /**
     * Taken from StructCache when the dialog is built; its money field is the balance read by
     * updateBalance and updateAmount.
     */
    public StructUserDetail userDetail = StructCache.getInstance().getUserDetail();
    public PayCallback buyResultListener;
    /**
     * Created on the thread that builds the dialog, so pollTask runs there; dismiss and each
     * successful buy clear everything queued on it.
     */
    public Handler handler = new Handler();
    /**
     * Passed to PayCallback.onCancel when the dialog closes with payMethod 0.
     */
    public String cancelTag;
    // 0 cancelled, 1 alipay, 2 weixin, 3 deduct, 4 card
    public int payMethod;


    /**
     * Only builds the requests; views are bound in onCreate, so no method that touches views may
     * run before the dialog is first shown.
     */
    public PayDialog(Context context, int course_type, String product_id, String courseName, double totalAmount) {
        super(context, R.style.Dialog);
        alipayBuy = new StructBuy(course_type, product_id, false);
        weixinBuy = new StructBuy(course_type, product_id, true);
        deductBuy = new StructBuy(course_type, product_id, false);
        this.totalAmount = totalAmount;
        this.courseName = courseName;
        this.productId = product_id;
        this.courseType = course_type;
    }


    /**
     * Puts a loaded Alipay code bitmap in place of the spinner.
     */
    public ImageLoadingListener alipayImageListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String s, View view) {

        }

        @Override
        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
            alipayCodeImage.setImageBitmap(bitmap);
            alipayProgress.setVisibility(View.INVISIBLE);
            alipayCodeImage.setVisibility(View.VISIBLE);
        }

        @Override
        public void onLoadingFailed(String s, View view, FailReason failReason) {
            // A failed load starts the same URL load again with this same listener, so it repeats
            // until a load completes or is cancelled.
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().loadImage(alipayBuy.mBean.data.qrcode, alipayImageListener);
        }

        @Override
        public void onLoadingCancelled(String s, View view) {

        }
    };

    public ImageLoadingListener weixinImageListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String s, View view) {

        }

        @Override
        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
            weixinCodeImage.setImageBitmap(bitmap);
            weixinProgress.setVisibility(View.INVISIBLE);
            weixinCodeImage.setVisibility(View.VISIBLE);
            // Unlike the Alipay side, the Weixin icon is revealed together with its code.
            weixinIcon.setVisibility(View.VISIBLE);
        }

        @Override
        public void onLoadingFailed(String s, View view, FailReason failReason) {
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().loadImage(weixinBuy.mBean.data.qrcode, weixinImageListener);
        }

        @Override
        public void onLoadingCancelled(String s, View view) {

        }
    };

    /**
     * One listener for all six requests, told apart by comparing the struct with each field by
     * identity.
     */
    public RequestStruct.OnResultListener buyResultCallback = new RequestStruct.OnResultListener() {
        @Override
        public void onResult(RequestStruct struct, RequestStruct.ResultCode code, String info) {
            if (struct == alipayBuy) {
                // Called before the result check so showQrCode reacts to the new state, on success
                // drawing the code. Not on error, where it would request again without end;
                // choosing the option again asks again.
                if (!alipayBuy.isError()) {
                    showQrCode(false);
                }
                if (code != RequestStruct.ResultCode.Success) {
                    return;
                }
                // On success the order id is stored for polling and the first query is delayed 5
                // s. E.g. success at t=0 queries at t=5 s, then again 2 s after each unfinished
                // reply.
                alipayOrder.setId(alipayBuy.mBean.data.order_id);
                // Clearing all pending posts first keeps a second successful buy from starting
                // another poll chain beside the first.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(pollTask, 5000);
            } else if (struct == weixinBuy) {
                if (!weixinBuy.isError()) {
                    showQrCode(true);
                }
                if (code != RequestStruct.ResultCode.Success) {
                    return;
                }
                // Same as Alipay: store the id and restart the single poll chain 5 s out.
                weixinOrder.setId(weixinBuy.mBean.data.order_id);
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(pollTask, 5000);
            } else if (struct == deductBuy) {
               // A deduct reply whose data is null, whatever its result code, is taken as paid by
               // balance and closes the dialog as payMethod 3.
               if (deductBuy.mBean.data == null) {
                   payMethod = 3;
                   dismiss();
                   return;
               }
            } else if (struct == alipayOrder || struct == weixinOrder) {
                // Stays 0 when the status is missing or not a number, because the exception is
                // swallowed, so a malformed reply counts as unpaid and polling goes on. E.g. "4"
                // closes the dialog, "1" polls again.
                int status = 0;
                try {
                    status = Integer.valueOf(((StructQueryOrder) struct).mBean.data.order_status);
                } catch (Exception ex) {
                }

                // Only status 4 ends polling and closes the dialog. Any other value polls again
                // after 2 s; a poll still pending from the other order's reply of the same run is
                // dropped first, so one chain runs.
                if (status != 4) {
                    handler.removeCallbacks(pollTask);
                    handler.postDelayed(pollTask, 2000);
                } else {
                    // Records which order completed, so dismiss reports it with that order and pay
                    // type.
                    if (struct == alipayOrder) {
                        payMethod = 1;
                    } else {
                        payMethod = struct == weixinOrder ? 2 : 3;
                    }
                    dismiss();
                }
            } else if (struct == userDetail && !userDetail.isError()) {
                // A failed fetch is not asked again here, which would repeat without end; the
                // next show asks again.
                updateBalance();
            }
        }
    };



    /**
     * Queries each order whose buy reports isNew. Only order replies repost this task, so when
     * neither buy is new no query is sent and the chain stops.
     */
    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            if (alipayBuy.isNew()) {
                alipayOrder.request();
            }
            if (weixinBuy.isNew()) {
                weixinOrder.request();
            }
        }
    };


    /**
     * When the detail is lazy or failed, this requests it and returns; a userDetail result
     * other than a failure calls back in here. While a fetch is running it does nothing and waits
     * for that result.
     */
    public final void updateBalance() {
        if (userDetail.isLazy() || userDetail.isError()) {
            userDetail.request();
            return;
        }

        if (userDetail.isFetching()) {
            return;
        }

        // Double.valueOf throws on a null or non-numeric money string. The "#.##" pattern drops
        // trailing zeros: 30.0 shows as 30, while 12.5 stays 12.5.
        double balanceValue = Double.valueOf(userDetail.mBean.data.money);
        balanceText.setText(getContext().getResources().getString(R.string.pay_balance, new DecimalFormat("#.##").format(balanceValue)));
        balanceText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_wengbi, 0);

        // Reapplies the box's current state so the deduction and amounts follow the newly loaded
        // balance.
        boolean useBalance = deductCheckBox.isChecked();
        updateAmount(useBalance);
    }

    // Tag states: 1 flipped, 2 default (also when unset), 3 flipping away, 4 flipping back
    public final void flipToFront(final View defaultView, final View topShownView) {
        int status = defaultView.getTag() == null ? 2 : (Integer) defaultView.getTag();
        // Does nothing while the pair is at its first face or already returning to it; a pair
        // flipping away (3) is turned around mid-way.
        if (status == 4 || status == 2) {
            return;
        }

        // Stops any rotation still running on either face, so two animations never drive the same
        // view.
        ViewCompat.animate(defaultView).cancel();
        ViewCompat.animate(topShownView).cancel();
        // Tag 4 is set before animating, so calls during the roughly 300 ms flip return early;
        // SetTagTwoRunnable sets 2 when the flip ends.
        defaultView.setTag(4);

        defaultView.setVisibility(View.INVISIBLE);
        topShownView.setVisibility(View.VISIBLE);
        // First half: the second face turns from flat (0) to edge-on (90) in 150 ms.
        // FlipToBottomRunnable then turns the first face in from -90, so a full flip takes about
        // 300 ms.
        ViewCompat.setRotationY(topShownView, 0F);

        ViewPropertyAnimatorCompat animator = ViewCompat.animate(topShownView);
        animator.rotationY(90F);
        animator.setDuration(150L);
        animator.withEndAction(new FlipToBottomRunnable(this, defaultView, topShownView));
        animator.start();
    }


    public final void flipToBack(final View defaultView, final View topShownView) {
        int status = defaultView.getTag() == null ? 2 : (Integer) defaultView.getTag();
        // Mirror of flipToFront: skipped when already flipped or flipping, and tag 3 marks the
        // flip until SetTagOneRunnable sets 1.
        if (status == 3 || status == 1) {
            return;
        }

        ViewCompat.animate(defaultView).cancel();
        ViewCompat.animate(topShownView).cancel();
        defaultView.setTag(3);
        defaultView.setVisibility(View.VISIBLE);
        topShownView.setVisibility(View.INVISIBLE);
        // Here the first face turns edge-on; FlipToTopRunnable then brings the second face in from
        // -90.
        ViewCompat.setRotationY(defaultView, 0F);

        ViewPropertyAnimatorCompat animator = ViewCompat.animate(defaultView);
        animator.rotationY(90F);
        animator.setDuration(150L);
        animator.withEndAction(new FlipToTopRunnable(this, defaultView, topShownView));
        animator.start();
    }

    /**
     * Moves the chosen buy on by one step. A lazy buy is requested behind a spinner, a new result
     * with data is drawn, an error is requested again, and a request in flight is left alone.
     * buyResultCallback calls back here after each non-error reply.
     */
    public final void showQrCode(boolean weixin) {
        if (weixin) {
            if (weixinBuy.isLazy()) {
                weixinProgress.setVisibility(View.VISIBLE);
                weixinCodeImage.setVisibility(View.INVISIBLE);
                weixinIcon.setVisibility(View.INVISIBLE);
                weixinBuy.request();
                return;
            }

            if (weixinBuy.isNew() && weixinBuy.mBean.data != null) {
                // The code image is drawn locally from the qrcode string with QrCode.encode, not
                // loaded by URL.
                weixinCodeImage.setImageBitmap(QrCode.encode(weixinBuy.mBean.data.qrcode));
                weixinProgress.setVisibility(View.INVISIBLE);
                weixinCodeImage.setVisibility(View.VISIBLE);
                weixinIcon.setVisibility(View.VISIBLE);
                return;
            }

            if (weixinBuy.isError()) {
                weixinBuy.request();
                return;
            }

            return;
        }

        // The Alipay branch matches the Weixin one, without the icon.
        if (alipayBuy.isLazy()) {
            alipayProgress.setVisibility(View.VISIBLE);
            alipayCodeImage.setVisibility(View.INVISIBLE);
            alipayBuy.request();
            return;
        }

        if (alipayBuy.isNew() && alipayBuy.mBean.data != null) {
            alipayCodeImage.setImageBitmap(QrCode.encode(alipayBuy.mBean.data.qrcode));
            alipayProgress.setVisibility(View.INVISIBLE);
            alipayCodeImage.setVisibility(View.VISIBLE);
            return;
        }

        if (alipayBuy.isError()) {
            alipayBuy.request();
            return;
        }
    }


    /**
     * The argument is true whenever any balance is deducted, not only for a full deduction; the
     * card-not-allowed notice then replaces the method hint.
     */
    public final void updateMethodText(boolean allDeduct) {
        if (allDeduct) {
            methodText.setText(R.string.pay_disallow_card);
        } else {
            int color = getContext().getResources().getColor(R.color.orange);
            String text = getContext().getResources().getString(R.string.pay_method);

            SpannableString methodSpan = new SpannableString(text);
            // Colours characters 6 to 10 and 14 to 15 of the pay_method string (end indexes
            // exclusive), so that string must be at least 16 characters long or setSpan throws.
            methodSpan.setSpan(new ForegroundColorSpan(color), 6, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            methodSpan.setSpan(new ForegroundColorSpan(color), 14, 16, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            methodText.setText(methodSpan);
        }
    }

    /**
     * Needs userDetail data to be loaded. It picks one of three layouts; e.g. at price 30: balance
     * 0 or an unchecked box shows the method list with card. Balance 10, checked, shows the list
     * without card. Balance 50, checked, hides the list, shows the confirm button and makes the
     * options unfocusable.
     */
    public final void updateAmount(boolean useBalance) {
        double balanceValue = Double.valueOf(userDetail.mBean.data.money);
        if (balanceValue == 0 || !useBalance) {
            confirmButton.setVisibility(View.INVISIBLE);
            methodList.setVisibility(View.VISIBLE);
            cardOption.setVisibility(View.VISIBLE);
            weixinOption.setFocusable(true);
            alipayOption.setFocusable(true);
            cardOption.setFocusable(true);
        } else if (balanceValue < totalAmount) {
            confirmButton.setVisibility(View.INVISIBLE);
            methodList.setVisibility(View.VISIBLE);
            cardOption.setVisibility(View.INVISIBLE);
            weixinOption.setFocusable(true);
            alipayOption.setFocusable(true);
            cardOption.setFocusable(true);
        } else {
            confirmButton.setVisibility(View.VISIBLE);
            methodList.setVisibility(View.INVISIBLE);
            weixinOption.setFocusable(false);
            alipayOption.setFocusable(false);
            cardOption.setFocusable(false);
        }

        // Keeps the box in step with the argument when called from updateBalance, not only after a
        // click.
        deductCheckBox.setChecked(useBalance);
        // The deduction is the smaller of balance and price, or 0 when unchecked. Price 30 with
        // balance 10 deducts 10 and leaves 20 to pay; with balance 50 it deducts 30 and leaves 0.
        double deductPrice = balanceValue < totalAmount ? balanceValue : totalAmount;
        if (!useBalance) {
            deductPrice = 0;
        }

        updateMethodText(deductPrice != 0);

        // Both QR buys are given the same deduction value that is shown to the user.
        alipayBuy.setDeduct(deductPrice);
        weixinBuy.setDeduct(deductPrice);

        if (useBalance) {
            deductCheckBox.setText(getContext().getString(R.string.pay_deduct_count, new DecimalFormat("#.##").format(deductPrice)));
            deductCheckBox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_pay_deduct, 0, 0, 0);
        } else {
            deductCheckBox.setText(R.string.pay_deduct);
            deductCheckBox.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        double needPay = totalAmount - deductPrice;
        String needPayValue = new DecimalFormat("#.##").format(needPay);
        SpannableString needPayValueSpan = new SpannableString(needPayValue);
        // Only the number is coloured white; the label before it and the unit after it keep the
        // view's own colour.
        needPayValueSpan.setSpan(new ForegroundColorSpan(Color.WHITE), 0, needPayValue.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        needPayText.setText(R.string.pay_amount);
        needPayText.append(needPayValueSpan);
        needPayText.append(getContext().getString(R.string.pay_unit_yuan));
    }


    @Override
    public void dismiss() {
        // Stops polling and drops the listener from all six requests before closing, so later
        // replies no longer drive this dialog.
        handler.removeCallbacksAndMessages(null);
        alipayBuy.removeOnResultListener(buyResultCallback);
        weixinBuy.removeOnResultListener(buyResultCallback);
        deductBuy.removeOnResultListener(buyResultCallback);
        alipayOrder.removeOnResultListener(buyResultCallback);
        weixinOrder.removeOnResultListener(buyResultCallback);
        userDetail.removeOnResultListener(buyResultCallback);

        super.dismiss();
        // payMethod 4 is not reported here; the card path calls the listener itself after this
        // returns.
        if (buyResultListener != null) {
            if (payMethod == 1) {
                buyResultListener.onPaySuccess(alipayOrder, AnalyticsEvents.PayType.ByAlipay);
            } else if (payMethod == 2) {
                buyResultListener.onPaySuccess(weixinOrder, AnalyticsEvents.PayType.ByWeixin);
            } else if (payMethod == 3) {
                buyResultListener.onPaySuccess(weixinOrder, AnalyticsEvents.PayType.ByDeduct);
            } else if (payMethod == 0) {
                buyResultListener.onCancel(cancelTag);
            }
            if (payMethod != 0) {
                // A completed payment refreshes the user detail. This dialog has already removed
                // its listener, so it does not react to that reply.
                this.userDetail.request();
            }
        }
    }

    @Override
    public void onClick(View view) {

        if (view == alipayOption) {
            // Requests a code only when there is no new result and none in flight, so repeated
            // clicks do not send duplicate buys.
            if (!alipayBuy.isNew() && !alipayBuy.isFetching()) {
                alipayBuy.request();
            }

            // Turns the Alipay pair to its second face and the Weixin pair back to its first, so
            // the two choices never both show their second face through clicks.
            this.flipToBack(alipayTop, alipayBottom);
            this.flipToFront(weixinTop, weixinBottom);
        } else if (view == weixinOption) {
            if (!weixinBuy.isNew() && !weixinBuy.isFetching()) {
                weixinBuy.request();
            }

            this.flipToFront(alipayTop, alipayBottom);
            this.flipToBack(weixinTop, weixinBottom);
        } else if (view == cardOption) {
            // The card dialog gets the same course, product, name and price. This one hides with
            // super.dismiss, which keeps its listeners and polling and reports nothing.
            CardPayDialog cardPayDialog = new CardPayDialog(getContext(),this.courseType,this.productId,this.courseName,this.totalAmount);
            cardPayDialog.setOnBuyResultListener(new PayCallback() {
                @Override
                public void onPaySuccess(StructQueryOrder order, AnalyticsEvents.PayType type) {
                    // payMethod 4 makes dismiss clean up without reporting, so the card result is
                    // reported once, as ByCard.
                    payMethod = 4;
                    dismiss();
                    buyResultListener.onPaySuccess(order, AnalyticsEvents.PayType.ByCard);
                }

                @Override
                public void onCancel(String orderId) {
                    // Uses super.show, so the listeners that are still registered are not added a
                    // second time and the balance is not fetched again.
                    PayDialog.super.show();
                }
            });
            cardPayDialog.show();
            super.dismiss();
        } else if (view == confirmButton) {
            // Full-balance payment: alipayBuy carries a deduction equal to the price, set by
            // updateAmount. The button is disabled so the request is sent once.
            alipayBuy.request();
            confirmButton.setText(R.string.pay_paying);
            confirmButton.setEnabled(false);
        } else if (view == deductCheckBox && userDetail.isNew()) {
            // CheckedTextView does not toggle itself on click. Until the balance has loaded there
            // is nothing to deduct, and updateAmount would read a missing balance.
            deductCheckBox.toggle();
            updateAmount(deductCheckBox.isChecked());
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_buy);
        setCancelable(true);

        alipayCodeImage = (ImageView) findViewById(R.id.code_alipay);
        weixinCodeImage = (ImageView) findViewById(R.id.code_weixin);
        courseText = (TextView) findViewById(R.id.course);
        priceText = (TextView) findViewById(R.id.price);
        alipayProgress = (ProgressBar) findViewById(R.id.wait_alipay);
        weixinProgress = (ProgressBar) findViewById(R.id.wait_weixin);
        alipayOption = findViewById(R.id.pay_by_alipay);
        weixinOption = findViewById(R.id.pay_by_weixin);
        cardOption = findViewById(R.id.pay_by_card);
        alipayTop = findViewById(R.id.top_alipay);
        alipayBottom = findViewById(R.id.bottom_alipay);
        weixinTop = findViewById(R.id.top_weixin);
        weixinBottom = findViewById(R.id.bottom_weixin);
        methodText = (TextView) findViewById(R.id.method);
        weixinIcon = findViewById(R.id.icon_weixin);
        balanceText = (TextView) findViewById(R.id.balance);
        deductCheckBox = (CheckedTextView) findViewById(R.id.deduct);
        confirmButton = (TextView) findViewById(R.id.confirm);
        needPayText = (TextView) findViewById(R.id.need_pay);
        methodList = findViewById(R.id.method_list);

        alipayOption.setOnClickListener(this);
        weixinOption.setOnClickListener(this);
        cardOption.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        // The two QR options start unfocusable; updateAmount makes them focusable once the balance
        // is known, unless the balance covers the whole price.
        alipayOption.setFocusable(false);
        weixinOption.setFocusable(false);
        deductCheckBox.setOnClickListener(this);
        // Hidden until updateAmount finds that the balance covers the price.
        confirmButton.setVisibility(View.INVISIBLE);

        courseText.setText(getContext().getString(R.string.pay_course) + courseName);

        balanceText.setText(getContext().getString(R.string.pay_balance_label));

        priceText.setText(getContext().getString(R.string.pay_price));
        priceText.append(new DecimalFormat("#.##").format(totalAmount));
        priceText.append(getContext().getString(R.string.pay_unit_yuan));

        deductCheckBox.setText(getContext().getString(R.string.pay_deduct));

        needPayText.setText(getContext().getString(R.string.pay_amount));

        // Centres the dialog at its content size on a transparent window background.
        WindowManager.LayoutParams wl = getWindow().getAttributes();
        wl.gravity = Gravity.CENTER;
        wl.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(wl);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * This listener gets onPaySuccess or onCancel from dismiss, and the ByCard success from the
     * card path.
     */
    public void setOnBuyResultListener(PayCallback listener) {
        this.buyResultListener = listener;
    }

    @Override
    public void show() {
        // super.show runs onCreate on the first show, so the views exist before updateBalance
        // writes to them.
        super.show();

        // Listeners are added on each show and removed in dismiss. The card path hides and reshows
        // through the super methods, so they stay added exactly once.
        alipayBuy.addOnResultListener(buyResultCallback);
        weixinBuy.addOnResultListener(buyResultCallback);
        deductBuy.addOnResultListener(buyResultCallback);
        alipayOrder.addOnResultListener(buyResultCallback);
        weixinOrder.addOnResultListener(buyResultCallback);
        userDetail.addOnResultListener(buyResultCallback);

        updateBalance();
    }
}
