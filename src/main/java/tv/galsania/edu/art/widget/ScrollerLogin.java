/*
 * Shows a login page with a QR code image and phone and password fields. It checks the entered
 * values and sends a login request, or it opens a QR dialog and polls a login check every 2000 ms
 * while that dialog shows. Both requests report to one result listener. On success that listener
 * sets RESULT_OK, finishes the hosting Activity (so the context must be an Activity) and then
 * requests the recent and user-detail structs. The listener, animators and pending callbacks are
 * set up on attach and torn down on detach, so this view handles results only while attached.
 */
package tv.galsania.edu.art.widget;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.analytics2.AnalyticsEvents;
import app.dialog.LoginQrDialog;
import app.list.RequestStruct;
import app.support.StructCache;
import app.support.ViewRecycler;
import app.home.widget.PageChildLayout;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.service.HttpServer;
import tv.galsania.edu.art.struct.impl.StructLogin;
import tv.galsania.edu.art.struct.impl.StructLoginCheck;
import tv.galsania.edu.art.struct.impl.StructRecent;
import tv.galsania.edu.art.struct.impl.StructUserDetail;

/**
 * 登录页面，显示登录二维码以及账户密码输入框
 */
public class ScrollerLogin extends PageChildLayout implements View.OnClickListener, View.OnFocusChangeListener {

    public ImageView qrCodeImage;
    public EditText phoneInput;
    public EditText passwordInput;
    public TextView loginButton;
    public TextView weixinLoginButton;
    public View arrowsView;
    public TextView modeText;
    public ImageView arrowLeft;
    public ImageView arrowRight;
    public TextView tipView;
    public LoadingView loadingView;
    public View contentView;
    /**
     * Login request. Its result reaches resultListener only while the view is attached.
     */
    public StructLogin loginStruct = new StructLogin();
    /**
     * Polled by loginCheckRunnable while the QR dialog shows. It shares resultListener with
     * loginStruct, and the listener tells the two apart by identity.
     */
    public StructLoginCheck loginCheckStruct = new StructLoginCheck();
    /**
     * Shared instances taken from StructCache. resultListener re-requests both after either login
     * path succeeds.
     */
    public StructRecent recentStruct = StructCache.getInstance().getRecent();
    public StructUserDetail userDetailStruct = StructCache.getInstance().getUserDetail();
    /**
     * Created once in initView, then started or cancelled by the two mode methods.
     */
    public ObjectAnimator rightArrowAnimator;
    public ObjectAnimator leftArrowAnimator;
    /**
     * Built with no Looper argument, so it posts to the thread that constructs the view.
     * onDetachedFromWindow clears every post still pending on it.
     */
    public Handler handler = new Handler();
    /** The QR dialog last opened; polling goes on only while it shows. */
    public Dialog qrDialog;

    public ScrollerLogin(Context context) {
        this(context, null);
    }

