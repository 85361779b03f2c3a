/*
 * Drives the app's list screens in Robolectric against the Backend API replacement, with the
 * history screen read from its local store instead. Each test builds an activity after setUp has
 * reset the shared caches, the stored session and HistoryDao. It then waits for replies with
 * Backend.waitFor and advances the main looper with idle, so that posted and delayed UI work runs.
 * Helpers press keys as a remote does, and check which CourseActivity a click starts by reading
 * its id extra. The service test wires CountDownService in by hand so the limited list can bind to
 * it.
 */
package tv.galsania.edu.art.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.galsania.edu.art.Backend.waitFor;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import app.activity.PagedGridActivity;
import app.db.HistoryDao;
import app.db.HistoryInfo;
import app.home.widget.HomeItemView;
import app.list.RequestStruct;
import app.support.HttpHelper;
import app.support.PrefsStore;
import app.support.StructCache;
import tv.galsania.edu.art.Backend;
import tv.galsania.edu.art.R;
import tv.galsania.edu.art.fragment.CourseListFragment;
import tv.galsania.edu.art.service.CountDownService;
import tv.galsania.edu.art.struct.impl.StructHome;
import tv.galsania.edu.art.widget.LoadingView;
import tv.galsania.edu.art.widget.TvGridView;

/**
 * The list screens against the API replacement (history against the local store), driven as the
 * remote drives them.
 */
