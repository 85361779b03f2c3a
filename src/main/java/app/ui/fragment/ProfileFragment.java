/*
 * Runs the profile tab. It shows the nickname, balances and a masked phone from the cached user
 * detail, lets the nickname be edited in place, and offers a twelve-face avatar picker, two charge
 * dialogs, logout and a VIP action. updateInfo fills the views once the detail struct holds data,
 * and again whenever a detail request succeeds through resultListener. That listener is attached
 * in onViewCreated and detached in onDestroyView. Charge and card-charge successes re-request the
 * detail so the new balance reaches the screen. The chosen face is kept in PrefsStore as "face_"
 * plus its grid position and read back into selectedFace when the view is created.
 */
package app.ui.fragment;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.text.Selection;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;

import roboguice.inject.InjectView;

import app.analytics2.AnalyticsEvents;
import app.dialog.CardChargeDialog;
import app.dialog.ChargeDialog;
import app.home.widget.ProfileView;
import app.list.RequestStruct;
import app.pay.PayManager;
import app.support.ImageLoader;
import app.support.PrefsStore;
import app.support.StructCache;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.activity.LoginActivity;
import tv.galsania.edu.art.struct.impl.StructLogin;
import tv.galsania.edu.art.struct.impl.StructLogout;
import tv.galsania.edu.art.struct.impl.StructModifyUserinfo;
import tv.galsania.edu.art.struct.impl.StructQueryOrder;
import tv.galsania.edu.art.struct.impl.StructUserDetail;

public class ProfileFragment extends TrackedFragment implements View.OnClickListener {

    /**
     * Shared cached instance: updateInfo reads its mBean.data fields, and both charge listeners
     * call request() on it to refresh the balances.
     */
    public StructUserDetail userDetail = StructCache.getInstance().getUserDetail();

    public StructLogout logoutStruct = StructCache.getInstance().getLogout();

    /**
     * Each fragment has its own instance, so resultListener can tell a nickname update apart by
     * reference.
     */
    public StructModifyUserinfo modifyUserInfo = new StructModifyUserinfo();

    /**
     * Nickname sent with the last modify request. It is copied into the cached detail only when
     * that request succeeds.
     */
    public String pendingNick;

    @InjectView(R.id.profile)
    public ProfileView profileView;

    @InjectView(R.id.info_nick)
    public TextView nickText;

    @InjectView(R.id.info_balance)
    public TextView balanceText;

    @InjectView(R.id.info_balance_card)
    public TextView balanceCardText;

    @InjectView(R.id.info_phone)
    public TextView phoneText;

    @InjectView(R.id.charge)
    public ImageView chargeButton;

    @InjectView(R.id.card_charge)
    public ImageView cardChargeButton;

    @InjectView(R.id.logout)
    public ImageView logoutButton;

    @InjectView(R.id.list)
    public RecyclerView faceList;

    @InjectView(R.id.card_vip)
    public ImageView vipButton;

    @Inject
    public LayoutInflater layoutInflater;

    public FaceAdapter faceAdapter;

    /**
     * Grid position of the chosen face, or -1 when none is stored. It decides which cell shows the
     * selection mark.
     */
    public int selectedFace = -1;

    public PayManager paymentManager = PayManager.getInstance();

    /**
     * Both callbacks are empty, so payment outcomes leave this page unchanged.
     */
    public PayManager.OnPayListener paymentListener = new PayManager.OnPayListener() {
        @Override
        public void onPaySuccess(PayManager.PayInfo info) {
            
        }

        @Override
        public void onPayFail(String msg) {
        }
    };

    public class FaceViewHolder extends RecyclerView.ViewHolder implements View.OnFocusChangeListener, View.OnClickListener {
        public TextView selectedMark;

        public ImageView faceImage;
        
        public FaceViewHolder(View v) {
            super(v);

            faceImage = (ImageView) v.findViewById(R.id.image);
            selectedMark = (TextView) v.findViewById(R.id.select);

            faceImage.setOnFocusChangeListener(this);
            faceImage.setOnClickListener(this);
            // bringToFront moves the image to the top of its parent's drawing order, so when it
            // grows on focus it is drawn over its siblings.
            faceImage.bringToFront();
        }

        @Override
        public void onClick(View v) {
            // The stored key is "face_" plus the position, for example "face_7". loadSelectedFace
            // strips the same form, and the adapter uses it for drawable names.
            PrefsStore.getInstance().putFace("face_" + getLayoutPosition());
            AnalyticsEvents.onChangeFace(getActivity(), getLayoutPosition());
            selectedFace = getLayoutPosition();
            // A full refresh moves the mark: on rebind the old cell hides it and the new one shows
            // it.
            faceAdapter.notifyDataSetChanged();
            profileView.refreshProfile();
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // enlarge the focused face, restore it when focus leaves
            ViewPropertyAnimatorCompat animator = ViewCompat.animate(faceImage);
            float scale = hasFocus ? 1.2f : 1f;
            animator.scaleX(scale);
            animator.scaleY(scale);
            animator.start();
        }
    }