    public ScrollerLogin(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScrollerLogin(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView(context);
    }

    /**
     * Each run sends a single check request. Further runs are posted from resultListener after a
     * failed check, not by this runnable.
     */
    public Runnable loginCheckRunnable = new Runnable() {
        @Override
        public void run() {
            loginCheckStruct.request();
        }
    };

    /**
     * Next in the phone field moves to the password field, and Done in the password field submits.
     * Returning false leaves the key's default handling in place.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            if (view == phoneInput && actionId == EditorInfo.IME_ACTION_NEXT) { //next
                passwordInput.requestFocus();
            } else if (view == passwordInput && actionId == EditorInfo.IME_ACTION_DONE) { //done
                submitLogin();
            }
            return false;
        }
    };

    /**
     * Called once from the three-argument constructor. Every listener and mode method relies on
     * the views found here.
     */
    public final void initView(Context context){
        FrameLayout.inflate(context, R.layout.layout_login, this);
        qrCodeImage = (ImageView) findViewById(R.id.qrcode);
        phoneInput = (EditText) findViewById(R.id.login_phone);
        passwordInput = (EditText) findViewById(R.id.login_password);
        loginButton = (TextView) findViewById(R.id.login);
        weixinLoginButton = (TextView) findViewById(R.id.login_weixin);
        modeText = (TextView) findViewById(R.id.indicator);
        arrowLeft = (ImageView) findViewById(R.id.arrow_left);
        arrowRight = (ImageView) findViewById(R.id.arrow_right);
        arrowsView = findViewById(R.id.arrows);
        tipView = (TextView) findViewById(R.id.tip);
        loadingView = (LoadingView) findViewById(R.id.loading);
        contentView = findViewById(R.id.content);

        // The tip stays VISIBLE and is shown or hidden only through its alpha, so the fade
        // animations never toggle visibility.
        tipView.setVisibility(View.VISIBLE);
        ViewCompat.setAlpha(tipView, 0.0f);
        rightArrowAnimator = createRightArrowAnimator();
        leftArrowAnimator = createLeftArrowAnimator();

        // TYPE_NULL keeps the soft keyboard from opening when a field only gains focus. onClick
        // sets the real type, and onFocusChange puts TYPE_NULL back.
        phoneInput.setInputType(InputType.TYPE_NULL);
        passwordInput.setInputType(InputType.TYPE_NULL);
        phoneInput.setOnClickListener(this);
        phoneInput.setOnFocusChangeListener(this);
        passwordInput.setOnClickListener(this);
        passwordInput.setOnFocusChangeListener(this);
        phoneInput.addTextChangedListener(inputWatcher);
        passwordInput.addTextChangedListener(inputWatcher);
        phoneInput.setOnEditorActionListener(editorActionListener);
        passwordInput.setOnEditorActionListener(editorActionListener);
        loginButton.setOnClickListener(this);
        weixinLoginButton.setOnClickListener(this);
    }

    public final void showTip(View view, int res){
        showTip(view, getResources().getString(res));
    }

    /**
     * Places the tip by translationY at the field's top minus the tip's measured height, then
     * fades it in over 500 ms. For example, a field at top 200 px and a 40 px tip give 160. The
     * tip must already be measured for this offset to fit.
     */
    public final void showTip(View view, String tips){
        ViewCompat.setAlpha(tipView, 0.0f);
        ViewCompat.setTranslationY(tipView, view.getTop() - tipView.getMeasuredHeight());
        tipView.setText(tips);

        ViewPropertyAnimatorCompat animatorBuilder = ViewCompat.animate(tipView);
        animatorBuilder.alpha(1.0f);
        animatorBuilder.setDuration(500L);
        animatorBuilder.start();

        // The tip fades again after 5000 ms unless it is faded earlier by typing. An earlier tip's
        // pending fade is dropped first.
        tipView.removeCallbacks(hideTipRunnable);
        tipView.postDelayed(hideTipRunnable, 5000);
    }

    /**
     * When shown, the page enters register mode with the right arrow bouncing. When hidden, it
     * enters login mode with the left arrow bouncing.
     */
    @Override
    public void onPageShown(boolean shown) {
        if(shown){
            showRegisterMode();
        }
        else {
            showLoginMode();
        }
    }

    /**
     * Default display width less gap_huge. For example, 1920 minus a 60 px gap gives 1860.
     */
    @Override
    public int computeScreenWidth() {
        WindowManager wm = (WindowManager) getContext()
                .getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getWidth() - getResources().getDimensionPixelOffset(R.dimen.gap_huge);
    }

    /**
     * Checks run in order and stop at the first failure, which gets a tip and focus: empty phone,
     * phone not exactly 11 characters, empty password, password outside 6 to 16 characters. A
     * 10-digit phone or a 5-character password stops here. Input that passes all four checks is
     * sent, and the content stays hidden behind the loading view until resultListener answers.
     */
    public final void submitLogin(){
        String phone = phoneInput.getText().toString();
        String password = passwordInput.getText().toString();

        if(phone.isEmpty()){
            showTip(phoneInput, R.string.login_tip_empty_phone);
            phoneInput.requestFocus();
        }
        else if(phone.length() != 11){
            showTip(phoneInput, R.string.login_tip_wrong_phone);
            phoneInput.requestFocus();
        }
        else if(password.isEmpty()){
            showTip(passwordInput, R.string.login_tip_empty_password);
            passwordInput.requestFocus();
        }
        else if(password.length() < 6 || password.length() > 16){
            showTip(passwordInput, R.string.login_tip_wrong_password);
            passwordInput.requestFocus();
        }
        else {
            loginStruct.setLoginInfo(phone, password);
            loginStruct.request();
            loadingView.setLoading(R.string.login_logining);
            contentView.setVisibility(INVISIBLE);

            AnalyticsEvents.onLogin(getContext(), AnalyticsEvents.LoginType.ByKeybord);
        }
    }

    /**
     * Any edit in either field fades the current tip at once instead of waiting for
     * hideTipRunnable.
     */
    public TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            fadeOutTip();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    public final void fadeOutTip(){
        ViewPropertyAnimatorCompat animatorBuilder = ViewCompat.animate(tipView);
        animatorBuilder.alpha(0.0f);
        animatorBuilder.setDuration(500L);
        animatorBuilder.start();
    }

    /**
     * Page width less the arrows view and gap_huge. arrowsView must be measured, or its width
     * counts as zero.
     */
    @Override
    public int getPageScrollWidth() {
        return getPageWidth() - arrowsView.getMeasuredWidth() - getResources().getDimensionPixelSize(R.dimen.gap_huge);
    }

    /**
     * Slides the left arrow from 0 to minus gap_mid and back. REVERSE mode with INFINITE repeats
     * makes it bounce until it is cancelled.
     */
    public final ObjectAnimator createLeftArrowAnimator(){
        PropertyValuesHolder animatorValues = PropertyValuesHolder.ofFloat("translationX", 0, -getResources().getDimensionPixelOffset(R.dimen.gap_mid));
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(arrowLeft, animatorValues);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        return animator;
    }

    /**
     * Mirror of the left animator: it moves right by gap_mid and back, repeating until cancelled.
     */
    public final ObjectAnimator createRightArrowAnimator(){
        PropertyValuesHolder animatorValues = PropertyValuesHolder.ofFloat("translationX", 0, getResources().getDimensionPixelOffset(R.dimen.gap_mid));
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(arrowRight, animatorValues);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        return animator;
    }

    /**
     * Cancels the hidden arrow's animator before starting the visible one, so only one arrow moves
     * at a time.
     */
    public final void showRegisterMode(){
        modeText.setText(R.string.login_register);
        arrowRight.setVisibility(VISIBLE);
        arrowLeft.setVisibility(GONE);
        leftArrowAnimator.cancel();
        rightArrowAnimator.start();
    }

    public final void showLoginMode(){
        modeText.setText(R.string.login);
        arrowRight.setVisibility(GONE);
        arrowLeft.setVisibility(VISIBLE);
        rightArrowAnimator.cancel();
        leftArrowAnimator.start();
    }

    /**
     * Each attach starts in register mode, loads the login QR code into qrCodeImage and subscribes
     * resultListener to both requests.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        showRegisterMode();
        HttpServer.showLoginQrCode(getContext(), qrCodeImage);
        loginStruct.addOnResultListener(resultListener);
        loginCheckStruct.addOnResultListener(resultListener);
    }

    /**
     * A click on the phone or password field switches it to a real input type, opens the keyboard
     * on it and moves the cursor to the end of its text.
     */
    @Override
    public void onClick(View v) {
        if (v == loginButton) {
            submitLogin();
        } else if (v == weixinLoginButton) {
            // A new dialog is made on each click and stored so resultListener can check and
            // dismiss it. Dismissing it drops a pending poll. The first poll goes out 2000 ms
            // after the dialog shows.
            Dialog dialog = new LoginQrDialog(getContext());
            qrDialog = dialog;
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                handler.removeCallbacks(loginCheckRunnable);
                }
            });
            dialog.show();
            handler.postDelayed(loginCheckRunnable, 2000);
        } else if (v == phoneInput) {
            phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
            InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(phoneInput, 0);
            Editable etext = phoneInput.getText();
            if (etext instanceof Spannable) {
                Selection.setSelection(etext, etext.length());
            }
        } else if (v == passwordInput) {
            // Text class with the password variation, so typed characters stay masked.
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(passwordInput, 0);
            Editable etext = passwordInput.getText();
            if (etext instanceof Spannable) {
                Selection.setSelection(etext, etext.length());
            }
        }
    }

    /**
     * Undoes what onAttachedToWindow and the QR dialog set up. removeCallbacksAndMessages(null)
     * also drops any pending loginCheckRunnable.
     */
    @Override
    public void onDetachedFromWindow() {
        rightArrowAnimator.cancel();
        leftArrowAnimator.cancel();
        ViewRecycler.recycleView(qrCodeImage);
        loginStruct.removeOnResultListener(resultListener);
        loginCheckStruct.removeOnResultListener(resultListener);
        tipView.removeCallbacks(hideTipRunnable);
        handler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    public Runnable hideTipRunnable = new Runnable() {
        @Override
        public void run() {
            fadeOutTip();
        }
    };

    /**
     * Requests are told apart by identity. Either successful path sets RESULT_OK, finishes the
     * Activity and falls through to refresh recentStruct and userDetailStruct. Failures and
     * unknown structs return before that refresh.
     */
    public RequestStruct.OnResultListener resultListener = new RequestStruct.OnResultListener() {
        @Override
        public void onResult(RequestStruct struct, RequestStruct.ResultCode code, String message) {
            if(struct == loginStruct){
                if(code == RequestStruct.ResultCode.Success) {
                    ((Activity)getContext()).setResult(Activity.RESULT_OK);
                    ((Activity)getContext()).finish();
                }
                else {
                    // A failed login restores the form, shows the server message above the phone
                    // field and moves focus to the login button.
                    loadingView.hideStatus();
                    contentView.setVisibility(VISIBLE);
                    showTip(phoneInput, message);
                    loginButton.requestFocus();
                    return;
                }
            }
            else if(struct == loginCheckStruct){
                if(code == RequestStruct.ResultCode.Success) {
                    // qrDialog is set by the weixin button click, which is the only place
                    // loginCheckRunnable gets posted.
                    qrDialog.dismiss();
                    ((Activity)getContext()).setResult(Activity.RESULT_OK);
                    ((Activity)getContext()).finish();

                    AnalyticsEvents.onLogin(getContext(), AnalyticsEvents.LoginType.BySwipe);
                }
                else {
                    // A failed check keeps polling every 2000 ms while the dialog shows.
                    if (qrDialog.isShowing()) {
                        handler.postDelayed(loginCheckRunnable, 2000);
                    }
                    return;
                }
            }
            else {
                return;
            }
            recentStruct.request();
            userDetailStruct.request();
        }
    };

    /**
     * Registered only on the two fields, so the EditText cast holds. Losing focus returns the
     * field to TYPE_NULL and re-applies the password mask, because changing the input type can
     * replace the transformation method.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            ((EditText) v).setInputType(InputType.TYPE_NULL);
            passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }
}
