/*
 * Shows a register page with a QR code image and phone, password and verification-code fields.
 * When the phone field loses focus, a username check is sent, and its error state later blocks
 * sending a code or registering. The send-code button validates the phone, requests a code and
 * runs a 60-step countdown on countdownHandler, using the button's focusability as the flag for a
 * running countdown. Registering checks every field and sends registerStruct; on success
 * resultListener sets RESULT_OK and finishes the hosting Activity. Listeners and pending messages
 * are added on attach and removed on detach, and a stopped countdown resumes on the next attach.
 */
package tv.galsania.edu.art.widget;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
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
import android.widget.Toast;

import app.analytics2.AnalyticsEvents;
import app.list.RequestStruct;
import app.support.ViewRecycler;
import app.home.widget.PageChildLayout;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.service.HttpServer;
import tv.galsania.edu.art.struct.impl.StructCheckUsername;
import tv.galsania.edu.art.struct.impl.StructRegisterByPhone;
import tv.galsania.edu.art.struct.impl.StructVerifyCode;

/**
 * 注册页面，显示注册二维码以及注册信息输入框
 */
public class ScrollerRegister extends PageChildLayout implements View.OnClickListener {

    public EditText phoneInput;
    public EditText passwordInput;
    public EditText codeInput;
    public TextView registerButton;
    public TextView sendCodeButton;
    public TextView tipView;
    public LoadingView loadingView;
    public View contentView;
    public ImageView qrCodeImage;
    /**
     * The three requests share resultListener, which is registered only while the view is
     * attached.
     */
    public StructRegisterByPhone registerStruct = new StructRegisterByPhone();
    public StructVerifyCode verifyCodeStruct = new StructVerifyCode();
    /**
     * Sent on every focus loss of the phone field. Its isResultError flag blocks both
     * submitRegister and code sending.
     */
    public StructCheckUsername checkUsernameStruct = new StructCheckUsername();
    /**
     * Seconds left in the send-code countdown. It is set to 60 on each send and kept across
     * detach, so the countdown can resume.
     */
    public int countdown;

    public ScrollerRegister(Context context) {
        this(context, null);
    }

    public ScrollerRegister(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScrollerRegister(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView(context);
    }

    /**
     * Next moves from phone to password to code, and Done in the code field submits. Returning
     * false keeps the default key handling.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            if (view == phoneInput && actionId == EditorInfo.IME_ACTION_NEXT) { //next
                passwordInput.requestFocus();
            } else if (view == passwordInput && actionId == EditorInfo.IME_ACTION_NEXT) { //next
                codeInput.requestFocus();
            } else if (view == codeInput && actionId == EditorInfo.IME_ACTION_DONE) { //done
                submitRegister();
            }
            return false;
        }
    };

    /**
     * When the phone field loses focus, a username check is sent with whatever text it holds, even
     * an empty one. Any field that loses focus then goes back to TYPE_NULL, and the password mask
     * is re-applied because changing the input type can replace it.
     */
    public OnFocusChangeListener focusListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (v == phoneInput && !hasFocus) {
                String phone = phoneInput.getText().toString();
                checkUsernameStruct.setPhone(phone);
                checkUsernameStruct.request();
            }
            if (!hasFocus && v instanceof EditText) {
                ((EditText) v).setInputType(InputType.TYPE_NULL);
                passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        }
    };

    /**
     * Called once from the three-argument constructor. Every other method relies on the views
     * found here.
     */
    public final void initView(Context context) {
        FrameLayout.inflate(getContext(), R.layout.layout_register, this);
        qrCodeImage = (ImageView) findViewById(R.id.qrcode);
        phoneInput = (EditText) findViewById(R.id.register_phone);
        passwordInput = (EditText) findViewById(R.id.register_password);
        codeInput = (EditText) findViewById(R.id.code);
        registerButton = (TextView) findViewById(R.id.register);
        sendCodeButton = (TextView) findViewById(R.id.send_code);
        loadingView = (LoadingView) findViewById(R.id.loading);
        contentView = findViewById(R.id.content);
        tipView = (TextView) findViewById(R.id.tip);

        // The tip stays VISIBLE and is shown only through its alpha, so the fades never touch
        // visibility.
        tipView.setVisibility(View.VISIBLE);
        ViewCompat.setAlpha(tipView, 0.0f);

        // TYPE_NULL keeps the keyboard closed when a field only gains focus. onClick sets each
        // field's real type.
        phoneInput.setInputType(InputType.TYPE_NULL);
        passwordInput.setInputType(InputType.TYPE_NULL);
        codeInput.setInputType(InputType.TYPE_NULL);
        phoneInput.setOnClickListener(this);
        passwordInput.setOnClickListener(this);
        codeInput.setOnClickListener(this);
        phoneInput.setOnFocusChangeListener(focusListener);
        passwordInput.setOnFocusChangeListener(focusListener);
        codeInput.setOnFocusChangeListener(focusListener);
        phoneInput.addTextChangedListener(inputWatcher);
        passwordInput.addTextChangedListener(inputWatcher);
        codeInput.addTextChangedListener(inputWatcher);
        phoneInput.setOnEditorActionListener(editorActionListener);
        passwordInput.setOnEditorActionListener(editorActionListener);
        codeInput.setOnEditorActionListener(editorActionListener);
        registerButton.setOnClickListener(this);
        sendCodeButton.setOnClickListener(this);
    }

