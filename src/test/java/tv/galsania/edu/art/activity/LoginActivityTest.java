/*
 * Drives LoginActivity's two pages, login and register, in Robolectric against the Backend API
 * replacement, through text entry, IME actions, keys, broadcasts and the QR dialog. setUp clears
 * the stored session and the struct cache before building the activity, so every test starts
 * logged out. Tests that need remote-style focus switch touch mode off and build their own
 * activity. page finds either page inside the ScrollerLayout, and waitFor waits on request structs
 * or on finishing. Looper idling runs timers such as the code countdown and the QR poll.
 */
package tv.galsania.edu.art.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.galsania.edu.art.Backend.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import androidx.test.platform.app.InstrumentationRegistry;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.dialog.LoginQrDialog;
import app.list.RequestStruct;
import app.support.PrefsStore;
import app.support.StructCache;
import tv.galsania.edu.art.Backend;
import tv.galsania.edu.art.R;
import tv.galsania.edu.art.widget.MyRadioButton;
import tv.galsania.edu.art.widget.MyRadioGroup;
import tv.galsania.edu.art.widget.ScrollerLayout;
import tv.galsania.edu.art.widget.ScrollerLogin;
import tv.galsania.edu.art.widget.ScrollerRegister;

/**
 * The login screen's two pages against the API replacement, driven as the remote drives them.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        Backend.server();
        PrefsStore.getInstance().clearSessionId();
        StructCache.getInstance().reset();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** The page of that class inside the activity's ScrollerLayout. */
    @SuppressWarnings("unchecked")
    private <T extends View> T page(Class<T> type) {
        // Depends on the layout's shape: the content root's first child, whose second child is the
        // scroller holding the pages. If that shape changes, this fails with a cast error or the
        // AssertionError below.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup scroller = (ViewGroup) root.getChildAt(1);
        for (int i = 0; i < scroller.getChildCount(); i++) {
            if (type.isInstance(scroller.getChildAt(i))) {
                return (T) scroller.getChildAt(i);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private ScrollerLogin login(String phone, String password) {
        // Fills both fields and clicks, so the page's own checks run first, as they would for a
        // user.
        ScrollerLogin page = page(ScrollerLogin.class);
        page.phoneInput.setText(phone);
        page.passwordInput.setText(password);
        page.loginButton.performClick();
        return page;
    }

    @Test
    public void goodLoginStoresTheSessionAndFinishesOk() throws Exception {
        // Both pages have drawn a QR code image once the activity is set up.
        assertNotNull(page(ScrollerLogin.class).qrCodeImage.getDrawable());
        assertNotNull(page(ScrollerRegister.class).qrCodeImage.getDrawable());
        login("13800000000", "123456");
        waitFor(activity::isFinishing);
        // A good phone login finishes with RESULT_OK and stores the session, the phone number as
        // username, and login type 1; the QR login test below ends with type 2.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertNotNull(PrefsStore.getInstance().getUserSessionId());
        assertEquals("13800000000", PrefsStore.getInstance().getUsername());
        assertEquals(1, PrefsStore.getInstance().getLoginType());
        // Both are asked for; their replies may already be in.
        assertNotEquals(RequestStruct.Status.Status_Init, StructCache.getInstance().getRecent().getStatus());
        assertNotEquals(RequestStruct.Status.Status_Init, StructCache.getInstance().getUserDetail().getStatus());
    }

    /** Focus given to the page goes on to its first field, so the keys reach the phone field. */
    @Test
    public void keysReachThePhoneField() {
        // Touch mode is turned off before a new activity is built, so focus behaves as it does
        // under a remote; the activity from setUp was built in touch mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The virtual keyboard map turns "138" into the key events a device sends for those
        // characters.
        for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents("138".toCharArray())) {
            activity.dispatchKeyEvent(key);
        }
        assertEquals("138", page(ScrollerLogin.class).phoneInput.getText().toString());
    }

    @Test
    public void doneOnThePasswordLogsIn() throws Exception {
        ScrollerLogin page = page(ScrollerLogin.class);
        page.phoneInput.setText("13800000000");
        page.passwordInput.setText("123456");
        // IME_ACTION_DONE on the password field starts the same login as the button.
        page.passwordInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void wrongPasswordKeepsTheScreenWithTheMessage() throws Exception {
        ScrollerLogin page = login("13800000000", "000000");
        // No longer fetching covers both success and failure; the asserts that follow require the
        // failure path.
        waitFor(() -> !page.loginStruct.isFetching());
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, page.contentView.getVisibility());
        // The tip is compared with a literal rather than a string resource, unlike the local
        // checks in the other tests.
        assertEquals("密码错误", page.tipView.getText().toString());
        assertNull(PrefsStore.getInstance().getUserSessionId());
    }

    @Test
    public void shortPasswordShowsTheTipAndSendsNothing() {
        // Five characters fail the page's own check: the tip shows, loginStruct stays lazy because
        // nothing is sent, and focus goes to the password field.
        ScrollerLogin page = login("13800000000", "12345");
        assertEquals(activity.getString(R.string.login_tip_wrong_password), page.tipView.getText().toString());
        assertTrue(page.loginStruct.isLazy());
        assertTrue(page.passwordInput.hasFocus());
    }

    @Test
    public void registerWithTheServersCodeLogsIn() throws Exception {
        String phone = "13911112222";
        ScrollerRegister page = page(ScrollerRegister.class);
        page.phoneInput.requestFocus();
        page.phoneInput.setText(phone);
        // Moving focus off the phone field is what the wait below depends on: checkUsernameStruct
        // must have returned before send code is clicked.
        page.passwordInput.requestFocus();
        waitFor(() -> page.checkUsernameStruct.isReturned());
        page.sendCodeButton.performClick();
        waitFor(() -> page.verifyCodeStruct.isReturned());
        assertTrue(page.verifyCodeStruct.isNew());
        // Right after the code is sent, the button counts down from 59; after 61 s of virtual time
        // it reads send code again.
        assertEquals(activity.getString(R.string.login_send_again, 59), page.sendCodeButton.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(activity.getString(R.string.login_send_code), page.sendCodeButton.getText().toString());

        page.passwordInput.setText("abcdef");
        // lastCode reads the code the API replacement issued for this phone, so the registration
        // passes its code check.
        page.codeInput.setText(Backend.server().lastCode(phone));
        page.registerButton.performClick();
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertNotNull(PrefsStore.getInstance().getUserSessionId());
    }

    @Test
    public void receiverFinishesOnThePhonesLogin() {
        activity.sendBroadcast(new Intent("tv.galsania.edu.art.LOGIN_SUCCESS"));
        // Running the looper delivers the broadcast to the activity's receiver, which finishes the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sendCodeRefusesABadOrRegisteredPhoneAndRegisterShowsTheServersRefusal() throws Exception {
        ScrollerRegister page = page(ScrollerRegister.class);
        // A number starting with 2 is refused with the wrong-phone tip.
        page.phoneInput.setText("23800000000");
        page.sendCodeButton.performClick();
        assertEquals(activity.getString(R.string.login_tip_wrong_phone), page.tipView.getText().toString());

        page.phoneInput.requestFocus();
        // 13800000000 is the account the login tests use, so the username check finds it
        // registered; send code then shows the exist tip, and verifyCodeStruct stays lazy.
        page.phoneInput.setText("13800000000");
        page.passwordInput.requestFocus();
        waitFor(() -> page.checkUsernameStruct.isReturned());
        page.sendCodeButton.performClick();
        assertEquals(activity.getString(R.string.login_tip_exist_phone), page.tipView.getText().toString());
        assertTrue(page.verifyCodeStruct.isLazy());

        page.phoneInput.requestFocus();
        // An unregistered number passes the username check, but code 000000 is refused: the
        // reply's text shows in the tip, the screen stays, and the loading view is hidden.
        page.phoneInput.setText("13911113333");
        page.passwordInput.requestFocus();
        waitFor(() -> page.checkUsernameStruct.isNew());
        page.passwordInput.setText("abcdef");
        page.codeInput.setText("000000");
        page.registerButton.performClick();
        waitFor(() -> page.registerStruct.isReturned());
        assertFalse(activity.isFinishing());
        assertEquals("验证码错误", page.tipView.getText().toString());
        assertNotEquals(View.VISIBLE, page.loadingView.getVisibility());
    }

    @Test
    public void qrLoginCompletesAfterTheConfirmPage() throws Exception {
        // The init session is requested first, because the confirm call below is made under
        // getInitSessionId.
        StructCache.getInstance().getSession().request();
        waitFor(() -> StructCache.getInstance().getSession().isReturned());
        ScrollerLogin page = page(ScrollerLogin.class);

        // Closing the dialog before the first poll sends no check.
        page.weixinLoginButton.performClick();
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(page.loginCheckStruct.isLazy());

        page.weixinLoginButton.performClick();
        LoginQrDialog dialog = (LoginQrDialog) ShadowDialog.getLatestDialog();
        // Waits for the QR image; then 2 s bring the first poll, whose reply leaves the screen
        // open because nothing has been confirmed yet.
        waitFor(() -> dialog.qrCodeView.getDrawable() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> page.loginCheckStruct.isReturned());
        assertFalse(activity.isFinishing());

        // The phone opens the page the QR code leads to; the next poll completes the login.
        Backend.get("/login/confirm?PHPSESSID=" + PrefsStore.getInstance().getInitSessionId());
        // The next poll, 2 s later, sees the confirmation; login type 2 marks a QR login, against
        // 1 for a phone login.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(2, PrefsStore.getInstance().getLoginType());
    }

    /** Sent back to the login page before the scroll to the register page ends, the layout ends there. */
    @Test
    public void backToTheLoginPageBeforeTheScrollEndsStaysThere() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Focusing the register page and then at once the login page starts a scroll and reverses
        // it before it ends.
        ScrollerLogin login = page(ScrollerLogin.class);
        ScrollerLayout layout = (ScrollerLayout) login.getParent();
        page(ScrollerRegister.class).requestFocus();
        login.requestFocus();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // computeScroll is called by hand to apply the scroller's position once the virtual time
        // has passed; the layout must rest at page 0 with no horizontal offset.
        layout.computeScroll();
        assertEquals(0, layout.getCurrentPage());
        assertEquals(0, layout.getScrollX());

        // The same case through the layout's own calls: a scroll to page 1 followed at once by a
        // switch to page 0.
        layout.scrollToPage(1);
        layout.switchToPage(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        layout.computeScroll();
        assertEquals(0, layout.getCurrentPage());
        assertEquals(0, layout.getScrollX());
    }

    /** Down onto a radio group with nothing checked lands on its button. */
    @Test
    public void downReachesARadioGroupWithNothingChecked() {
        ScrollerLogin page = page(ScrollerLogin.class);
        MyRadioGroup group = new MyRadioGroup(activity);
        MyRadioButton radio = new MyRadioButton(activity);
        radio.setText("A");
        group.addView(radio);
        ((ViewGroup) page.weixinLoginButton.getParent()).addView(group);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(radio, ((ScrollerLayout) page.getParent()).focusSearch(page.weixinLoginButton, View.FOCUS_DOWN));
    }
}
