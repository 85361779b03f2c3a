/*
 * Exercises the personal centre's four pages (profile, favourites, notices and orders) against the
 * backend. Each test that needs an account calls newUser(), which registers a fresh phone number
 * over HTTP, logs the app in and keeps the session id for direct server queries. open() builds the
 * activity, and page() moves to a tab by focusing its radio button and checks which pager index
 * became current. Server-side changes such as markPaid, addBalance or adding a favourite are made
 * before or during a test, and the screens are then waited on until their requests return.
 */
package tv.galsania.edu.art.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.galsania.edu.art.Backend.waitFor;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.dialog.CardChargeDialog;
import app.dialog.ChargeDialog;
import app.dialog.MessageDialog;
import app.dialog.OpenVipDialog;
import app.dialog.PayDialog;
import app.home.widget.ProfileView;
import app.support.PrefsStore;
import app.support.StructCache;
import app.ui.fragment.FavouriteFragment;
import app.ui.fragment.NoticeFragment;
import app.ui.fragment.OrderListFragment;
import app.ui.fragment.ProfileFragment;
import server.ApiServer;
import tv.galsania.edu.art.Backend;
import tv.galsania.edu.art.R;
import tv.galsania.edu.art.struct.impl.StructLogin;

/**
 * The personal centre against the API replacement: each test registers its own account, so the
 * server's state from other tests does not leak in.
 */
@RunWith(RobolectricTestRunner.class)
public class PersonalActivityTest {

    /**
     * Static so it keeps counting across tests in one run; it is added to the clock so two
     * accounts made in the same millisecond still get different numbers.
     */
    private static int serial = 0;
    /**
     * The same backend object for every test, so tests can reach its state directly through
     * lastCode, addBalance and markPaid.
     */
    private ApiServer server;
    private String phone;
    /**
     * The logged-in session id, used to query the server as this user without going through the
     * app.
     */
    private String session;

    @Before
    public void setUp() throws Exception {
        server = Backend.server();
        // The cache reset, cleared session and reset dialog record mean no test sees another
        // test's user detail, login or latest dialog.
        StructCache.getInstance().reset();
        PrefsStore.getInstance().clearSessionId();
        ShadowDialog.reset();
    }

    /** Registers a new account over HTTP and logs the app into it. */
    private void newUser() throws Exception {
        // The number is 139 followed by eight digits of the clock plus the serial, modulo
        // 100000000. A sum of 123456789012 gives 56789012, so the phone is 13956789012.
        phone = String.format("139%08d", (System.currentTimeMillis() + serial++) % 100000000L);
        Backend.get("/verify-code?phone=" + phone);
        // Registration needs the code the verify request made, which the test reads straight from
        // the server instead of waiting for a text message.
        Backend.get("/register?phone=" + phone + "&password=123456&code=" + server.lastCode(phone));
        StructLogin login = new StructLogin();
        login.setLoginInfo(phone, "123456");
        login.request();
        // The wait ends on any outcome, and the next line requires success, so a failed login
        // fails here and not later on a missing session.
        waitFor(() -> !login.isFetching());
        assertTrue(login.isNew());
        // StructLogin stores the new session in PrefsStore, which is where the app reads it from
        // when it builds requests.
        session = PrefsStore.getInstance().getUserSessionId();
    }

    private PersonalActivity open() throws Exception {
        PersonalActivity a = Robolectric.buildActivity(PersonalActivity.class).setup().get();
        // Idling runs the fragments' posted setup so the pager and its pages exist before any tab
        // is chosen.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private Fragment page(PersonalActivity a, int radio, int index) throws Exception {
        // Tabs switch on focus rather than click, as they do under a remote, so focusing the radio
        // button is enough to move the pager.
        a.findViewById(radio).requestFocus();
        shadowOf(Looper.getMainLooper()).idle();
        // The pager index is asserted before the fragment is read, because a.fragments holds a
        // page only once the pager has made it.
        assertEquals(index, a.pager.getCurrentItem());
        Fragment f = a.fragments.get(index);
        assertNotNull(f);
        return f;
    }