    public class FaceAdapter extends RecyclerView.Adapter<FaceViewHolder> {

        @Override
        public FaceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = layoutInflater.inflate(R.layout.item_profile_face, parent, false);
            return new FaceViewHolder(view);
        }

        @Override
        public void onBindViewHolder(FaceViewHolder holder, int position) {
            // Only the position equal to selectedFace shows the mark; with -1, no cell does.
            holder.selectedMark.setVisibility(selectedFace == position ? View.VISIBLE : View.INVISIBLE);

            // Drawables are looked up by name, so position 3 looks for face_3. getIdentifier
            // returns 0 when no such drawable exists, and the image is then left untouched.
            int resId = getResources().getIdentifier("face_" + position, "drawable", getActivity().getPackageName());
            if (resId != 0) {
                ImageLoader.displayResourceSized(getActivity(), holder.faceImage, resId, R.dimen.profile_face_pick_size, R.dimen.profile_face_pick_size);
            }
        }

        @Override
        public int getItemCount() {
            // The count is fixed at twelve, so only positions 0 to 11 and drawables face_0 to
            // face_11 are ever asked for.
            return 12;
        }

    }

    public ChargeDialog.ChargeResultListener chargeListener = new ChargeDialog.ChargeResultListener() {
        @Override
        public void onChargeOrder(StructQueryOrder detail, AnalyticsEvents.PayType payType, int amount) {
            Toast.makeText(getActivity(), R.string.detail_charge_success, Toast.LENGTH_LONG).show();

            AnalyticsEvents.onChargeSuccess(getActivity(), payType, amount);
            // Re-requesting the detail lets resultListener call updateInfo with the new balance
            // once the request succeeds.
            userDetail.request();
        }

        @Override
        public void onCancel() {
        }
    };

    public CardChargeDialog.ChargeResultListener cardChargeListener = new CardChargeDialog.ChargeResultListener() {
        @Override
        public void onSuccess(int amount) {
            Toast.makeText(getActivity(), getString(R.string.card_charge_money, amount), Toast.LENGTH_LONG).show();
            // The amount is multiplied by 100 before logging, the same scaling OrderListFragment
            // applies to order prices, so 50 is logged as 5000.
            AnalyticsEvents.onCardChargeSuccess(getActivity(), amount * 100);
            userDetail.request();
        }

        @Override
        public void onCancel() {
        }
    };
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_personal_profile, container, false);
    }

    public RequestStruct.OnResultListener resultListener = new RequestStruct.OnResultListener() {
        @Override
        public void onResult(RequestStruct request, RequestStruct.ResultCode result, String reason) {

            // Failures are ignored: the field keeps the typed text and pendingNick is not applied.
            if (result != RequestStruct.ResultCode.Success) {
                return;
            }

            // Requests are told apart by reference. This works because modifyUserInfo is this
            // fragment's own instance and userDetail is the cached one.
            if (request == modifyUserInfo) {
                // Only the cached value changes here; the text view already shows the new
                // nickname, set when focus left it.
                userDetail.mBean.data.nick = pendingNick;
            } else if (request == userDetail) {
                updateInfo();
            }
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        profileView.showDecoration(false);
        
        chargeButton.setOnClickListener(this);
        cardChargeButton.setOnClickListener(this);
        logoutButton.setOnClickListener(this);
        nickText.setOnFocusChangeListener(nickFocusListener);
        nickText.setOnClickListener(this);
        // TYPE_NULL keeps the soft keyboard away while the nickname merely has focus. The click
        // handler switches it to text input.
        nickText.setInputType(InputType.TYPE_NULL);

        loadSelectedFace();
        // Four columns with vertical orientation, not reversed, so the 12 faces fill 3 rows.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 4, GridLayoutManager.VERTICAL, false);
        faceList.setLayoutManager(layoutManager);
        faceList.setHasFixedSize(true);
        faceAdapter = new FaceAdapter();
        faceList.setAdapter(faceAdapter);

        // Attached here and detached in onDestroyView, so results never reach the views of a
        // destroyed layout.
        userDetail.addOnResultListener(resultListener);
        modifyUserInfo.addOnResultListener(resultListener);
        // Fills the views now from whatever the cache holds. If the cache is empty, the views wait
        // for a later successful detail request.
        updateInfo();

        vipButton.setOnClickListener(this);
    }

    // Registered for the fragment's life, as OrderListFragment is: the pager destroys this view in
    // the transaction that creates the order page, so a release there dropped the order page's.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        paymentManager.register(this, paymentListener);
    }

    @Override
    public void onDestroy() {
        paymentManager.release();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Removal mirrors the adds in onViewCreated, since both structs outlive the view.
        userDetail.removeOnResultListener(resultListener);
        modifyUserInfo.removeOnResultListener(resultListener);

        super.onDestroyView();
    }

    public final void showChargeDialog() {
        ChargeDialog dialog = new ChargeDialog(getActivity());
        dialog.setOnChargeResultListener(chargeListener);
        dialog.show();
    }

    public final void showCardChargeDialog() {
        CardChargeDialog dialog = new CardChargeDialog(getActivity());
        dialog.setOnChargeResultListener(cardChargeListener);
        dialog.show();
    }

    public final boolean ensureLoggedIn() {
        // A fresh StructLogin is built for each check.
        StructLogin login = new StructLogin();
        
        if (login.needLogin()) {
            // Request code 1 opens the login screen and the caller skips its dialog. Nothing here
            // reopens the dialog after login.
            startActivityForResult(new Intent(getActivity(), LoginActivity.class), 1);
            return false;
        }
        
        return true;
    }

    public View.OnFocusChangeListener nickFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Leaving the field returns it to TYPE_NULL, so the next focus does not raise the
            // keyboard.
            if (v == nickText && hasFocus == false) {
                nickText.setInputType(InputType.TYPE_NULL);
            }

            // Edits are handled only once the user detail holds data, because the comparison needs
            // the stored nickname.
            if (!hasFocus && userDetail.isNew()) {
                String nick = nickText.getText().toString();
                // An empty or unchanged entry restores the stored nickname without a request. For
                // example, clearing the field and moving away puts the old name back.
                if (nick.isEmpty() || nick.equals(userDetail.mBean.data.nick)) {
                    nickText.setText(userDetail.mBean.data.nick);
                } else {
                    pendingNick = nick;
                    nickText.setText(nick);
                    modifyUserInfo.setNick(nick);
                    modifyUserInfo.request();
                    
                    AnalyticsEvents.onChangeNick(getActivity());
                }
            }
        }
    };

    public final void updateInfo() {
        
        // Nothing is shown until the detail struct holds data, so mBean.data is not read before
        // then.
        if (!userDetail.isNew()) {
            return;
        }
        
        nickText.setText(userDetail.mBean.data.nick);
        balanceText.setText(getString(R.string.profile_balance, userDetail.mBean.data.money));
        balanceCardText.setText(getString(R.string.profile_balance_card, userDetail.mBean.data.card));

        String phone = userDetail.mBean.data.phone;       
        // Only an 11-character phone is masked and appended, so "13812345678" becomes
        // "138****5678"; any other length, or null, shows the label alone.
        if (phone == null || phone.length() != 11) {
            phoneText.setText(getString(R.string.profile_phone));
        } else {
            phoneText.setText(getString(R.string.profile_phone) + phone.substring(0, 3) + "****" + phone.substring(7, 11));
        }
    }

    public final void loadSelectedFace() {
        String face = PrefsStore.getInstance().getFace();
        if (face == null) {
            return;
        }
        
        // Strips the "face_" prefix written by the face click, so "face_7" gives 7.
        String picId = face.substring("face_".length());
        if (picId == null) {
            return;
        }

        selectedFace = Integer.valueOf(picId);
    }

    @Override
    public void onClick(View v) {
        if (v == chargeButton) {
            // The click is logged whether or not the user is logged in, because the analytics call
            // sits outside the check.
            if (ensureLoggedIn()) {
                showChargeDialog();
            }

            AnalyticsEvents.onClickCharge(getActivity());

        } else if (v == cardChargeButton) {
            if (ensureLoggedIn()) {
                showCardChargeDialog();
            }

            AnalyticsEvents.onClickCardCharge(getActivity());

        } else if (v == logoutButton) {

            // The toast, cache reset, logging and finish all follow request() at once, and no
            // result listener is attached to logoutStruct here.
            logoutStruct.request();
    
            Toast.makeText(getActivity(), R.string.profile_quit_success, Toast.LENGTH_SHORT).show();

            userDetail.reset();

            AnalyticsEvents.onLogout(getActivity());

            getActivity().finish();

        } else if (v == nickText) {
            // The input type is switched to text first, because the field stays TYPE_NULL until it
            // is clicked.
            nickText.setInputType(InputType.TYPE_CLASS_TEXT);

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(nickText, 0);

            CharSequence text = nickText.getText();
            // When the text is spannable, as an editable field's text is, the cursor moves to the
            // end of the current nickname.
            if (text instanceof Spannable) {
                Spannable spanText = (Spannable) text;
                Selection.setSelection(spanText, text.length());
            }
            
        } else if (v == vipButton) {
            paymentManager.openVip();
        }
    }
}
