/*
 * Offers the same VIP plans as a DialogFragment, but pays through PayManager instead of QR codes.
 * onCreate registers for the plan list and user-detail replies, requests the plans and registers a
 * pay listener. The plan reply adds one button per plan, and clicking a button starts a payment
 * for that plan. A successful payment refreshes the user's details, whose reply posts
 * OpenVipDialog.PaySuccessEvent and dismisses; onDestroy removes the listeners and releases
 * PayManager.
 */
package app.dialog;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import de.greenrobot.event.EventBus;
import app.pay.PayManager;
import app.list.RequestStruct;
import app.support.DisplayUtil;
import tv.galsania.edu.art.R;
import tv.galsania.edu.art.struct.impl.StructUserDetail;
import tv.galsania.edu.art.struct.impl.StructVipList;

public class OpenVipFragment extends DialogFragment implements View.OnClickListener, RequestStruct.OnResultListener {

    public View vipDescView;
    public ViewGroup planGroup;

    public StructVipList vipList = new StructVipList();
    /**
     * Its own rather than StructCache's, so only the refresh after a payment reaches onResult and
     * not one that another screen or the pay dialog makes. The listener added in onCreate is
     * removed again in onDestroy.
     */
    public StructUserDetail userDetail = new StructUserDetail();

    /**
     * Shared instance, registered with this fragment and payListener in onCreate and released in
     * onDestroy.
     */
    public PayManager payManager = PayManager.getInstance();
    public PayManager.OnPayListener payListener = new PayManager.OnPayListener() {
        @Override
        public void onPaySuccess(PayManager.PayInfo payInfo) {
            // The userDetail reply posts PaySuccessEvent and dismisses; dismissing here already
            // would remove its listener in onDestroy before that reply came.
            userDetail.request();
        }

        // A failed payment changes nothing, and the plan buttons stay usable.
        @Override
        public void onPayFail(String s) {

        }
    };

    /**
     * Button ids equal list indexes, which onClick uses to pick the plan; here a click pays
     * instead of only selecting.
     */
    public final void populatePlans() {
        RadioButton button;
        for (int i = 0; i < vipList.mBean.list.size(); i++) {
            button = new RadioButton(getActivity());
            if (i == 0) {
                button.setChecked(true);
                button.requestFocus();
            }
            button.setBackgroundResource(R.drawable.bg_opvip_button_dangbei);

            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(DisplayUtil.dpToPx(getActivity(), 200), getContext().getResources().getDimensionPixelSize(R.dimen.gap_huge));
            params.setMargins(0, 12, 0, 0);
            params.gravity = Gravity.CENTER;
            button.setLayoutParams(params);
            button.setTextColor(Color.BLACK);
            button.setGravity(Gravity.CENTER);
            button.setTextSize(getContext().getResources().getDimensionPixelSize(R.dimen.text_min));
            button.setFocusable(true);
            button.setButtonDrawable(android.R.color.transparent);
            button.setText(vipList.mBean.list.get(i).title);
            button.setId(i);
            button.setOnClickListener(this);

            planGroup.addView(button);
        }
    }

    public final void bindViews(View content) {
        planGroup = (ViewGroup) content.findViewById(R.id.open_vip_tc_layout);
        vipDescView = content.findViewById(R.id.vip_tq_desc);
        vipDescView.setOnClickListener(this);
    }

    @Override
    public void onResult(RequestStruct obj, RequestStruct.ResultCode code, String errorMsg) {
        // Failed replies are dropped without retry, so a failed plan request leaves the group
        // empty.
        if (obj == vipList) {
            if (code == RequestStruct.ResultCode.Success) {
                populatePlans();
            }

        } else if (obj == userDetail) {
            if (code == RequestStruct.ResultCode.Success) {
                EventBus.getDefault().post(new OpenVipDialog.PaySuccessEvent(userDetail));
                dismiss();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards each activity result to PayManager before the default handling.
        payManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        if (view == vipDescView)
            new VipPrivilegeDialog(getContext(), vipList.mBean.pic).show();
        else {
            // The plan list is indexed only when vipList reports isNew().
            if (!vipList.isNew())
                return;
            StructVipList.StructBean.DataBean bean = vipList.mBean.list.get(view.getId());
            // The price string becomes a double, so "30" gives 30.0; text that is not a number
            // makes parseDouble throw NumberFormatException.
            payManager.pay(new PayManager.PayInfo(0, bean.ID, bean.title, bean.desc, Double.parseDouble(bean.price)));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        new LoadingDialog();
        super.onCreate(savedInstanceState);
        vipList.addOnResultListener(this);
        userDetail.addOnResultListener(this);
        vipList.request();
        // setStyle has effect only before the dialog is created, so it runs here.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar_MinWidth);
        payManager.register(this, payListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().getWindow();
        getDialog().requestWindowFeature(STYLE_NO_TITLE);
        // Views are bound here because the layout exists only from this call on; plan buttons are
        // added to planGroup later, when the list arrives.
        View view = inflater.inflate(R.layout.dialog_openvip_dangbei, container);
        bindViews(view);

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return view;
    }

    @Override
    public void onDestroy() {
        // With userDetail's listener removed, a refresh still pending when the fragment is
        // destroyed is no longer delivered.
        vipList.removeOnResultListener(this);
        userDetail.removeOnResultListener(this);
        payManager.release();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
