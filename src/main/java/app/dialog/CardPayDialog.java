/*
 * Shows a card-balance payment for one course, with the course name, the price, the user's
 * balance, a confirm button and a charge button. With addOrPay 0, confirm first creates an order
 * through addOrderCard; otherwise the given id is paid directly. One resultListener, attached in
 * show and detached in dismiss, chains the requests: add the order, pay it, then query it. A
 * successful query sets resultCode to 4 and dismisses. dismiss then reports to the PayCallback,
 * and reports success only for code 4.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;

import app.analytics2.AnalyticsEvents;
import app.list.RequestStruct;
import app.support.StructCache;
import tv.galsania.edu.art.R;
import tv.galsania.edu.art.struct.base.StructBase;
import tv.galsania.edu.art.struct.impl.StructAddOrderCard;
import tv.galsania.edu.art.struct.impl.StructPayOrderCard;
import tv.galsania.edu.art.struct.impl.StructQueryOrder;
import tv.galsania.edu.art.struct.impl.StructUserDetail;

public class CardPayDialog extends Dialog implements View.OnClickListener{
    private TextView courseView;
    private TextView priceView;
    private TextView balanceView;
    private TextView confirmButton;
    private TextView chargeButton;
    private View waitView;
    private double price;
    private StructUserDetail userDetail;
    private StructAddOrderCard addOrderCard;
    private StructPayOrderCard payOrderCard;
    private StructQueryOrder queryOrder;
    private String courseName;
    private String orderId;
    private PayCallback buyResultListener;
    /**
     * 0 until the order query succeeds, when it becomes 4; dismiss picks which callback to call
     * from this value.
     */
    private int resultCode;
    private String cancelArg;

    /**
     * addOrPay 0 passes nameOrId to StructAddOrderCard and leaves orderId null; any other value
     * takes nameOrId as an existing order id and leaves addOrderCard null, so for example (1,
     * "A1", ...) makes confirm pay order "A1" at once.
     */
    public CardPayDialog(Context context,int addOrPay, String nameOrId,String courseName,double price) {
        super(context, R.style.Dialog);
        // Taken from StructCache rather than created, unlike the other three structs; its balance
        // field is what confirm checks against price.
        userDetail = StructCache.getInstance().getUserDetail();
        payOrderCard =new StructPayOrderCard();
        queryOrder = new StructQueryOrder();

        this.price = price;
        this.courseName = courseName;

        if (addOrPay == 0) {
            this.addOrderCard = new StructAddOrderCard(nameOrId);
        }
        else{
            this.orderId = nameOrId;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_card_pay);

        setCancelable(true);

        this.courseView = (TextView) findViewById(R.id.course);
        priceView = (TextView) findViewById(R.id.price);
        balanceView = (TextView) findViewById(R.id.balance);
        confirmButton = (TextView) findViewById(R.id.confirm);
        chargeButton = (TextView) findViewById(R.id.charge);
        waitView = findViewById(R.id.wait);

        confirmButton.setOnClickListener(this);
        chargeButton.setOnClickListener(this);

        courseView.setText(courseName);
        balanceView.setText(getContext().getString(R.string.card_balance));
        priceView.setText(getContext().getString(R.string.pay_price));
        // "#.##" keeps at most two decimals and drops trailing zeros, so 20.0 shows as "20" and
        // 3.14159 as "3.14".
        priceView.append(new DecimalFormat("#.##").format(price));
        priceView.append(getContext().getString(R.string.pay_unit_yuan));

        // Centres the dialog at its content size; the transparent background leaves only the
        // layout's own drawing visible.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lp);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void setOnBuyResultListener(PayCallback l) {
        this.buyResultListener = l;
    }

    private Handler handler = new Handler();

    @Override
    public void show() {
        super.show();
        // Listeners are attached on every show, including the re-show after charging, so the
        // balance and order results reach resultListener only while the dialog is up.
        userDetail.addOnResultListener(resultListener);
        if(addOrderCard != null){
            addOrderCard.addOnResultListener(resultListener);
        }

        queryOrder.addOnResultListener(resultListener);
        payOrderCard.addOnResultListener(resultListener);

        // Either starts a user-detail fetch or fills the balance straight away; a fetch fills it
        // later through resultListener.
        updateBalanceView();
    }

    @Override
    public void dismiss() {
        // Detaches everything before the window goes, so no request result can touch the views
        // afterwards.
        handler.removeCallbacksAndMessages(null);
        userDetail.removeOnResultListener(resultListener);
        if(addOrderCard != null){
            addOrderCard.removeOnResultListener(resultListener);
        }

        queryOrder.removeOnResultListener(resultListener);
        payOrderCard.removeOnResultListener(resultListener);
        super.dismiss();
        if (buyResultListener != null) {
            // Only a successful order query sets 4; any other close, such as a back press on this
            // cancelable dialog, goes to onCancel.
            if(resultCode == 4){
                buyResultListener.onPaySuccess(queryOrder, AnalyticsEvents.PayType.ByCard);
            } else {
                buyResultListener.onCancel(cancelArg);
            }
            // resultCode is only ever 0 or 4 here, so user detail is fetched again only after a
            // payment, to pick up the reduced balance.
            if(resultCode !=0){
                 userDetail.request();
            }
        }
    }


    public final void showChargeDialog() {
        CardChargeDialog dlg = new CardChargeDialog(getContext());
        dlg.setOnChargeResultListener(chargeListener);
        dlg.show();
    }

    /**
     * Both outcomes show this dialog again, which reattaches the listeners and refreshes the
     * balance; on success the fetch is started first, so the re-show finds it running and waits
     * for its result.
     */
    private CardChargeDialog.ChargeResultListener chargeListener = new CardChargeDialog.ChargeResultListener() {
        @Override
        public void onSuccess(int charged) {
            userDetail.request();
            show();
        }

        @Override
        public void onCancel() {
            show(); // re-show
        }
    };

    @Override
    public void onClick(View view) {
        if (view == this.confirmButton) {
            // Ignored until userDetail.isNew() holds, since the balance compared below is read
            // from its bean.
            if(!userDetail.isNew())
                return;
            // The balance string is parsed to a double, so a card of "15" against a price of 20
            // toasts and stops before any request.
            if(Double.valueOf(userDetail.mBean.data.card) < price){
                Toast.makeText(getContext(), R.string.card_pay_not_enough_balance,Toast.LENGTH_SHORT).show();
                return;
            }

            StructBase struct;
            // A null orderId means the order must be created first; resultListener then keeps its
            // id and pays it.
            if(orderId == null){
                struct = addOrderCard;
            } else {
                payOrderCard.setOrderId(orderId);
                struct = payOrderCard;
            }

            struct.request();
            // Confirm stays disabled and the wait view stays up until the chain ends; a failure in
            // resultListener restores both.
            confirmButton.setText(R.string.pay_paying);
            confirmButton.setEnabled(false);
            waitView.setVisibility(View.VISIBLE);
            waitView.requestFocus();

        } else if (view == this.chargeButton) {
            // Dialog's own dismiss is used, so the overridden one is skipped: listeners stay
            // attached and no pay callback fires while the charge dialog is open.
            super.dismiss();
            showChargeDialog();
        }
    }

    /**
     * A lazy or failed user detail is fetched. While a fetch is running nothing is shown; its
     * result, unless a failure, calls back here.
     */
    private void updateBalanceView() {
        if (userDetail.isLazy() || userDetail.isError()) {
            userDetail.request();
        } else if (!userDetail.isFetching()) {
            balanceView.setText(getContext().getString(R.string.card_balance));
            balanceView.append(userDetail.mBean.data.card);
            balanceView.append(getContext().getString(R.string.pay_unit_yuan));
        }
    }

    /**
     * Each success moves to the next request and returns. A failure of add, pay or query falls
     * through, which hides the wait view, toasts the message and re-enables confirm. Results from
     * other structs are ignored.
     */
    private RequestStruct.OnResultListener resultListener = new RequestStruct.OnResultListener() {
        @Override
        public void onResult(RequestStruct struct, RequestStruct.ResultCode resultCode, String message) {
            if (struct == userDetail) {
                // A failed fetch is not asked again here, which would repeat without end; the
                // next show asks again.
                if (!userDetail.isError()) {
                    updateBalanceView();
                }
                return;
            } else if (struct == addOrderCard) {
                if (resultCode == RequestStruct.ResultCode.Success) {
                    // Kept, so a confirm after a failed payment pays this order again rather
                    // than creating another.
                    orderId = addOrderCard.mBean.orderinfo.order_id;
                    payOrderCard.setOrderId(orderId);
                    payOrderCard.request();
                    return;
                }
            } else if (struct == payOrderCard) {
                if (resultCode == RequestStruct.ResultCode.Success) {
                    // The query uses the id that was just paid, whether it was passed in or kept
                    // from the add step.
                    queryOrder.setId(orderId!=null?orderId:addOrderCard.mBean.orderinfo.order_id);
                    queryOrder.request();
                    return;
                }
            } else if (struct == queryOrder) {
                if (resultCode == RequestStruct.ResultCode.Success) {
                    // Qualified because the parameter named resultCode shadows the field.
                    CardPayDialog.this.resultCode = 4;
                    dismiss();
                    return;
                }
            } else {
                return;
            }
            waitView.setVisibility(View.INVISIBLE);
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            confirmButton.setText(R.string.pay_confirm);
            confirmButton.setEnabled(true);
        }
    };


}
