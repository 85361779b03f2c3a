/*
 * Drives CourseActivity as the remote would, against the loopback server and its fixed course IDs.
 * Each test opens a course, waits for its data, then clicks views and checks the dialogs and
 * activity starts that follow. Logged-out cases are set up by clearing the session in setUp.
 * Backend.newDevice then logs in when a test needs an account. Results from the player and login
 * screens are fed back with receiveResult, as the system would.
 */
package tv.galsania.edu.art.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.galsania.edu.art.Backend.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.dialog.DownloadDialog;
import app.dialog.IntroDialog;
import app.dialog.PartListDialog;
import app.dialog.PayDialog;
import app.support.PrefsStore;
import tv.galsania.edu.art.Backend;
import tv.galsania.edu.art.R;
import tv.galsania.edu.art.player.CoursePlayerActivityNew;
import tv.galsania.edu.art.struct.impl.StructCourse;

/**
 * The course detail screen against the API replacement, driven as the remote drives it.
 */
@RunWith(RobolectricTestRunner.class)
public class CourseActivityTest {

    /**
     * Starting logged out matters: the gating and favourite tests first expect a redirect to
     * LoginActivity.
     */
    @Before
    public void setUp() throws Exception {
        Backend.server();
        PrefsStore.getInstance().clearSessionId();
    }

    /**
     * The title shown comes from the "title" extra, not the server, which is why the first test
     * expects "T102".
     */
    private CourseActivity open(String id) throws Exception {
        Intent intent = new Intent().putExtra("id", id).putExtra("title", "T" + id);
        CourseActivity a = Robolectric.buildActivity(CourseActivity.class, intent).setup().get();
        waitFor(() -> a.course.isNew());
        return a;
    }

