/*
 * Shows a dialog for buying a VIP plan by scanning a payment QR code for one of two payment
 * channels. On creation it requests the plan list. That reply fills a radio group with one button
 * per plan and creates a QR struct pair for the checked plan; a pay button click fetches that
 * channel's QR and flips its card. A QR reply draws the code locally and starts a handler-driven
 * poll of that order's status, first after 3 s and then every 2 s. A paid status triggers a
 * user-detail refresh, which posts PaySuccessEvent and dismisses. A plan change stops polling and
 * replaces both QR structs. Every struct reply arrives through onResult, which tells the structs
 * apart by reference.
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
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import de.greenrobot.event.EventBus;
import app.list.RequestStruct;
import app.support.DisplayUtil;
import app.support.QrCode;
import tv.galsania.edu.art.R;
import tv.galsania.edu.art.struct.impl.StructGetQRCode;
import tv.galsania.edu.art.struct.impl.StructQueryVipOrder;
import tv.galsania.edu.art.struct.impl.StructUserDetail;
import tv.galsania.edu.art.struct.impl.StructVipList;

public class OpenVipDialog extends Dialog implements View.OnClickListener, RequestStruct.OnResultListener {

    /**
     * The constructor's context, used to build plan buttons, toasts and the privilege dialog.
     */
    public Context context;
    public CheckedTextView descView;
    public RadioGroup planGroup;

    /**
     * Order-status queries, one per channel, kept across plan changes; each QR reply rewrites its
     * id, so polling always follows the newest order.
     */
    public StructQueryVipOrder alipayOrder = new StructQueryVipOrder();
    public StructQueryVipOrder weixinOrder = new StructQueryVipOrder();
    /**
     * Null until the plan list arrives and replaced on every plan change; onClick and dismiss
     * check for null.
     */
    public StructGetQRCode alipayQr;
    public StructGetQRCode weixinQr;
    /**
     * Requested once a paid order status arrives; its reply closes the dialog.
     */
    public StructUserDetail userDetail = new StructUserDetail();
    public View alipayButton;
    public ImageView alipayCode;
    public ProgressBar alipayProgress;
    public View alipayTop;
    public View alipayBottom;
    public View weixinButton;
    public ImageView weixinCode;
    public View weixinIcon;
    public ProgressBar weixinProgress;
    public View weixinTop;
    public View weixinBottom;

    /**
     * Runs the status polls. Created without a looper argument, it posts to the looper of the
     * thread that constructs the dialog. Clearing all its callbacks is how QR replies, plan
     * changes and dismiss stop polling.
     */
    public Handler handler = new Handler();

    public StructVipList vipList = new StructVipList();

    /**
     * Image-load callbacks that use the qrcode value as an image URL and mirror the QR branches of
     * onResult. Completion shows the bitmap and starts polling; each failure loads the same URL
     * again through this listener, with no limit on attempts.
     */
    public ImageLoadingListener imageListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String s, View view) {

        }

        @Override
        public void onLoadingFailed(String s, View view, FailReason failReason) {
            // retry loading the QR code image
            if (view == alipayCode) {
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(alipayQr.mBean.datas.qrcode, alipayCode, imageListener);
                return;
            } else if (view == weixinCode) {
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(weixinQr.mBean.datas.qrcode, weixinCode, imageListener);
                return;
            }

        }

        @Override
        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
            // The view argument tells which channel finished; a view of neither channel returns
            // before the poll is touched.
            if (view == alipayCode) {
                alipayCode.setImageBitmap(bitmap);
                alipayProgress.setVisibility(View.INVISIBLE);
                alipayCode.setVisibility(View.VISIBLE);
                if (alipayQr.mBean != null)
                    alipayOrder.setId(alipayQr.mBean.datas.order_id);
            } else if (view == weixinCode) {
                weixinCode.setImageBitmap(bitmap);
                weixinProgress.setVisibility(View.INVISIBLE);
                weixinCode.setVisibility(View.VISIBLE);
                weixinIcon.setVisibility(View.VISIBLE);
                if (weixinQr.mBean != null)
                    weixinOrder.setId(weixinQr.mBean.datas.order_id);
            } else
                return;

            // Dropping every pending callback first leaves one poll chain, whose first status
            // query runs 3 s later.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(pollRunnable, 3000);
        }

        @Override
        public void onLoadingCancelled(String s, View view) {

        }
    };

    /**
     * One poll round: queries the order of each channel whose QR struct reports isNew(). The next
     * round is scheduled only from the order replies in onResult, never here.
     */
    public Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            if (alipayQr.isNew())
                alipayOrder.request();
            if (weixinQr.isNew())
                weixinOrder.request();
        }
    };

    /**
     * Views are looked up in onCreate, so the view fields stay null until the dialog is first
     * created.
     */
    public OpenVipDialog(Context context) {
        super(context, R.style.Dialog);

        this.context = context;
    }

    /**
     * Registers for the plan list and user detail, then starts the plan request before the
     * lookups. The plan reply uses planGroup, so it must arrive after this method has returned.
     * The order structs are registered in bindListeners.
     */
    public final void bindViews() {
        vipList.addOnResultListener(this);
        userDetail.addOnResultListener(this);
        vipList.request();
        weixinIcon = findViewById(R.id.icon_weixin);
        alipayProgress = (ProgressBar) findViewById(R.id.wait_alipay);
        weixinProgress = (ProgressBar) findViewById(R.id.wait_weixin);
        alipayCode = (ImageView) findViewById(R.id.code_alipay);
        weixinCode = (ImageView) findViewById(R.id.code_weixin);
        planGroup = (RadioGroup) findViewById(R.id.open_vip_tc_layout);
        alipayButton = findViewById(R.id.pay_by_alipay);
        weixinButton = findViewById(R.id.pay_by_weixin);

        alipayTop = findViewById(R.id.top_alipay);
        alipayBottom = findViewById(R.id.bottom_alipay);
        weixinTop = findViewById(R.id.top_weixin);
        weixinBottom = findViewById(R.id.bottom_weixin);

        descView = (CheckedTextView) findViewById(R.id.vip_tq_desc);
    }

    @Override
    public void onResult(RequestStruct obj, RequestStruct.ResultCode code, String errorMsg) {
        // Plan list reply: builds the buttons, then creates both QR structs without requesting
        // them; a pay button click requests them. Button ids equal list indexes, so with the
        // second button checked the id is 1 and list.get(1) supplies the plan; -1, nothing
        // checked, falls back to plan 0.
        if (obj == vipList && code == RequestStruct.ResultCode.Success) {
            populatePlans();
            int id = planGroup.getCheckedRadioButtonId();
            if (id == -1)
                id = 0;
            // The boolean selects the channel: true for the struct drawn into weixinCode, false
            // for the one drawn into alipayCode.
            weixinQr = new StructGetQRCode(vipList.mBean.list.get(id).ID, true);
            weixinQr.addOnResultListener(this);

            alipayQr = new StructGetQRCode(vipList.mBean.list.get(id).ID, false);
            alipayQr.addOnResultListener(this);
        } else if (obj == alipayQr && code == RequestStruct.ResultCode.Success) {
            // The qrcode string is encoded into a bitmap here rather than loaded. The order id
            // from the same reply becomes what alipayOrder queries.
            alipayCode.setImageBitmap(QrCode.encode(alipayQr.mBean.datas.qrcode));
            alipayProgress.setVisibility(View.INVISIBLE);
            alipayCode.setVisibility(View.VISIBLE);
            if (alipayQr.mBean != null)
                alipayOrder.setId(alipayQr.mBean.datas.order_id);
            // Clearing every callback restarts polling from this reply and drops a chain still
            // running for an earlier QR.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(pollRunnable, 3000);
        } else if (obj == weixinQr && code == RequestStruct.ResultCode.Success) {
            weixinCode.setImageBitmap(QrCode.encode(weixinQr.mBean.datas.qrcode));
            weixinProgress.setVisibility(View.INVISIBLE);
            weixinCode.setVisibility(View.VISIBLE);
            weixinIcon.setVisibility(View.VISIBLE);
            if (weixinQr.mBean != null)
                weixinOrder.setId(weixinQr.mBean.datas.order_id);
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(pollRunnable, 3000);
        } else if (obj == alipayOrder) {
            // A failed query is retried after 2 s, the same interval as an unpaid reply. Polling
            // therefore continues until a paid status arrives or the dialog is dismissed. Each
            // reschedule first drops a poll still pending from the other order's reply of the same
            // run, so a single chain runs.
            if (code != RequestStruct.ResultCode.Success) {
                handler.removeCallbacks(pollRunnable);
                handler.postDelayed(pollRunnable, 2000);
                return;
            }

            // order status "4": paid, refresh the user's details; otherwise keep polling
            if (alipayOrder.mBean.data.order_status.equals("4"))
                userDetail.request();
            else {
                handler.removeCallbacks(pollRunnable);
                handler.postDelayed(pollRunnable, 2000);
            }
        } else if (obj == weixinOrder) {
            // Same handling as the other channel's order reply: a failure or any status but "4"
            // polls again after 2 s, and "4" refreshes the user.
            if (code != RequestStruct.ResultCode.Success) {
                handler.removeCallbacks(pollRunnable);
                handler.postDelayed(pollRunnable, 2000);
                return;
            }

            if (weixinOrder.mBean.data.order_status.equals("4"))
                userDetail.request();
            else {
                handler.removeCallbacks(pollRunnable);
                handler.postDelayed(pollRunnable, 2000);
            }
        } else if (obj == userDetail) {
            // Reached only after a paid status. It runs whatever the result code is, and dismiss
            // stops polling.
            Toast.makeText(this.context, this.context.getString(R.string.open_vip_success), Toast.LENGTH_SHORT).show();
            EventBus.getDefault().post(new PaySuccessEvent(userDetail));
            dismiss();
        }
    }

    /**
     * Runs on every plan change. It turns both cards to the face flipToBack ends on, shows the
     * spinners and stops polling of the old orders. It then replaces both QR structs for the newly
     * checked plan without requesting them. The old structs keep this listener, but onResult
     * compares against the current fields, so their late replies match no branch.
     */
    public final void refreshQrCodes() {
        flipToBack(weixinTop, weixinBottom);
        flipToBack(alipayTop, alipayBottom);

        alipayProgress.setVisibility(View.VISIBLE);
        alipayCode.setVisibility(View.INVISIBLE);
        weixinProgress.setVisibility(View.VISIBLE);
        weixinCode.setVisibility(View.INVISIBLE);
        weixinIcon.setVisibility(View.INVISIBLE);

        handler.removeCallbacksAndMessages(null);

        int id = planGroup.getCheckedRadioButtonId();
        if (id == -1)
            id = 0;
        weixinQr = new StructGetQRCode(vipList.mBean.list.get(id).ID, true);
        weixinQr.addOnResultListener(this);

        alipayQr = new StructGetQRCode(vipList.mBean.list.get(id).ID, false);
        alipayQr.addOnResultListener(this);
    }

    /**
     * Second half of flipToBack, run once the second view is edge-on. It shows the first view,
     * hides the second and turns the first from -90° to 0° in 150 ms.
     */
    public static class FlipToBackRunnable implements Runnable {
        public final View frontView;
        public final View backView;

        public FlipToBackRunnable(OpenVipDialog dlg, View frontView, View backView) {
            this.frontView = frontView;
            this.backView = backView;
        }

        @Override
        public void run() {
            frontView.setVisibility(View.VISIBLE);
            backView.setVisibility(View.INVISIBLE);
            ViewCompat.setRotationY(frontView, -90f);
            ViewPropertyAnimatorCompat builder = ViewCompat.animate(frontView);
            builder.rotationY(0f);
            builder.setDuration(150L);
            builder.withEndAction(new FlipToBackEndRunnable(this));
            builder.start();
        }

        /**
         * Sets the first view's tag to 2, the finished state that makes later flipToBack calls
         * return early.
         */
        public static class FlipToBackEndRunnable implements Runnable {

            public final FlipToBackRunnable owner;

            public FlipToBackEndRunnable(FlipToBackRunnable owner) {
                this.owner = owner;
            }

            @Override
            public void run() {
                owner.frontView.setTag(2);
            }
        }
    }

    /**
     * Two-half card flip that ends with the first view visible and the second hidden; its state is
     * an Integer in the first view's tag. A null tag counts as 2, so on a fresh view this does
     * nothing. A flip that is running or done returns early, while one heading the other way (tag
     * 1 or 3) is interrupted.
     */
    public final void flipToBack(View front, View back) {
        // tag 4: flipping back, 2: flipped back (also the initial state)
        int state;
        if (front.getTag() == null)
            state = 2;
        else
            state = (Integer) front.getTag();

        if (state == 4 || state == 2)
            return;

        // Stops a half-flip still running on either view, so two animations don't drive the same
        // rotation.
        ViewCompat.animate(front).cancel();
        ViewCompat.animate(back).cancel();

        // Tagging before animating makes a repeated call during the 300 ms flip return early.
        front.setTag(4);
        front.setVisibility(View.INVISIBLE);
        back.setVisibility(View.VISIBLE);
        // First half: the second view turns from 0° to 90°, edge-on, in 150 ms; the end action
        // starts the second half.
        ViewCompat.setRotationY(back, 0f);
        ViewPropertyAnimatorCompat builder = ViewCompat.animate(back);
        builder.rotationY(90f);
        builder.setDuration(150L);
        builder.withEndAction(new FlipToBackRunnable(this, front, back));
        builder.start();
    }

    /**
     * Second half of flipToFront: hides the first view, shows the second and turns it from -90° to
     * 0° in 150 ms.
     */
    public static class FlipToFrontRunnable implements Runnable {
        public final View frontView;
        public final View backView;

        public FlipToFrontRunnable(OpenVipDialog dlg, View frontView, View backView) {
            this.frontView = frontView;
            this.backView = backView;
        }

        /**
         * Sets the first view's tag to 1, the finished state flipToFront checks.
         */
        public static class FlipToFrontEndRunnable implements Runnable {

            public final FlipToFrontRunnable owner;

            public FlipToFrontEndRunnable(FlipToFrontRunnable owner) {
                this.owner = owner;
            }

            @Override
            public void run() {
                owner.frontView.setTag(1);
            }
        }

        @Override
        public void run() {
            frontView.setVisibility(View.INVISIBLE);
            backView.setVisibility(View.VISIBLE);
            ViewCompat.setRotationY(backView, -90f);
            ViewPropertyAnimatorCompat builder = ViewCompat.animate(backView);
            builder.rotationY(0f);
            builder.setDuration(150L);
            builder.withEndAction(new FlipToFrontEndRunnable(this));
            builder.start();
        }
    }

    /**
     * Mirror of flipToBack that ends with the second view visible and the first hidden. A null tag
     * counts as 2, the state flipToBack leaves, so a fresh view does flip.
     */
    public final void flipToFront(View front, View back) {
        // tag 3: flipping to front, 1: flipped to front
        int state;
        if (front.getTag() == null)
            state = 2;
        else
            state = (Integer) front.getTag();

        if (state == 3 || state == 1)
            return;

        ViewCompat.animate(front).cancel();
        ViewCompat.animate(back).cancel();

        // The first view turns edge-on first, then FlipToFrontRunnable brings the second view in.
        front.setTag(3);
        front.setVisibility(View.VISIBLE);
        back.setVisibility(View.INVISIBLE);
        ViewCompat.setRotationY(front, 0f);
        ViewPropertyAnimatorCompat builder = ViewCompat.animate(front);
        builder.rotationY(90f);
        builder.setDuration(150L);
        builder.withEndAction(new FlipToFrontRunnable(this, front, back));
        builder.start();
    }

    /**
     * Uses the views found in bindViews, so onCreate calls it second.
     */
    public final void bindListeners() {
        alipayOrder.addOnResultListener(this);
        weixinOrder.addOnResultListener(this);

        alipayButton.setOnClickListener(this);
        weixinButton.setOnClickListener(this);

        descView.setOnClickListener(this);
        // Focusing the description unchecks the checked plan. Leaving it checks the first button
        // again when the group still reports a checked id. getChildAt takes the checked id as an
        // index, which holds because populatePlans gives each button its index as id.
        descView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (planGroup.getCheckedRadioButtonId() != -1)
                        ((RadioButton) planGroup.getChildAt(planGroup.getCheckedRadioButtonId())).setChecked(false);
                } else {
                    if (planGroup.getCheckedRadioButtonId() != -1)
                        ((RadioButton) planGroup.getChildAt(0)).setChecked(true);
                }
            }
        });
    }

    /**
     * Adds one button per plan in list order, with its index as id; onResult, refreshQrCodes and
     * the focus handlers rely on that. The first button is checked and focused. The transparent
     * button drawable hides the radio mark.
     */
    public final void populatePlans() {
        RadioButton button;
        for (int i = 0; i < vipList.mBean.list.size(); i++) {
            button = new RadioButton(context);
            if (i == 0) {
                button.setChecked(true);
                button.requestFocus();
            }
            button.setBackgroundResource(R.drawable.bg_opvip_button);

            // 200 dp wide and gap_huge tall; the top margin of 12 is in pixels, not converted.
            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(DisplayUtil.dpToPx(context, 200), context.getResources().getDimensionPixelSize(R.dimen.gap_huge));
            params.setMargins(0, 12, 0, 0);
            params.gravity = Gravity.CENTER;
            button.setLayoutParams(params);
            button.setTextColor(Color.BLACK);
            button.setGravity(Gravity.CENTER);
            button.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.text_min));
            button.setFocusable(true);
            button.setButtonDrawable(android.R.color.transparent);
            button.setText(vipList.mBean.list.get(i).title);
            button.setId(i);

            planGroup.addView(button);
        }

        // Set after the loop, so checking the first button while it is added does not refresh the
        // QR codes; from then on every plan change does.
        planGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                refreshQrCodes();
            }
        });

        for (int i = 0; i < planGroup.getChildCount(); i++) {
            // Focus moving onto a button checks it, so moving focus changes the plan. Leaving a
            // button makes it the left-focus target of the alipay pay button, so moving left from
            // there returns to the last plan focused.
            planGroup.getChildAt(i).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    if (b)
                        ((RadioButton) planGroup.getFocusedChild()).setChecked(true);

                    if (!b)
                        alipayButton.setNextFocusLeftId(view.getId());
                }
            });
        }
    }

    /**
     * Cancels pending polls and detaches from the QR and order structs, so no QR or order reply
     * updates a dismissed dialog. The QR structs exist only once the plan list has arrived.
     */
    @Override
    public void dismiss() {
        handler.removeCallbacksAndMessages(null);
        if (alipayQr != null) {
            alipayQr.removeOnResultListener(this);
            weixinQr.removeOnResultListener(this);
        }
        alipayOrder.removeOnResultListener(this);
        weixinOrder.removeOnResultListener(this);
        super.dismiss();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.pay_by_alipay:
                // Requests the QR only when isNew() is false and no fetch is running, so repeated
                // clicks start no second fetch. Before the plan list arrives the struct is null
                // and only the flip happens.
                if (alipayQr != null && !alipayQr.isNew() && !alipayQr.isFetching())
                    alipayQr.request();
                // Leaves alipayBottom showing and turns the other channel back to weixinTop.
                flipToFront(alipayTop, alipayBottom);
                flipToBack(weixinTop, weixinBottom);
                break;
            case R.id.pay_by_weixin:
                if (weixinQr != null && !weixinQr.isNew() && !weixinQr.isFetching())
                    weixinQr.request();
                flipToBack(alipayTop, alipayBottom);
                flipToFront(weixinTop, weixinBottom);
                break;
            case R.id.vip_tq_desc:
                // The picture comes with the plan list; before it has arrived there is none.
                if (vipList.isNew())
                    new VipPrivilegeDialog(context, vipList.mBean.pic).show();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before bindViews looks up its views.
        setContentView(R.layout.dialog_openvip);
        bindViews();
        bindListeners();

        // Centres the window and sizes it to its content; the transparent background leaves only
        // the layout's own drawing visible.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        getWindow().setAttributes(params);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Posted on the default EventBus once the user's details are refreshed after payment, carrying
     * that struct; OpenVipFragment posts the same type.
     */
    static public class PaySuccessEvent {
        public StructUserDetail userDetail;

        public PaySuccessEvent(StructUserDetail userDetail) {
            this.userDetail = userDetail;
        }
    }
}
