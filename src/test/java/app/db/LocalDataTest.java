/*
 * Exercises the history and exercise DAOs under Robolectric, storing through the content provider
 * the manifest declares. The history test shows that an insert with an existing tvId replaces the
 * old row and that results come back sorted by timestamp, newest first. With the provider's
 * authority unregistered, a query gives an empty list rather than an exception. Saving answers
 * twice under one id pair returns the latest map, and a different second id returns nothing.
 */
package app.db;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The local store, through the manifest's Provider.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalDataTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void historyKeepsOneEntryPerCourseNewestFirst() {
        HistoryDao dao = new HistoryDao(context);
        HistoryInfo first = new HistoryInfo("1", "Sketch", "a.png");
        first.timestamp = 1000;
        dao.insertOneInfo(first);
        HistoryInfo other = new HistoryInfo("2", "Colour", "b.png");
        other.timestamp = 2000;
        dao.insertOneInfo(other);
        HistoryInfo again = new HistoryInfo("1", "Sketch II", "c.png");
        again.timestamp = 3000;
        // This has the same tvId 1 as first but a later timestamp, so it replaces that row, and
        // 3000 ranks it above other at 2000.
        dao.insertOneInfo(again);

        List<HistoryInfo> all = dao.queryAll();
        assertEquals(2, all.size());
        assertEquals("1", all.get(0).tvId);
        assertEquals("Sketch II", all.get(0).name);
        assertEquals("2", all.get(1).tvId);
    }

    @Test
    public void historyIsEmptyWhenTheProviderIsMissing() {
        // Registering null for the authority leaves the resolver with no provider to query.
        ShadowContentResolver.registerProviderInternal("tv.galsania.edu.art", null);
        assertEquals(0, new HistoryDao(context).queryAll().size());
    }

    @Test
    public void exerciseAnswersComeBackAsStored() {
        ExerciseDao dao = new ExerciseDao(context);
        Map<String, Integer> answers = new HashMap<String, Integer>();
        answers.put("e1", 1);
        answers.put("e2", 0);
        dao.saveAnswers("7", "70", answers);
        // The map is changed after the first save, so the equality check below proves the second
        // save overwrote e2 with 1.
        answers.put("e2", 1);
        dao.saveAnswers("7", "70", answers);

        assertEquals(answers, dao.queryAnswers("7", "70"));
        assertEquals(0, dao.queryAnswers("7", "71").size());
    }
}