    /** Opens the part list and chooses the part at index. */
    private void choosePart(CourseActivity a, int index) {
        // Play opens the part list. The looper is idled so the list lays out before its view
        // holders are looked up.
        a.play.performClick();
        PartListDialog dialog = (PartListDialog) ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) dialog.findViewById(R.id.list);
        list.findViewHolderForAdapterPosition(index).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void courseFillsTheScreenAndRelatedOpensCourse() throws Exception {
        CourseActivity a = open("102");
        assertEquals("T102", a.title.getText().toString());
        assertEquals("林老师", a.teacher.getText().toString());
        String price = a.price.getText().toString();
        // Course 102 has a discount, so the price text shows both the full and the reduced price,
        // with the discount view and the buy button visible.
        assertTrue(price, price.contains("¥60.00") && price.contains("¥48"));
        assertEquals(View.VISIBLE, a.discount.getVisibility());
        assertEquals(View.VISIBLE, a.buy.getVisibility());
        assertTrue(a.intro.getText().length() > 0);

        a.introArea.performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof IntroDialog);
        ShadowDialog.getLatestDialog().dismiss();
        // Focus passing over the label opens nothing; focus resting on it opens the dialog.
        a.download.requestFocus();
        a.play.requestFocus();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof IntroDialog);
        a.download.requestFocus();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DownloadDialog);
        ShadowDialog.getLatestDialog().dismiss();

        shadowOf(Looper.getMainLooper()).idle();
        // Three related courses are listed. Clicking the first starts CourseActivity with that
        // course's tvid as "id".
        assertEquals(3, a.relative.getAdapter().getItemCount());
        a.relative.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(CourseActivity.class.getName(), next.getComponent().getClassName());
        String other = a.course.mBean.data.relative.get(0).tvid;
        assertEquals(other, next.getStringExtra("id"));
        // The new intent is delivered to the same activity, which loads the other course in place.
        a.onNewIntent(next);
        waitFor(() -> a.course.isNew());
        assertEquals(other, a.course.mBean.data.info.tvid);
    }

    @Test
    public void partListShowsBadgesAndAnUnclickableUpdatingSlot() throws Exception {
        CourseActivity a = open("102");
        a.play.performClick();
        PartListDialog dialog = (PartListDialog) ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) dialog.findViewById(R.id.list);
        // Parts 0 and 2 show a promotion badge and part 1 does not. INVISIBLE keeps the row layout
        // the same.
        int[] badges = {View.VISIBLE, View.INVISIBLE, View.VISIBLE};
        for (int i = 0; i < 3; i++) {
            View badge = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.promotion);
            assertEquals("part " + i, badges[i], badge.getVisibility());
        }
        // Index 3 is the updating slot. Clicking it leaves the dialog open with no part selected
        // (-1).
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        assertTrue(dialog.isShowing());
        assertEquals(-1, dialog.getSelectedIndex());
    }

    @Test
    public void freePartOpensThePlayer() throws Exception {
        // Course 101's part 1 is free, so choosing it opens the player, started for result with
        // request code 10.
        CourseActivity a = open("101");
        choosePart(a, 1);
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(CoursePlayerActivityNew.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(10, started.requestCode);
        assertEquals(1, started.intent.getIntExtra("index", -1));
        // A part with no progress starts at seek 0.
        assertEquals(0, started.intent.getIntExtra("seek", -1));
        assertEquals("101", ((StructCourse) started.intent.getSerializableExtra("data")).mId);

        // The player hands back a serialized copy with its pay state and progress.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The round trip through Java serialization gives a separate copy, as the player's
        // returned extra would be.
        new ObjectOutputStream(bytes).writeObject(a.course);
        StructCourse back = (StructCourse) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        back.mBean.data.info.has_pay = 1;
        back.mBean.data.video_list.get(1).learn_progress = 200;
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("data", back));
        // has_pay = 1 in the returned copy hides the buy button, so the activity has taken that
        // copy as its course.
        assertEquals(View.GONE, a.buy.getVisibility());
        choosePart(a, 1);
        // A learn_progress of 200 on part 1 now yields a seek of 190000 in the player intent.
        assertEquals(190000, shadowOf(a).getNextStartedActivityForResult().intent.getIntExtra("seek", -1));
    }

    @Test
    public void paidPartOfUnpaidCourseIsGated() throws Exception {
        CourseActivity a = open("102");
        // Logged out, a paid part of unpaid course 102 sends the user to LoginActivity with
        // request code 1.
        choosePart(a, 1);
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1, started.requestCode);

        // With a fresh account logged in, the same part starts no activity and offers a PayDialog
        // instead.
        Backend.newDevice();
        a = open("102");
        choosePart(a, 1);
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        assertTrue(ShadowDialog.getLatestDialog() instanceof PayDialog);

        // Back closes the dialog with no message of its own: the cancel message is shown.
        ShadowDialog.getLatestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.isFinishing());
        assertEquals(a.getString(R.string.pay_cancelled), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void freeCourseIsBoughtThroughTheServer() throws Exception {
        // Course 301 is free but not yet owned by the new account, so the buy button is shown.
        String session = Backend.newDevice();
        CourseActivity a = open("301");
        assertEquals(View.VISIBLE, a.buy.getVisibility());
        a.buy.performClick();
        waitFor(() -> a.buy.getVisibility() == View.GONE);
        // The purchase must be recorded by the server for this session, not only hidden on screen.
        assertTrue(Backend.get("/course?tvid=301&PHPSESSID=" + session).contains("\"has_pay\":1"));
    }

    @Test
    public void favouriteToggles() throws Exception {
        CourseActivity a = open("401");
        a.favourite.performClick();
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1, started.requestCode);

        String session = Backend.newDevice();
        // After login, the login result makes the activity request the course again before the
        // toggle can work.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, null);
        waitFor(() -> a.course.isNew());
        a.favourite.performClick();
        // Each click flips has_collected after the server replies. The favourite list on the
        // server is checked after each flip.
        waitFor(() -> a.course.mBean.data.info.has_collected);
        assertTrue(Backend.get("/favourite?PHPSESSID=" + session).contains("\"401\""));
        a.favourite.performClick();
        waitFor(() -> !a.course.mBean.data.info.has_collected);
        assertFalse(Backend.get("/favourite?PHPSESSID=" + session).contains("\"401\""));
    }
}
