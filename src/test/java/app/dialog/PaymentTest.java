/*
 * Drives the payment dialogs end to end under Robolectric against the local API server from
 * Backend: course purchase by QR code, balance deduction, card payment and card charge, VIP
 * opening, top-up, and event posting. Each test signs up a fresh account, and PayManager is
 * registered on a throwaway Activity whose listener records results. A payment is completed by
 * calling server.markPaid on the QR's order id. The dialogs notice it only through their delayed
 * order polls, which the tests advance by idling the main looper. Backend.get reads the server's
 * state directly so that balances and orders can be checked.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.galsania.edu.art.Backend.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import de.greenrobot.event.EventBus;

import app.analytics2.AnalyticsEvents;
import app.pay.PayManager;
import app.support.PrefsStore;
import app.support.StructCache;
import server.ApiServer;
import tv.galsania.edu.art.Backend;
import tv.galsania.edu.art.R;
import tv.galsania.edu.art.activity.CourseActivity;
import tv.galsania.edu.art.struct.impl.StructBuy;
import tv.galsania.edu.art.struct.impl.StructQueryOrder;
import tv.galsania.edu.art.struct.impl.StructUserDetail;

/**
 * The payment dialogs against the API replacement. Each test signs up its own account, since
 * purchases, VIP time and balances stay on the shared server.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    private ApiServer server;
    private String phone;
    private String session;
    private Activity host;
    /**
     * Holds a PayInfo for each success and a fail:message string for each failure, in arrival
     * order, so a test can assert the exact sequence.
     */
    private final List<Object> results = new ArrayList<Object>();
    private final PayManager.OnPayListener listener = new PayManager.OnPayListener() {
        @Override
        public void onPaySuccess(PayManager.PayInfo info) {
            results.add(info);
        }

        @Override
        public void onPayFail(String msg) {
            results.add("fail:" + msg);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = Backend.server();
        // Clearing the session and the struct cache before signUp keeps an earlier test's login
        // and cached user detail out; signUp then stores the new session, which is read back next.
        PrefsStore.getInstance().clearSessionId();
        StructCache.getInstance().reset();
        phone = Backend.signUp();
        session = PrefsStore.getInstance().getUserSessionId();
        assertNotNull(session);
    }

    @After
    public void tearDown() {
        // PayManager is registered only lazily by register, so release is needed only when a host
        // exists.
        if (host != null) {
            PayManager.getInstance().release();
        }
    }

    private void register() {
        // pay and some tests both call this, and only the first call creates the host and
        // registers the listener.
        if (host != null) {
            return;
        }
        host = Robolectric.buildActivity(Activity.class).setup().get();
        PayManager.getInstance().register(host, listener);
    }

    /** Lets time pass, so the dialogs' delayed polls run, until cond holds. */
    private static void poll(Callable<Boolean> cond) throws Exception {
        // Each loop moves the looper clock on by 500 ms but sleeps only 10 ms of real time. A
        // dialog that polls every 2 s therefore gets several polls, while replies from other
        // threads still have real time to arrive. After 15 s of wall time the test fails.
        long end = System.currentTimeMillis() + 15000;
        while (!cond.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(10);
        }
    }

    private PayDialog pay(int type, String id, double price) throws Exception {
        register();
        PayManager.getInstance().pay(new PayManager.PayInfo(type, id, "T" + id, "", price));
        PayDialog d = (PayDialog) ShadowDialog.getLatestDialog();
        // Returns only once the dialog's userDetail reports isNew, so the test acts on views set
        // from the loaded detail.
        waitFor(() -> d.userDetail.isNew());
        return d;
    }

    private String user() throws Exception {
        // Asks the server for the user record directly, bypassing the app's cached detail, so the
        // balances checked reflect what the server charged.
        return Backend.get("/user/detail?PHPSESSID=" + session);
    }

    private String text(android.app.Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void courseBoughtByQrReloadsPaid() throws Exception {
        Intent intent = new Intent().putExtra("id", "102").putExtra("title", "T102");
        // Course 102 is opened through CourseActivity, so this test uses the activity's own buy
        // button rather than register.
        CourseActivity a = Robolectric.buildActivity(CourseActivity.class, intent).setup().get();
        waitFor(() -> a.course.isNew());
        a.buy.performClick();
        PayDialog d = (PayDialog) ShadowDialog.getLatestDialog();
        // Both QR options are opened so that both orders exist; only the alipay order is paid, yet
        // the dialog must still close.
        d.weixinOption.performClick();
        waitFor(() -> d.weixinCodeImage.getVisibility() == View.VISIBLE);
        d.alipayOption.performClick();
        waitFor(() -> d.alipayCodeImage.getVisibility() == View.VISIBLE);
        assertNotNull(d.alipayCodeImage.getDrawable());
        assertNotNull(d.weixinCodeImage.getDrawable());
        assertTrue(d.weixinBuy.mBean.data.qrcode.contains("amount=48.00"));

        assertTrue(server.markPaid(d.alipayBuy.mBean.data.order_id));
        poll(() -> !d.isShowing());
        // Once the dialog closes, the activity's course data shows has_pay 1 and the buy button is
        // gone.
        waitFor(() -> a.buy.getVisibility() == View.GONE);
        assertEquals(1, a.course.mBean.data.info.has_pay);
    }

    @Test
    public void unpaidOrderNeverSucceedsAndCancelReportsFail() throws Exception {
        // Creates an unpaid alipay order for course 201 on the server and pulls its numeric
        // order_id out with a regex, so the dialog repays an order that already exists.
        String order = Backend.get("/buy?tvid=201&deduct=0&pay=alipay&PHPSESSID=" + session);
        String id = order.replaceAll("(?s).*\"order_id\":(\\d+).*", "$1");
        PayDialog d = pay(StructBuy.TYPE_REPAY, id, 30);
        d.weixinOption.performClick();
        poll(() -> d.weixinOrder.isNew());
        assertEquals(View.VISIBLE, d.weixinBottom.getVisibility());
        assertEquals(View.INVISIBLE, d.weixinTop.getVisibility());
        // Three 2-second idles let three polls come due, each waited out until its query finishes;
        // with order_status 1 the dialog stays open and reports nothing.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            waitFor(() -> !d.weixinOrder.isFetching());
        }
        assertEquals(id, String.valueOf(d.weixinBuy.mBean.data.order_id));
        assertEquals("1", d.weixinOrder.mBean.data.order_status);
        assertTrue(d.isShowing());
        assertTrue(results.isEmpty());

        // Cancelling is the only way the listener hears about this order, as a single fail
        // carrying the pay_cancelled text.
        d.cancel();
        assertEquals("[fail:" + d.getContext().getString(R.string.pay_cancelled) + "]", results.toString());
    }

    @Test
    public void balanceDeductsAllAtOnceOrPartOfTheQrAmount() throws Exception {
        // Worked numbers: the balance is 100 and course 201 costs 30, so deduction alone covers it
        // and the balance drops to 70. Course 302 costs 99, so deducting the remaining 70 leaves
        // 29 for the QR, and paying that empties the balance to 0.00.
        server.addBalance(phone, 100);
        PayDialog d = pay(StructBuy.TYPE_BUY, "201", 30);
        // Confirm is shown only while the checked deduction covers the whole price.
        assertEquals(View.INVISIBLE, d.confirmButton.getVisibility());
        d.deductCheckBox.performClick();
        assertEquals(View.VISIBLE, d.confirmButton.getVisibility());
        d.confirmButton.performClick();
        poll(() -> !results.isEmpty());
        assertFalse(d.isShowing());
        assertEquals("201", ((PayManager.PayInfo) results.get(0)).id);
        assertTrue(user().contains("\"money\":\"70.00\""));

        PayDialog p = pay(StructBuy.TYPE_BUY, "302", 99);
        p.deductCheckBox.performClick();
        // When the balance falls short, both confirm and card payment are hidden, leaving a QR
        // payment for the remainder.
        assertEquals(View.INVISIBLE, p.confirmButton.getVisibility());
        assertEquals(View.INVISIBLE, p.cardOption.getVisibility());
        p.alipayOption.performClick();
        waitFor(() -> p.alipayBuy.isNew());
        assertTrue(p.alipayBuy.mBean.data.qrcode.endsWith("amount=29.00"));
        assertTrue(server.markPaid(p.alipayBuy.mBean.data.order_id));
        poll(() -> results.size() == 2);
        assertTrue(user().contains("\"money\":\"0.00\""));
    }

    @Test
    public void cardPayRefusedWhenShortThenPaidAfterCardCharge() throws Exception {
        // The card balance starts at 0.00, so confirm is refused with a toast and no order is
        // created. Charging card C+phone worth 60 lifts the balance to 60, and paying 50 then
        // leaves 10.00 on the card.
        PayDialog d = pay(StructBuy.TYPE_BUY, "401", 50);
        d.cardOption.performClick();
        CardPayDialog c = (CardPayDialog) ShadowDialog.getLatestDialog();
        // Opening card payment hides the pay dialog, and it stays hidden until the card dialog
        // finishes.
        assertFalse(d.isShowing());
        waitFor(() -> text(c, R.id.balance).endsWith("0.00 yuan"));
        c.findViewById(R.id.confirm).performClick();
        assertEquals(host.getString(R.string.card_pay_not_enough_balance), ShadowToast.getTextOfLatestToast());
        assertTrue(Backend.get("/orders?page=1&pagesize=20&PHPSESSID=" + session).contains("no order"));

        server.addCard("C" + phone, "pw", 60);
        c.findViewById(R.id.charge).performClick();
        CardChargeDialog cc = (CardChargeDialog) ShadowDialog.getLatestDialog();
        cc.cardNumberInput.setText("C" + phone);
        cc.passwordInput.setText("pw");
        cc.confirmButton.performClick();
        // Waits for the card pay dialog to show again after the charge dialog closes, now with the
        // refreshed balance.
        waitFor(() -> c.isShowing() && text(c, R.id.balance).endsWith("60.00 yuan"));

        c.findViewById(R.id.confirm).performClick();
        waitFor(() -> !results.isEmpty());
        assertFalse(c.isShowing() || d.isShowing());
        assertTrue(user().contains("\"card\":\"10.00\""));
        assertTrue(Backend.get("/course?tvid=401&PHPSESSID=" + session).contains("\"has_pay\":1"));
    }

    @Test
    public void cardChargeNeedsBothFieldsAndRefusesUnknownCard() throws Exception {
        // Both empty-field checks happen on the device and show a tip, and cardCharge stays lazy
        // until both fields are filled.
        register();
        CardChargeDialog cc = new CardChargeDialog(host);
        cc.show();
        cc.confirmButton.performClick();
        assertEquals(host.getString(R.string.card_num_empty), cc.tipView.getText().toString());
        cc.cardNumberInput.setText("nosuchcard");
        cc.confirmButton.performClick();
        assertEquals(host.getString(R.string.card_password_empty), cc.tipView.getText().toString());
        assertTrue(cc.cardCharge.isLazy());

        cc.passwordInput.setText("x");
        cc.confirmButton.performClick();
        waitFor(() -> cc.cardCharge.isError());
        // The server's error text for an unknown card appears as a toast, and the dialog stays
        // open for another try.
        assertEquals("卡号或密码错误", ShadowToast.getTextOfLatestToast());
        assertTrue(cc.isShowing());
    }

    @Test
    public void vipOpensByQrAfterTheOrderIsPaid() throws Exception {
        register();
        PayManager.getInstance().openVip();
        OpenVipDialog v = (OpenVipDialog) ShadowDialog.getLatestDialog();
        waitFor(() -> v.planGroup.getChildCount() == 3);
        v.descView.performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof VipPrivilegeDialog);
        ShadowDialog.getLatestDialog().dismiss();

        v.alipayButton.performClick();
        waitFor(() -> v.alipayCode.getVisibility() == View.VISIBLE);
        // Waits for a poll to return the unpaid order first, so it is a later poll that must
        // detect the payment.
        poll(() -> v.alipayOrder.isNew());
        assertTrue(v.isShowing());
        assertTrue(server.markPaid(v.alipayQr.mBean.datas.order_id));
        poll(() -> !v.isShowing());
        assertEquals(host.getString(R.string.open_vip_success), ShadowToast.getTextOfLatestToast());
        assertTrue(user().contains("\"vipstate\":1"));
    }

    @Test
    public void chargeTopsUpTheBalanceAfterTheOrderIsPaid() throws Exception {
        register();
        final List<Object> charged = new ArrayList<Object>();
        ChargeDialog cd = chargeDialog(charged);
        cd.show();
        cd.priceInput.setText("20");
        cd.payByWeixinButton.performClick();
        waitFor(() -> cd.weixinCodeView.getVisibility() == View.VISIBLE);
        assertTrue(cd.weixinCharge.mBean.data.qrcode.contains("amount=20.00"));
        assertTrue(server.markPaid(cd.weixinCharge.mBean.data.order_id));
        poll(() -> !cd.isShowing());
        // The listener gets the pay type and the whole-yuan amount, and the server balance rises
        // by the same 20.
        assertEquals("[ByWeixin:20]", charged.toString());
        assertTrue(user().contains("\"money\":\"20.00\""));
    }

    /** A top-up dialog whose results are recorded as "payType:amount" or "cancel". */
    private ChargeDialog chargeDialog(final List<Object> charged) {
        ChargeDialog cd = new ChargeDialog(host);
        cd.setOnChargeResultListener(new ChargeDialog.ChargeResultListener() {
            @Override
            public void onChargeOrder(StructQueryOrder order, AnalyticsEvents.PayType payType, int amount) {
                charged.add(payType + ":" + amount);
            }

            @Override
            public void onCancel() {
                charged.add("cancel");
            }
        });
        return cd;
    }

    /** The poll task, counting its runs in runs[0]. */
    private static Runnable counted(final Runnable poll, final int[] runs) {
        // Wraps the dialog's task rather than replacing it, so polling behaves as before while
        // runs counts each run.
        return () -> { runs[0]++; poll.run(); };
    }

    /** Lets the first poll and the next come due, each time until both orders have answered. */
    private static void pollTwice(int firstSeconds, Callable<Boolean> bothReturned) throws Exception {
        // Example: with firstSeconds 5, idling 5 s brings the first poll due and 2 s more brings
        // the second, so runs must be 2: one per due time, not one per open QR order.
        for (int wait : new int[] {firstSeconds, 2}) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(wait));
            waitFor(bothReturned);
        }
    }

    /** Runs the looper for half a second of real time, so replies that keep coming are seen. */
    private static void settle() throws Exception {
        // Unlike poll, this idles without moving the clock forward, so scheduled polls do not come
        // due and only replies that are already posted get processed.
        long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void chargeTakesADecimalOrEmptyAmountAsWholeYuan() throws Exception {
        register();
        ChargeDialog cd = new ChargeDialog(host);
        cd.show();
        cd.priceInput.setText("2.5");
        cd.payByAlipayButton.performClick();
        cd.priceInput.setText("");
        cd.payByWeixinButton.performClick();
        waitFor(() -> cd.alipayCharge.isNew() && cd.weixinCharge.isNew());
        assertTrue(cd.alipayCharge.mBean.data.qrcode.contains("amount=2.00"));
        assertTrue(cd.weixinCharge.mBean.data.qrcode.contains("amount=1.00"));
    }

    @Test
    public void chargeWithBothCodesPollsOnceAndReportsThePaidAmount() throws Exception {
        register();
        final List<Object> charged = new ArrayList<Object>();
        ChargeDialog cd = chargeDialog(charged);
        final int[] runs = {0};
        // The counter must wrap pollRunnable before show, so that the dialog schedules the wrapped
        // task.
        cd.pollRunnable = counted(cd.pollRunnable, runs);
        cd.show();
        cd.priceInput.setText("20");
        cd.payByAlipayButton.performClick();
        cd.priceInput.setText("30");
        cd.payByWeixinButton.performClick();
        waitFor(() -> cd.alipayCharge.isNew() && cd.weixinCharge.isNew());
        pollTwice(5, () -> cd.alipayOrder.isReturned() && cd.weixinOrder.isReturned());
        assertEquals(2, runs[0]);

        assertTrue(server.markPaid(cd.alipayCharge.mBean.data.order_id));
        poll(() -> !cd.isShowing());
        // Only the alipay order is paid, so the reported amount is its 20, not the weixin order's
        // 30.
        assertEquals("[ByAlipay:20]", charged.toString());
    }

    @Test
    public void vipWithBothCodesPollsOnce() throws Exception {
        register();
        PayManager.getInstance().openVip();
        OpenVipDialog v = (OpenVipDialog) ShadowDialog.getLatestDialog();
        final int[] runs = {0};
        v.pollRunnable = counted(v.pollRunnable, runs);
        waitFor(() -> v.alipayQr != null);
        v.alipayButton.performClick();
        v.weixinButton.performClick();
        waitFor(() -> v.alipayQr.isNew() && v.weixinQr.isNew());
        // The VIP dialog's first poll comes due after 3 s; the charge and course dialogs wait 5 s.
        pollTwice(3, () -> v.alipayOrder.isReturned() && v.weixinOrder.isReturned());
        assertEquals(2, runs[0]);
    }

    @Test
    public void courseWithBothCodesPollsOnce() throws Exception {
        PayDialog d = pay(StructBuy.TYPE_BUY, "201", 30);
        final int[] runs = {0};
        d.pollTask = counted(d.pollTask, runs);
        d.alipayOption.performClick();
        d.weixinOption.performClick();
        waitFor(() -> d.alipayBuy.isNew() && d.weixinBuy.isNew());
        pollTwice(5, () -> d.alipayOrder.isReturned() && d.weixinOrder.isReturned());
        assertEquals(2, runs[0]);
    }

    @Test
    public void vipDialogBeforeItsPlansTakesDescriptionAndClose() throws Exception {
        register();
        PayManager.getInstance().openVip();
        OpenVipDialog v = (OpenVipDialog) ShadowDialog.getLatestDialog();
        // Before the plans load, clicking the description opens nothing, so the VIP dialog is
        // still the latest one, and it can still be dismissed.
        v.descView.performClick();
        assertEquals(v, ShadowDialog.getLatestDialog());
        v.dismiss();
        assertFalse(v.isShowing());
    }

    @Test
    public void failedBalanceIsAskedOnceAndLeavesThePaymentUsable() throws Exception {
        // With no session the user-detail request fails, and fails counts every failure that the
        // shared cached struct reports.
        PrefsStore.getInstance().clearSessionId();
        StructUserDetail detail = StructCache.getInstance().getUserDetail();
        final int[] fails = {0};
        detail.addOnResultListener((r, code, msg) -> fails[0]++);
        register();
        PayManager.getInstance().pay(new PayManager.PayInfo(StructBuy.TYPE_BUY, "401", "T401", "", 50));
        PayDialog d = (PayDialog) ShadowDialog.getLatestDialog();
        waitFor(() -> fails[0] > 0);
        settle();
        // Opening the pay dialog asks only once, even after settle lets replies arrive, so a
        // failure is not retried on its own.
        assertEquals(1, fails[0]);
        d.deductCheckBox.performClick();
        assertFalse(d.deductCheckBox.isChecked());

        d.cardOption.performClick();
        settle();
        // Card payment and a new charge dialog each ask for the detail again, adding one failure
        // apiece.
        assertEquals(2, fails[0]);
        new ChargeDialog(host).show();
        settle();
        assertEquals(3, fails[0]);
    }

    @Test
    public void cardPayAfterAFailedPaymentPaysTheSameOrder() throws Exception {
        PayDialog d = pay(StructBuy.TYPE_BUY, "401", 50);
        d.userDetail.mBean.data.card = "50";  // loaded before the card balance was spent elsewhere
        d.cardOption.performClick();
        CardPayDialog c = (CardPayDialog) ShadowDialog.getLatestDialog();
        View confirm = c.findViewById(R.id.confirm);
        // Two confirms, each waited out until the button is enabled again, must both use the same
        // order: the server refuses the short card, and the order list holds exactly one order_id.
        for (int i = 0; i < 2; i++) {
            confirm.performClick();
            waitFor(() -> confirm.isEnabled());
        }
        assertEquals("卡余额不足", ShadowToast.getTextOfLatestToast());
        String orders = Backend.get("/orders?page=1&pagesize=20&PHPSESSID=" + session);
        // Splitting on the order_id key gives one more piece than there are occurrences.
        assertEquals(1, orders.split("\"order_id\"").length - 1);
    }

    /** Counts the payment events that OpenVipFragment posts. */
    public static class PaidEvents {
        public int count;

        /**
         * While this counter is registered, EventBus calls onEvent for each posted
         * PaySuccessEvent.
         */
        public void onEvent(OpenVipDialog.PaySuccessEvent event) {
            count++;
        }
    }

    @Test
    public void vipFragmentPostsPaidOnlyAfterThePayment() throws Exception {
        FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PaidEvents events = new PaidEvents();
        EventBus.getDefault().register(events);
        try {
            OpenVipFragment f = new OpenVipFragment();
            f.show(a.getSupportFragmentManager(), "vip");
            waitFor(() -> f.planGroup != null && f.planGroup.getChildCount() == 3);
            f.planGroup.getChildAt(0).performClick();
            PayDialog d = (PayDialog) ShadowDialog.getLatestDialog();
            d.alipayOption.performClick();
            waitFor(() -> d.alipayBuy.isNew() && d.userDetail.isNew());
            // Loading the QR and the user detail alone must not post an event.
            assertEquals(0, events.count);
            assertTrue(server.markPaid(d.alipayBuy.mBean.data.order_id));
            poll(() -> events.count > 0);
            assertFalse(f.isAdded());
        } finally {
            // Unregistering in finally keeps the default bus from holding this counter into later
            // tests.
            EventBus.getDefault().unregister(events);
        }
    }

    @Test
    public void vipPictureThatCannotLoadIsRetriedOnce() throws Exception {
        register();
        VipPrivilegeDialog p = new VipPrivilegeDialog(host, "http://127.0.0.1:" + Backend.PORT + "/api/file/none.jpg");
        final int[] fails = {0};
        // The dialog's own listener is kept and called after counting, so its retry logic still
        // runs.
        final com.nostra13.universalimageloader.core.listener.ImageLoadingListener l = p.imageListener;
        p.imageListener = new SimpleImageLoadingListener() {
            @Override
            public void onLoadingFailed(String uri, View view, FailReason reason) {
                fails[0]++;
                l.onLoadingFailed(uri, view, reason);
            }
        };
        p.show();
        waitFor(() -> fails[0] > 1);
        settle();
        // Exactly two failures, the first load and one retry, and settle shows that no further
        // retry follows.
        assertEquals(2, fails[0]);
    }
}
