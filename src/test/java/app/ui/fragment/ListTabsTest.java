/*
 * Hosts each list fragment on its own in a TrackedFragmentActivity, as the tab pager would,
 * against the shared API replacement. Each test shows a fragment, waits for its data, then checks
 * counts, labels and where a click leads. A final test checks D-pad focus in a page grid with no
 * server. setUp clears the cache and the session before each test, so every test starts logged out
 * and unaffected by earlier fetches.
 */
package app.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.galsania.edu.art.Backend.waitFor;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.activity.TrackedFragmentActivity;
import app.home.widget.HomeItemView;
import app.support.PrefsStore;
import app.support.StructCache;
import tv.galsania.edu.art.Backend;
import tv.galsania.edu.art.R;
import tv.galsania.edu.art.activity.CourseActivity;
import tv.galsania.edu.art.widget.PageRecyclerView;

/**
 * The tab pages MainActivity can host and the paging the list fragments share, each hosted on its
 * own as the pager would.
 */
@RunWith(RobolectricTestRunner.class)
public class ListTabsTest {

    /**
     * A fresh host activity for each test. Fragments are added to its content view and stay there
     * for the rest of the test.
     */
    private TrackedFragmentActivity host;

    @Before
    public void setUp() throws Exception {
        // Starts the loopback server on the first call and reuses it after that. Clearing
        // StructCache and the session stops one test's cached data or login from leaking into the
        // next.
        Backend.server();
        StructCache.getInstance().reset();
        PrefsStore.getInstance().clearSessionId();
        host = Robolectric.buildActivity(TrackedFragmentActivity.class).setup().get();
    }

    /**
     * commitNow attaches the fragment synchronously, so its views and fields exist when this
     * returns and the caller can wait on them at once.
     */
    private <T extends Fragment> T show(T fragment) {
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    /**
     * Moves the main looper's clock on by 500 ms and runs the tasks that fall due, such as posted
     * layout or delayed loads.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Clicks an item, then checks that it started CourseActivity and returns the "id" extra passed
     * to it.
     */
    private String clickOpensCourse(View item) {
        item.performClick();
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(CourseActivity.class.getName(), started.getComponent().getClassName());
        return started.getStringExtra("id");
    }

    @Test
    public void pianoAndOtherTabsShowTheirHomeLists() throws Exception {
        PianoListFragment piano = show(new PianoListFragment());
        // piano.home is the fragment's data request; the wait ends when a fresh reply has arrived.
        waitFor(() -> piano.home.isNew());
        idle();
        assertEquals(2, piano.adapter.getCount());
        assertEquals(View.VISIBLE, piano.contentView.getVisibility());
        // The item at index 1 carries a discount, so its promotion text must begin with the
        // item_discount string formatted with 5.
        HomeItemView discounted = (HomeItemView) piano.gridView.getItemView(1);
        assertTrue(((TextView) discounted.promotionText).getText().toString().startsWith(host.getString(R.string.item_discount, 5)));
        assertEquals("402", clickOpensCourse(discounted));

        // The second fragment is added on top of the first in the same container; its own adapter
        // and count label are checked separately.
        OtherFragment other = show(new OtherFragment());
        idle();
        assertEquals(4, other.adapter.getCount());
        assertEquals(host.getString(R.string.list_count, 4), other.countText.getText().toString());
        assertEquals("101", clickOpensCourse(other.gridView.getItemView(0)));
    }

    @Test
    public void pageListGetsEveryPage() throws Exception {
        // A new device account holds no orders, so exactly the 21 charges below make up its order
        // list.
        String session = Backend.newDevice();
        for (int i = 0; i < 21; i++) {
            // Each charge uses a different amount, 1 to 21, and the session of that device, so the
            // server records 21 separate orders.
            Backend.get("/charge?amount=" + (i + 1) + "&pay=alipay&PHPSESSID=" + session);
        }
        OrderListFragment f = show(new OrderListFragment());
        // The test expects all 21 orders by the time the list reports page 2 as current with fresh
        // data. It checks both the adapter's count and the fragment's own loaded count.
        waitFor(() -> f.orders.currentPage() == 2 && f.orders.isNew());
        idle();
        assertEquals(21, f.adapter.getDataCount());
        assertEquals(21, f.loadedCount);
    }

    /** Down from the right column of a vertical 2 × 3 page grid, past what is laid out, stays in that column. */
    @Test
    public void downInAVerticalPageGridKeepsTheColumn() {
        PageRecyclerView list = new PageRecyclerView(host);
        // Two columns and three rows per page, scrolling vertically. With 100 × 100 items in a 200
        // × 300 view, one page shows positions 0 to 5.
        PageRecyclerView.PageGridLayoutManager manager = new PageRecyclerView.PageGridLayoutManager(host, 2, 3, RecyclerView.VERTICAL);
        list.setLayoutManager(manager);
        list.setAdapter(new PageRecyclerView.PageAdapter(list) {
            // Twelve items make two full pages, so moving down from the first page's last row must
            // reach items that are not yet laid out.
            public int getDataCount() { return 12; }
            public PageRecyclerView.PageViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                View item = new View(host);
                // Items must be focusable, or focusSearch would have nothing to move to.
                item.setFocusable(true);
                item.setLayoutParams(new RecyclerView.LayoutParams(100, 100));
                return new PageRecyclerView.PageViewHolder(list, item);
            }
            public void onBindViewHolder(PageRecyclerView.PageViewHolder holder, int position) {}
        });
        // Sizing the list to exactly one page (200 × 300) means position 5 is the bottom-right
        // cell of the first page.
        host.setContentView(list, new ViewGroup.LayoutParams(200, 300));
        idle();
        View focused = manager.findViewByPosition(5);
        focused.requestFocus();
        // Position 5 is in column 5 % 2 = 1, the right column. Whatever position focus lands on
        // must also be odd.
        assertEquals(1, manager.getPosition(list.focusSearch(focused, View.FOCUS_DOWN)) % 2);
    }
}