    public final void showTip(View view, int res) {
        showTip(view, getResources().getString(res));
    }

    /**
     * Offsets the tip by the field's top minus the tip's measured height, then fades it in over
     * 500 ms. For example, a 200 px top and a 40 px tip give 160.
     */
    public final void showTip(View view, String tips) {
        ViewCompat.setAlpha(tipView, 0.0f);
        ViewCompat.setTranslationY(tipView, view.getTop() - tipView.getMeasuredHeight());
        tipView.setText(tips);

        ViewPropertyAnimatorCompat animatorBuilder = ViewCompat.animate(tipView);
        animatorBuilder.alpha(1.0f);
        animatorBuilder.setDuration(500L);
        animatorBuilder.start();

        // An earlier tip's pending fade is dropped, so this tip gets its full 5000 ms.
        tipView.removeCallbacks(hideTipRunnable);
        tipView.postDelayed(hideTipRunnable, 5000);
    }

    /**
     * Display width less gap_huge and login_arrows_width. For example, 1920 - 60 - 100 = 1760.
     */
    @Override
    public int computeScreenWidth() {
        WindowManager wm = (WindowManager) getContext()
                .getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getWidth() - getResources().getDimensionPixelOffset(R.dimen.gap_huge)
                - getResources().getDimensionPixelOffset(R.dimen.login_arrows_width);
    }

    /**
     * Stops at the first failed check, with a tip and focus: empty phone, phone not exactly 11
     * characters, phone flagged by the username check, empty password, password outside 6 to 16
     * characters, empty code. Only input that passes all six is sent, with the loading text shown.
     */
    public final void submitRegister() {
        String phone = phoneInput.getText().toString();
        String password = passwordInput.getText().toString();
        String code = codeInput.getText().toString();

        if (phone.isEmpty()) {
            showTip(phoneInput, R.string.login_tip_empty_phone);
            phoneInput.requestFocus();
        } else if (phone.length() != 11) {
            showTip(phoneInput, R.string.login_tip_wrong_phone);
            phoneInput.requestFocus();
        } else if (checkUsernameStruct.isResultError()) {
            showTip(phoneInput, R.string.login_tip_exist_phone);
            phoneInput.requestFocus();
        } else if (password.isEmpty()) {
            showTip(passwordInput, R.string.login_tip_empty_password);
            passwordInput.requestFocus();
        } else if (password.length() < 6 || password.length() > 16) {
            showTip(passwordInput, R.string.login_tip_wrong_password);
            passwordInput.requestFocus();
        } else if (code.isEmpty()) {
            showTip(codeInput, R.string.login_tip_empty_code);
            codeInput.requestFocus();
        } else {
            registerStruct.setRegisterInfo(phone, password, code);
            registerStruct.request();
            loadingView.setLoading(R.string.login_registering);

            AnalyticsEvents.onRegister(getContext(), AnalyticsEvents.LoginType.ByKeybord);
        }
    }