    private ProfileFragment profile(PersonalActivity a) throws Exception {
        ProfileFragment f = (ProfileFragment) a.fragments.get(0);
        // The profile page requests the user detail on its own, and the idle afterwards applies
        // the answer to the views.
        waitFor(() -> f.userDetail.isNew());
        shadowOf(Looper.getMainLooper()).idle();
        return f;
    }

    private static String orderId(String json) {
        // Keeps only the digits after "order_id", quoted or not: {"order_id":"42"} gives 42. If
        // the key is absent, replaceAll returns the whole text unchanged.
        return json.replaceAll(".*\"order_id\":\"?(\\d+).*", "$1");
    }

    @Test
    public void profileShowsTheUserDetail() throws Exception {
        newUser();
        // The balance is added on the server before the screen opens, so the first user detail the
        // page reads already carries it.
        server.addBalance(phone, 12.5);
        ProfileFragment f = profile(open());
        // The nick shown is the phone with digits 4 to 7 masked: 13956789012 shows as 139****9012.
        assertEquals(phone.substring(0, 3) + "****" + phone.substring(7), f.profileView.nick.getText().toString());
        assertEquals(f.profileView.nick.getText().toString(), f.nickText.getText().toString());
        assertEquals(View.VISIBLE, f.profileView.loginArea.getVisibility());
        assertEquals("LV1", f.profileView.level.getText().toString());
        // The balance is shown with two decimals, so 12.5 appears as 12.50.
        assertTrue(f.balanceText.getText().toString().contains("12.50"));
        assertTrue(f.phoneText.getText().toString().endsWith(phone.substring(0, 3) + "****" + phone.substring(7)));
        assertNotNull(f.profileView.qrcode.getDrawable());
        // Both charge buttons open their dialogs straight away, with no request needed first.
        f.chargeButton.performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ChargeDialog);
        f.cardChargeButton.performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof CardChargeDialog);
    }

    @Test
    public void nicknameChangeReachesTheServer() throws Exception {
        newUser();
        ProfileFragment f = profile(open());
        // The nick is sent when the field loses focus, so the test types into it and then moves
        // focus to another button.
        f.nickText.requestFocus();
        f.nickText.setText("新的昵称");
        f.chargeButton.requestFocus();
        // modifyUserInfo turning new means the server answered, after which both the server's
        // detail and the local bean carry the new nick.
        waitFor(() -> f.modifyUserInfo.isNew());
        assertTrue(Backend.get("/user/detail?PHPSESSID=" + session).contains("新的昵称"));
        assertEquals("新的昵称", f.userDetail.mBean.data.nick);

        // Emptied, the field gets the stored nick back and nothing is sent.
        f.nickText.requestFocus();
        f.nickText.setText("");
        f.chargeButton.requestFocus();
        assertEquals("新的昵称", f.nickText.getText().toString());
        assertFalse(f.modifyUserInfo.isFetching());
    }

    /**
     * The chosen face is stored per username. A second account starts with none, and putting the
     * first username back restores that account's choice.
     */
    @Test
    public void avatarIsKeptForThatUser() throws Exception {
        newUser();
        String first = phone;
        ProfileFragment f = profile(open());
        // Clicking the image inside cell 5 selects face 5, stored as face_5, and shows that cell's
        // selected mark.
        f.faceList.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.image).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("face_5", PrefsStore.getInstance().getFace());
        assertEquals(View.VISIBLE, ((ProfileFragment.FaceViewHolder) f.faceList.findViewHolderForAdapterPosition(5)).selectedMark.getVisibility());

        newUser();
        assertNull(PrefsStore.getInstance().getFace());
        // selectedFace is -1 when no face is stored for the current username.
        assertEquals(-1, profile(open()).selectedFace);

        PrefsStore.getInstance().putUsername(first);
        assertEquals(5, profile(open()).selectedFace);
    }

    @Test
    public void logoutEndsTheSession() throws Exception {
        newUser();
        PersonalActivity a = open();
        ProfileFragment f = profile(a);
        // The session is cleared and the activity finishes before the logout request returns, and
        // the user detail is reset so it no longer counts as new.
        f.logoutButton.performClick();
        assertNull(PrefsStore.getInstance().getUserSessionId());
        assertTrue(a.isFinishing());
        assertFalse(f.userDetail.isNew());
        waitFor(() -> StructCache.getInstance().getLogout().isReturned());
        // Once logout has returned, a detail query with the old session gets the server's -1014
        // answer instead of the user.
        assertTrue(Backend.get("/user/detail?PHPSESSID=" + session).contains("-1014"));
    }

    @Test
    public void favouritesListAndOpenTheCourse() throws Exception {
        newUser();
        // The favourite is added on the server before the page opens, so the first list request
        // returns it.
        Backend.get("/favourite/add?tvid=102&PHPSESSID=" + session);
        PersonalActivity a = open();
        FavouriteFragment f = (FavouriteFragment) page(a, R.id.radio_favourite, 1);
        waitFor(() -> f.favouriteData.isNew());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, f.adapter.getCount());
        f.gridView.getItemView(0).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(CourseActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("102", started.getStringExtra("id"));
    }

    @Test
    public void noticesListAndOpenTheirMessage() throws Exception {
        newUser();
        PersonalActivity a = open();
        // The favourites tab is visited before the message tab, moving through the tabs one by one
        // as a remote would.
        page(a, R.id.radio_favourite, 1);
        NoticeFragment f = (NoticeFragment) page(a, R.id.radio_message, 2);
        waitFor(() -> f.notices.isNew());
        // A short idle lets the adapter take the three notices after the request turns new.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(3, f.adapter.getDataCount());
        f.pageView.findViewHolderForAdapterPosition(1).itemView.performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof MessageDialog);
        // The notice at position 1 opens a MessageDialog whose title is that notice's title.
        assertEquals("新课上线", ((TextView) d.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void openOrderIsPaidAgainAndPaidOneIsNot() throws Exception {
        newUser();
        // Four orders are made. Only the amount-8 one is paid up front, and the amount-5 one is
        // kept as the open order the test pays later.
        Backend.get("/charge?amount=3&pay=alipay&PHPSESSID=" + session);
        Backend.get("/charge?amount=4&pay=alipay&PHPSESSID=" + session);
        String unpaid = orderId(Backend.get("/charge?amount=5&pay=alipay&PHPSESSID=" + session));
        server.markPaid(Integer.parseInt(orderId(Backend.get("/charge?amount=8&pay=alipay&PHPSESSID=" + session))));
        PersonalActivity a = open();
        page(a, R.id.radio_favourite, 1);
        page(a, R.id.radio_message, 2);
        // The order tab is reached by visiting each tab before it in order.
        OrderListFragment f = (OrderListFragment) page(a, R.id.radio_order, 3);
        waitFor(() -> f.orders.isNew());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(4, f.adapter.getDataCount());
        // The page label starts at 1, and the right arrow is shown while the list has four orders.
        assertEquals("1", f.pageLabel.getText().toString());
        assertEquals(View.VISIBLE, f.arrowRight.getVisibility());

        // Position 0 holds the amount-8 order, the last one made, so the list runs newest first.
        // Being paid, it has no pay icon and does nothing when clicked.
        OrderListFragment.OrderViewHolder done = (OrderListFragment.OrderViewHolder) f.pageView.findViewHolderForAdapterPosition(0);
        assertEquals(View.INVISIBLE, done.payIconView.getVisibility());
        done.itemView.performClick();
        assertNull(ShadowDialog.getLatestDialog());

        OrderListFragment.OrderViewHolder open = (OrderListFragment.OrderViewHolder) f.pageView.findViewHolderForAdapterPosition(1);
        assertEquals(View.VISIBLE, open.payIconView.getVisibility());
        open.itemView.performClick();
        // Clicking the open order shows a PayDialog for it, with course type 1 and the order's id
        // as the product.
        PayDialog pay = (PayDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, pay.courseType);
        assertEquals(unpaid, pay.productId);

        // Paid on the phone, the dialog closes and the list is read again.
        pay.alipayOption.performClick();
        // Choosing the option makes the dialog request its QR order. The test waits for that
        // answer before marking the order paid on the server.
        waitFor(() -> pay.alipayBuy.isNew());
        server.markPaid(Integer.parseInt(unpaid));
        // Each check moves the looper clock on a second, so the dialog's repeated status checks
        // run until it sees the payment, closes and the order list is read again.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return !pay.isShowing() && f.orders.isNew();
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // After the reload, the same position's order shows as paid and loses its pay icon.
        assertEquals(View.INVISIBLE, ((OrderListFragment.OrderViewHolder) f.pageView.findViewHolderForAdapterPosition(1)).payIconView.getVisibility());
    }

    @Test
    public void emptyListsSaySo() throws Exception {
        newUser();
        PersonalActivity a = open();
        FavouriteFragment fav = (FavouriteFragment) page(a, R.id.radio_favourite, 1);
        // isReturned is used rather than isNew, because an empty list still returns but must show
        // the no-favourites message.
        waitFor(() -> fav.favouriteData.isReturned());
        assertEquals(a.getString(R.string.error_no_favourite), fav.loadingView.messageView.getText().toString());
        page(a, R.id.radio_message, 2);
        OrderListFragment orders = (OrderListFragment) page(a, R.id.radio_order, 3);
        waitFor(() -> orders.orders.isReturned());
        assertEquals(a.getString(R.string.error_no_order), orders.loadingView.messageView.getText().toString());
        // With no orders, the content view is hidden and only the loading view's message is shown.
        assertEquals(View.INVISIBLE, orders.contentView.getVisibility());
    }

    @Test
    public void vipBoughtShowsItsExpiry() throws Exception {
        newUser();
        ProfileFragment f = profile(open());
        // vipTime stays GONE until the user detail carries a VIP expiry.
        assertEquals(View.GONE, f.profileView.vipTime.getVisibility());
        f.vipButton.performClick();
        OpenVipDialog d = (OpenVipDialog) ShadowDialog.getLatestDialog();
        // The dialog fills alipayQr after it opens, so the test waits for it before clicking the
        // payment button.
        waitFor(() -> d.alipayQr != null);
        d.findViewById(R.id.pay_by_alipay).performClick();
        waitFor(() -> d.alipayQr.isNew());
        server.markPaid(d.alipayQr.mBean.datas.order_id);
        // One second of looper time per check lets the dialog notice the paid order and the
        // profile reload its detail, until the expiry line shows.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return f.profileView.vipTime.getVisibility() == View.VISIBLE;
        });
        // The expiry shown is the vip_endtime from the detail the dialog read after payment.
        assertTrue(f.profileView.vipTime.getText().toString().contains(d.userDetail.mBean.data.vip_endtime));
    }

    @Test
    public void loggedOutProfileAsksForLogin() throws Exception {
        PersonalActivity a = open();
        ProfileFragment f = (ProfileFragment) a.fragments.get(0);
        // With no session, the detail request still returns, which is what switches the card to
        // its logged-out area.
        waitFor(() -> f.userDetail.isReturned());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, f.profileView.unloginArea.getVisibility());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.profile_unlogin), f.profileView.nick.getText().toString());
        // Leaving the nick field with no detail loaded changes nothing (it used to throw).
        f.nickText.requestFocus();
        f.chargeButton.requestFocus();
        // Logged out, the charge button opens LoginActivity instead of a charge dialog.
        f.chargeButton.performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** Logged out, the face flips while the card is on the screen and stops once it is taken off. */
    @Test
    public void loggedOutFaceFlipsOnlyWhileTheCardIsShown() throws Exception {
        // open() is called without newUser, so the profile card is in its logged-out state, which
        // is when the face flip runs.
        ProfileView v = ((ProfileFragment) open().fragments.get(0)).profileView;
        // Robolectric plays an endless animator only twice and opening ran the clock past that,
        // so the card is put back once to start the flip again.
        ViewGroup parent = (ViewGroup) v.getParent();
        parent.removeView(v);
        parent.addView(v);
        assertTrue(v.animator.isStarted());
        parent.removeView(v);
        assertFalse(v.animator.isStarted());
    }

    /** Checking another button reports that button once, not the one it unchecks. */
    @Test
    public void checkReportsOnlyTheNewButton() throws Exception {
        PersonalActivity a = open();
        List<Integer> ids = new ArrayList<Integer>();
        // The listener is set after open(), so it records only the check made below.
        a.radioGroup.setOnCheckedChangeListener((group, id) -> ids.add(id));
        a.radioGroup.check(R.id.radio_order);
        assertEquals(Arrays.asList(R.id.radio_order), ids);
    }
}