@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {

    @Before
    public void setUp() throws Exception {
        // Runs before any activity is built, since the screens below send their requests as soon
        // as they are set up. Clearing the session id makes each test start logged out, and
        // nulling HistoryDao.instance keeps one test's history rows out of the next.
        Backend.server();
        StructCache.getInstance().reset();
        PrefsStore.getInstance().clearSessionId();
        HistoryDao.instance = null;
    }

    private static void idle() {
        // Advances the paused main looper by 500 ms of virtual time, so delayed tasks such as the
        // loading view's show or a page scroll run without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static void press(Activity a, int code) {
        long t = SystemClock.uptimeMillis();
        // Down and up carry the same timestamp so the pair reads as one short press; idling
        // afterwards lets the focus move and page change finish before the caller asserts.
        a.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0));
        a.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, code, 0));
        idle();
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    /** Clicks the item and returns the course id of the CourseActivity it started. */
    private static String clickOpensCourse(Activity a, View item) {
        item.performClick();
        // getNextStartedActivity takes the intent off the shadow's queue, so each call sees only
        // the activity started by this click.
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(CourseActivity.class.getName(), started.getComponent().getClassName());
        return started.getStringExtra("id");
    }

    private static void assertEmpty(LoadingView loading, int message) {
        // An empty or failed screen keeps the loading view visible and shows its message in place
        // of the list.
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertEquals(loading.getResources().getString(message), text(loading.messageView));
    }

    @Test
    public void historyPagesTheLocalEntriesAndOpensOne() throws Exception {
        // With no rows inserted yet, the screen shows the empty message and page "0".
        HistoryListActivity empty = Robolectric.buildActivity(HistoryListActivity.class).setup().get();
        idle();
        assertEmpty(empty.loadingView, R.string.error_empty);
        assertEquals("0", text(empty.pageView));

        HistoryDao dao = HistoryDao.getInstance(RuntimeEnvironment.getApplication());
        for (int i = 1; i <= 9; i++) {
            HistoryInfo info = new HistoryInfo(String.valueOf(100 + i), "Course " + i, "file/course101.png");
            // Timestamps 1 to 9 set the order: the newest, Course 9, comes first as item 0, so
            // item 8 holds Course 1, whose id is 100 + 1 = 101.
            info.timestamp = i;
            dao.insertOneInfo(info);
        }
        HistoryListActivity a = Robolectric.buildActivity(HistoryListActivity.class).setup().get();
        idle();
        assertEquals(View.GONE, a.loadingView.getVisibility());
        assertEquals(a.getString(R.string.list_count, 9), text(a.countView));
        assertEquals("1", text(a.pageView));
        assertEquals(View.VISIBLE, a.rightArrow.getVisibility());
        assertEquals("Course 9", text(((HomeItemView) a.listView.getItemView(0)).midText));

        // From item 3 the right key moves to the second page, as the asserts that follow show; the
        // right arrow hides there because no third page exists.
        a.listView.getItemView(3).requestFocus();
        press(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("2", text(a.pageView));
        assertEquals(View.VISIBLE, a.leftArrow.getVisibility());
        assertEquals(View.INVISIBLE, a.rightArrow.getVisibility());
        assertEquals("101", clickOpensCourse(a, a.listView.getItemView(8)));
    }

    @Test
    public void myCoursesLoadEveryPageAndOpenOne() throws Exception {
        // newDevice returns the session that the purchases below are made under; 21 purchases, ids
        // 501 to 521, need two pages.
        String session = Backend.newDevice();
        for (int i = 501; i <= 521; i++) {
            Backend.get("/buy?tvid=" + i + "&deduct=0&pay=alipay&PHPSESSID=" + session);
        }
        ActivityController<MyCourseActivity> controller = Robolectric.buildActivity(MyCourseActivity.class);
        MyCourseActivity a = controller.get();
        // Looked at once the screen has had the first page: it stays while the next one is fetched.
        List<String> firstPage = new ArrayList<String>();
        // The check is posted rather than run inside the listener, so it sees the screen after the
        // first result has been applied.
        a.myCourse.addOnResultListener((request, code, message) -> new Handler(Looper.getMainLooper()).post(() -> {
            if (a.myCourse.currentPage() == 1) {
                firstPage.add(a.myCourse.isFetching() + " " + a.adapter.getCount());
            }
        }));
        controller.setup();
        // Waits for the second page's reply. The recorded "[true 20]" says that when page 1 was
        // shown it held 20 items, and the fetch for page 2 was already under way.
        waitFor(() -> a.myCourse.currentPage() == 2 && a.myCourse.isNew());
        assertEquals("[true 20]", firstPage.toString());
        idle();
        // 20 from the first page plus 1 from the second; item 0 is 521, the last purchase made.
        assertEquals(21, a.adapter.getCount());
        assertEquals(a.getString(R.string.list_count, 21), text(a.count));
        assertEquals(a.getString(R.string.title_mycourse), text(a.title));
        assertEquals("521", clickOpensCourse(a, a.gridView.getItemView(0)));
    }

    @Test
    public void myCoursesKeepTheirItemsWhenAFetchFails() throws Exception {
        String session = Backend.newDevice();
        Backend.get("/buy?tvid=501&deduct=0&pay=alipay&PHPSESSID=" + session);
        MyCourseActivity a = Robolectric.buildActivity(MyCourseActivity.class).setup().get();
        waitFor(() -> a.myCourse.isNew());
        idle();
        // Simulates a failed later fetch by setting the status and calling the result handler
        // directly, with no network; the item already shown and page "1" must remain.
        a.myCourse.setStatus(RequestStruct.Status.Status_RequestFailure);
        a.onRequestResult(a.getString(R.string.error_network));
        assertEquals(1, a.adapter.getCount());
        assertEquals("1", text(a.page));
    }

    @Test
    public void myCoursesShowEmptyAndError() throws Exception {
        MyCourseActivity guest = Robolectric.buildActivity(MyCourseActivity.class).setup().get();
        // With no session the request ends in error, and the loading view shows a message that is
        // compared as a literal.
        waitFor(() -> guest.myCourse.isError());
        idle();
        assertEquals(View.VISIBLE, guest.loading.getVisibility());
        assertEquals("请先登录", text(guest.loading.messageView));

        // After newDevice the request returns with nothing bought, so the no-course message shows
        // together with the action button.
        Backend.newDevice();
        MyCourseActivity a = Robolectric.buildActivity(MyCourseActivity.class).setup().get();
        waitFor(() -> a.myCourse.isReturned());
        idle();
        assertEmpty(a.loading, R.string.error_no_course);
        assertEquals(View.VISIBLE, a.loading.actionButton.getVisibility());
    }

    @Test
    public void courseListFollowsTheCategoryAndLoadsMoreAtTheEnd() throws Exception {
        CourseListActivity a = Robolectric.buildActivity(CourseListActivity.class).setup().get();
        CourseListFragment list = (CourseListFragment) a.getSupportFragmentManager().findFragmentById(R.id.course_list_fragment);
        // The list opens on category type 1, which has 2 items.
        waitFor(() -> list.listView.getAdapter().getItemCount() == 2);
        assertEquals(1, list.currentType);

        RecyclerView categories = (RecyclerView) a.findViewById(R.id.category_list);
        idle();
        // The category at adapter position 2 switches the fragment to type 3, whose first page has
        // 20 items.
        categories.findViewHolderForAdapterPosition(2).itemView.performClick();
        waitFor(() -> list.listView.getAdapter().getItemCount() == 20);
        assertEquals(3, list.currentType);
        // Scrolling to the last item, 19, brings the next page: 3 more items make 23, and the last
        // one, at position 22, is course 521.
        list.listView.scrollToPosition(19);
        waitFor(() -> list.listView.getAdapter().getItemCount() == 23);
        idle();
        RecyclerView.ViewHolder last = list.listView.findViewHolderForAdapterPosition(22);
        assertEquals("521", clickOpensCourse(a, last.itemView.findViewById(R.id.item)));
    }

    /** A show or hide that comes within the delay, or a detach while a show waits, leaves later calls working. */
    @Test
    public void loadingViewFollowsQuickShowsAndHides() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(a);
        a.setContentView(root);
        LoadingView v = new LoadingView(a);
        root.addView(v);
        v.show();
        v.hide();
        v.show();
        // Only 200 ms pass here, so the assert checks what a show, hide, show sequence leaves in
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.VISIBLE, v.getVisibility());

        v.hide();
        v.show();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // A hide that follows a show that has already had 200 ms must still leave the view gone
        // once idle runs the rest.
        v.hide();
        idle();
        assertEquals(View.GONE, v.getVisibility());

        // Removing and re-adding the view while a show is pending detaches it; the next show must
        // still make the view visible.
        v.show();
        root.removeView(v);
        root.addView(v);
        v.show();
        idle();
        assertEquals(View.VISIBLE, v.getVisibility());
    }

    @Test
    public void courseListShowsTheErrorWhenACategoryFails() throws Exception {
        CourseListActivity a = Robolectric.buildActivity(CourseListActivity.class).setup().get();
        CourseListFragment list = (CourseListFragment) a.getSupportFragmentManager().findFragmentById(R.id.course_list_fragment);
        waitFor(() -> list.listView.getAdapter().getItemCount() == 2);
        idle();
        // Stopping the server and setting retries and timeout to 0 makes the category request fail
        // at once instead of retrying.
        Backend.server().stop();
        HttpHelper.client.setMaxRetriesAndTimeout(0, 0);
        try {
            ((RecyclerView) a.findViewById(R.id.category_list)).findViewHolderForAdapterPosition(2).itemView.performClick();
            // listsByType keeps one list per category type, so the wait is on type 3's own list.
            waitFor(() -> list.listsByType.get(3).isError());
            idle();
            assertEquals(View.VISIBLE, list.loadingView.getVisibility());
            assertEquals(a.getString(R.string.error_network), text(list.loadingView.messageView));
        } finally {
            // Sets the client back to 5 retries and a 1500 timeout and restarts the server even
            // when an assert fails, so later tests reach the API replacement again.
            HttpHelper.client.setMaxRetriesAndTimeout(5, 1500);
            Backend.server().start();
        }
    }

    private <T extends PagedGridActivity> T openHomeList(Class<T> type) throws Exception {
        // Both home lists read the home struct kept in StructCache, so the wait is on that shared
        // struct.
        T a = Robolectric.buildActivity(type).setup().get();
        waitFor(() -> StructCache.getInstance().getHome().isNew());
        idle();
        return a;
    }

    @Test
    public void newestAndSubscribeListsShowTheHomeList() throws Exception {
        NewestListActivity newest = openHomeList(NewestListActivity.class);
        // Each home list shows 5 items; item 0 of the newest list opens course 302, and item 1 of
        // the subscribe list opens 202.
        assertEquals(5, newest.adapter.getCount());
        HomeItemView item = (HomeItemView) newest.gridView.getItemView(0);
        assertEquals(newest.getString(R.string.item_newest), text(item.promotionText));
        assertEquals("302", clickOpensCourse(newest, item));

        SubscribeListActivity subscribe = openHomeList(SubscribeListActivity.class);
        assertEquals(5, subscribe.adapter.getCount());
        item = (HomeItemView) subscribe.gridView.getItemView(1);
        assertEquals(subscribe.getString(R.string.item_subscribe), text(item.promotionText));
        assertTrue(text(item.rightText).startsWith("Online "));
        assertEquals("202", clickOpensCourse(subscribe, item));
    }

    @Test
    public void limitedListCountsDownThroughTheService() throws Exception {
        Intent bind = new Intent(RuntimeEnvironment.getApplication(), CountDownService.class);
        ServiceController<CountDownService> service = Robolectric.buildService(CountDownService.class, bind).create();
        // Registers the created service's binder for this intent, so the activity's bind connects
        // to this CountDownService instance and its timers can be read below.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(RuntimeEnvironment.getApplication(), CountDownService.class), service.get().onBind(bind));

        LimitedListActivity a = openHomeList(LimitedListActivity.class);
        assertEquals(a.getString(R.string.title_limited), text(a.title));
        assertEquals(2, a.adapter.getCount());
        // One timer per limited item, 2 in all.
        assertEquals(2, service.get().timers.size());
        StructHome.StructBean.TypeBean.ItemBean first = a.home.getLimitedList().get(0);
        // After 3 s of virtual time the first item's current_remain lies in the asserted range;
        // after 2 more seconds it must have dropped, which shows that the service keeps counting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(first.current_remain > 0 && first.current_remain < 259200);
        long remain = first.current_remain;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(first.current_remain < remain);
        assertEquals("102", clickOpensCourse(a, a.gridView.getItemView(0)));
    }

    /** History of n local entries, opened. */
    private static HistoryListActivity history(int n) {
        // These rows get no timestamp, unlike the first test's, so callers rely only on how many
        // there are.
        HistoryDao dao = HistoryDao.getInstance(RuntimeEnvironment.getApplication());
        for (int i = 1; i <= n; i++) {
            dao.insertOneInfo(new HistoryInfo(String.valueOf(100 + i), "Course " + i, "file/course101.png"));
        }
        HistoryListActivity a = Robolectric.buildActivity(HistoryListActivity.class).setup().get();
        idle();
        return a;
    }

    private static void toSecondPage(HistoryListActivity a) {
        a.listView.getItemView(3).requestFocus();
        press(a, KeyEvent.KEYCODE_DPAD_RIGHT);
    }

    @Test
    public void gridReportsTheFormerAndTheNewPage() {
        HistoryListActivity a = history(9);
        List<String> pages = new ArrayList<String>();
        a.listView.setOnPageChangeListener(new TvGridView.OnPageChangeListener() {
            public void onPageScrollStart(int from, int to) {}
            // Pages are reported zero-based, so the move from the first to the second page reads
            // "0>1".
            public void onPageSelected(int from, int to) { pages.add(from + ">" + to); }
        });
        toSecondPage(a);
        assertEquals("[0>1]", pages.toString());
    }

    /** A data change keeps a page that still has items, and leaves one that has none for the first. */
    @Test
    public void gridKeepsAFilledPageAndLeavesAnEmptiedOne() {
        // Ten rows reach the second page. Cutting them to 9 still leaves one row there, so the
        // grid stays on page index 1 and its second child stays visible.
        HistoryListActivity a = history(10);
        toSecondPage(a);
        a.historyList = a.historyList.subList(0, 9);
        a.refreshView();
        assertEquals(1, a.listView.getCurrentPage());
        assertEquals(View.VISIBLE, a.listView.getChildAt(1).getVisibility());

        a.historyList = a.historyList.subList(0, 8);
        a.refreshView();
        // With 8 rows the second page is empty, so the grid goes back to index 0, shown as page
        // "1", and the emptied page's view turns invisible.
        assertEquals(0, a.listView.getCurrentPage());
        assertEquals("1", text(a.pageView));
        assertEquals(View.VISIBLE, a.listView.getChildAt(0).getVisibility());
        assertEquals(View.INVISIBLE, a.listView.getChildAt(1).getVisibility());
    }
}