    /**
     * Any edit in any of the three fields fades the tip at once.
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

    public final void fadeOutTip() {
        ViewPropertyAnimatorCompat animatorBuilder = ViewCompat.animate(tipView);
        animatorBuilder.alpha(0.0f);
        animatorBuilder.setDuration(500L);
        animatorBuilder.start();
    }

    /**
     * Loads the register QR code and subscribes resultListener to all three requests.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        HttpServer.showRegisterQrCode(getContext(), qrCodeImage);
        registerStruct.addOnResultListener(resultListener);
        verifyCodeStruct.addOnResultListener(resultListener);
        checkUsernameStruct.addOnResultListener(resultListener);
        // A countdown stopped at detach goes on; the button is unfocusable only while one runs.
        if (!sendCodeButton.isFocusable()) {
            countdownHandler.sendEmptyMessage(0);
        }
    }

    /**
     * The send-code branch checks the phone as submitRegister does, and also requires a leading
     * '1', so '21234567890' is refused here. On success it sets countdown to 60, sends the first
     * tick at once, focuses the code field and makes the button unfocusable.
     */
    @Override
    public void onClick(View v) {
        if (v == registerButton) {
            submitRegister();
        } else if (v == sendCodeButton) {
            String phone = phoneInput.getText().toString();

            if (phone.isEmpty()) {
                showTip(phoneInput, R.string.login_tip_empty_phone);
                phoneInput.requestFocus();
            } else if (phone.length() != 11 || phone.charAt(0) != '1') {
                showTip(phoneInput, R.string.login_tip_wrong_phone);
                phoneInput.requestFocus();
            } else if (checkUsernameStruct.isResultError()) {
                showTip(phoneInput, R.string.login_tip_exist_phone);
            } else {
                verifyCodeStruct.setPhone(phone);
                verifyCodeStruct.request();
                countdown = 60;
                countdownHandler.sendEmptyMessage(0);
                codeInput.requestFocus();
                sendCodeButton.setFocusable(false);

                Toast.makeText(getContext(), R.string.login_code_sent, Toast.LENGTH_SHORT).show();

                AnalyticsEvents.onSendVerifyCode(getContext(), AnalyticsEvents.LoginType.ByKeybord);
            }
        } else if (v == phoneInput) {
            phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
            InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(phoneInput, 0);
            Editable etext = phoneInput.getText();
            if (etext instanceof Spannable) {
                Selection.setSelection(etext, etext.length());
            }
        } else if (v == passwordInput) {
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(passwordInput, 0);
            Editable etext = passwordInput.getText();
            if (etext instanceof Spannable) {
                Selection.setSelection(etext, etext.length());
            }
        } else if (v == codeInput) {
            // The visible-password variation shows the code as typed, unlike the masked password
            // field.
            codeInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(codeInput, 0);
            Editable etext = codeInput.getText();
            if (etext instanceof Spannable) {
                Selection.setSelection(etext, etext.length());
            }
        }
    }

    /**
     * Removes the listeners, the pending tip fade and the countdown ticks. countdown and the
     * button's focusable flag are left as they are, which lets onAttachedToWindow resume the
     * countdown.
     */
    @Override
    public void onDetachedFromWindow() {
        ViewRecycler.recycleView(qrCodeImage);
        registerStruct.removeOnResultListener(resultListener);
        verifyCodeStruct.removeOnResultListener(resultListener);
        checkUsernameStruct.removeOnResultListener(resultListener);
        tipView.removeCallbacks(hideTipRunnable);
        countdownHandler.removeMessages(0);
        super.onDetachedFromWindow();
    }

    public Runnable hideTipRunnable = new Runnable() {
        @Override
        public void run() {
            fadeOutTip();
        }
    };

    /**
     * Only registerStruct results are acted on; check and code results reach this listener but
     * change nothing. A failed register hides the loading status, shows the content and shows the
     * server message above the phone field.
     */
    public RequestStruct.OnResultListener resultListener = new RequestStruct.OnResultListener() {
        @Override
        public void onResult(RequestStruct struct, RequestStruct.ResultCode code, String message) {
            if (struct == registerStruct) {
                if (code == RequestStruct.ResultCode.Success) {
                    ((Activity) getContext()).setResult(Activity.RESULT_OK);
                    ((Activity) getContext()).finish();
                } else {
                    loadingView.hideStatus();
                    contentView.setVisibility(VISIBLE);
                    showTip(phoneInput, message);
                }
            }
        }
    };

    /**
     * Each message 0 with countdown above 0 decrements it, shows the new value and posts the next
     * tick 1000 ms later. At 0 it restores the send text and focusability. Starting from 60, the
     * button shows 59 down to 0, one per second, and resets on the following tick, about 60 s
     * after sending.
     */
    public Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                if (countdown > 0) {
                    countdown--;
                    sendCodeButton.setText(getContext().getString(R.string.login_send_again, countdown));
                    countdownHandler.sendEmptyMessageDelayed(0, 1000);
                } else {
                    sendCodeButton.setText(getContext().getString(R.string.login_send_code));
                    sendCodeButton.setFocusable(true);
                }
            }
        }
    };
}
