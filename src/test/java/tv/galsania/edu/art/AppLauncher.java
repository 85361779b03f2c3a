/*
 * Runs the whole app under Robolectric as a TV launcher would, then plays the keys from the "keys"
 * property, one step at a time. It acts as the system for what the app asks: a back stack of
 * ActivityControllers, started and stopped services, results for activities started for result,
 * and a clock that moves. After each key, settle runs the looper and follow applies activity and
 * service changes until things are quiet. Then step draws the front activity, with any dialog over
 * it, to a PNG and prints what has focus.
 */
package tv.galsania.edu.art;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as the TV does and plays the remote-control keys given in -Dkeys, e.g.
 * mvn -B test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false -Dkeys="DPAD_RIGHT DPAD_CENTER BACK"
 * (key names are KeyEvent's without KEYCODE_; text:abc types into the focused field; wait:N lets N
 * seconds pass). The clock moves on 10 s after the launch and 1 s after each key. It plays the
 * host's part only: the API replacement on loopback, the activity stack, started services, and the
 * clock. After each step it writes target/screens/NN-screen.png and prints the front screen, the
 * focused view and any new toast. Not a test: surefire's default includes skip the name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
public class AppLauncher {

    /**
     * One activity on the back stack. It holds the caller and request code so a result can be sent
     * back when it finishes. stopped records whether onStop already ran, so a stopped activity is
     * restarted, not stopped twice.
     */
    private static class Entry {
        ActivityController<? extends Activity> controller;
        Activity caller;
        int requestCode;
        boolean stopped;
    }

    /**
     * stack is ordered bottom to top, and its last entry is the resumed activity. services maps a
     * service class name to its single running controller.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Entry> stack = new ArrayList<Entry>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
    /**
     * shot numbers the screenshots and printed steps. toasts is how many toasts have been printed.
     * startId grows with every start command, as the system's start IDs do.
     */
    private int shot, toasts, startId;

    @Test
    public void launch() throws Exception {
        Backend.server();
        // Leaving touch mode makes focus behave as it does with a D-pad, so views can take focus
        // without a touch.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        // A request code of -1 marks an activity that gets no result, since follow delivers
        // results only for codes of 0 or more.
        open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), -1);
        step("launch", 10000);
        // An unset or blank property splits to a single empty string, which the isEmpty check
        // skips. Once the app has ended, the remaining keys are ignored.
        for (String key : System.getProperty("keys", "").trim().split("\\s+")) {
            if (key.isEmpty() || stack.isEmpty()) continue;
            if (key.startsWith("wait:")) {
                // wait:N moves time on by N seconds with no key, e.g. wait:3 gives 3000 ms.
                step(key, Long.parseLong(key.substring(5)) * 1000);
                continue;
            }
            press(key);
            step(key, 1000);
        }
    }

    private Entry top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /**
     * Resolves the intent within this app's package only. Intents that resolve elsewhere or
     * nowhere are printed and dropped.
     */
    private void open(Intent intent, int requestCode) throws Exception {
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        if (info == null || !info.activityInfo.packageName.equals(app.getPackageName())) {
            System.out.println("   (leaves the app) " + intent);
            return;
        }
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        Entry below = top();
        // Same class on top, plus a singleTop launch mode or the SINGLE_TOP flag: the top instance
        // gets onNewIntent, wrapped in pause and resume, instead of a new instance.
        if (below != null && below.controller.get().getClass() == type && (info.activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
                || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0)) {
            below.controller.pause().newIntent(intent).resume();
            return;
        }
        // Same order as the system: pause the old top, create and resume the new one, and only
        // then stop the old one.
        if (below != null) below.controller.pause();
        Entry entry = new Entry();
        entry.controller = Robolectric.buildActivity(type, intent).setup();
        entry.caller = below == null ? null : below.controller.get();
        entry.requestCode = requestCode;
        if (below != null) {
            below.controller.stop();
            below.stopped = true;
        }
        stack.add(entry);
    }

    /** Does what the system would for what the app asked since the last look; true if anything. */
    private boolean follow() throws Exception {
        boolean changed = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (!services.containsKey(name)) {
                // A service is created once, on its first start. Later starts of the same class
                // reuse that instance and only deliver another start command.
                services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
            }
            services.get(name).withIntent(intent).startCommand(0, ++startId);
            changed = true;
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) service.destroy();
            changed = true;
        }
        ShadowActivity.IntentForResult next;
        // After each open, top() is the new activity. The loop then also picks up anything that
        // activity started during its own creation.
        while (!stack.isEmpty() && (next = shadowOf(top().controller.get()).getNextStartedActivityForResult()) != null) {
            open(next.intent, next.requestCode);
            changed = true;
        }
        // Scanning from the top down lets several finishing activities be removed in one pass
        // without skipping an index.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry entry = stack.get(i);
            Activity activity = entry.controller.get();
            if (!activity.isFinishing()) continue;
            boolean wasTop = entry == top();
            // Only the top activity is resumed, so only it needs pausing. Entries covered by later
            // ones were stopped when they were covered.
            if (wasTop) entry.controller.pause();
            if (!entry.stopped) entry.controller.stop();
            entry.controller.destroy();
            stack.remove(i);
            // The result goes back only when a request code was given and the caller is still on
            // the stack. findEntry returns null for a caller that is gone, and the stack never
            // holds null.
            if (entry.requestCode >= 0 && stack.contains(findEntry(entry.caller))) {
                shadowOf(entry.caller).callOnActivityResult(entry.requestCode, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
            }
            if (wasTop && top() != null) {
                // The activity that becomes top is restarted, resumed and given window focus, as
                // when the user returns to it.
                top().controller.restart().resume().windowFocusChanged(true);
                top().stopped = false;
            }
            changed = true;
        }
        return changed;
    }

    private Entry findEntry(Activity activity) {
        for (Entry entry : stack) if (entry.controller.get() == activity) return entry;
        return null;
    }

    /**
     * Runs the main looper while the clock moves on by millis, to each next timer in turn, and then
     * until the app is quiet. The clock moves only after 60 ms of real time without work, so replies
     * in flight come first.
     */
    private void settle(long millis) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // realEnd caps the real time spent at 20 s plus the requested time. clockEnd is where the
        // simulated clock should stop.
        long realEnd = System.currentTimeMillis() + 20000 + millis, clockEnd = SystemClock.uptimeMillis() + millis;
        int quiet = 0;
        // Ends after 25 quiet rounds in a row (about 500 ms of real time with the 20 ms sleeps),
        // or at the real-time cap, or when no activity is left.
        while (quiet < 25 && System.currentTimeMillis() < realEnd && !stack.isEmpty()) {
            boolean busy = !looper.isIdle();
            looper.idle();
            // The non-short-circuit | makes follow() run even when the looper was busy.
            if (busy | follow()) {
                quiet = 0;
                continue;
            }
            Thread.sleep(20);
            quiet++;
            long now = SystemClock.uptimeMillis(), next = looper.getNextScheduledTaskTime().toMillis();
            // After three quiet rounds, about 60 ms, the clock jumps to the next scheduled task,
            // or to clockEnd if that is sooner or nothing is pending. E.g. now 1000, next task
            // 1500, clockEnd 11000 gives idleFor(500). Resetting quiet means settling ends only
            // once the clock has reached clockEnd.
            if (quiet >= 3 && now < clockEnd) {
                looper.idleFor(Duration.ofMillis((next > now && next < clockEnd ? next : clockEnd) - now));
                quiet = 0;
            }
        }
    }

    /** The front dialog; one whose activity is finishing or gone has gone with its window. */
    private Dialog frontDialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Newest dialog first. The context is unwrapped through ContextWrappers, such as a theme
        // wrapper, to find the owning Activity.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Context context = dialogs.get(i).getContext();
            while (context instanceof ContextWrapper && !(context instanceof Activity)) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (context instanceof Activity && (((Activity) context).isFinishing() || ((Activity) context).isDestroyed())) continue;
            if (dialogs.get(i).isShowing()) return dialogs.get(i);
        }
        return null;
    }

    private void press(String key) throws Exception {
        Dialog dialog = frontDialog();
        // Keys go to the front dialog's window when one is showing, and otherwise to the top
        // activity's window.
        View root = (dialog != null ? dialog.getWindow() : top().controller.get().getWindow()).getDecorView();
        if (key.startsWith("text:")) {
            // Turns the text into key events through the virtual keyboard map. When the map cannot
            // produce events for the text, it is appended straight to the focused TextView.
            KeyEvent[] events = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(key.substring(5).toCharArray());
            if (events != null) {
                for (KeyEvent event : events) root.dispatchKeyEvent(event);
            } else if (root.findFocus() instanceof TextView) {
                ((TextView) root.findFocus()).append(key.substring(5));
            }
            return;
        }
        // Key names are KeyEvent constants without the KEYCODE_ prefix, e.g. DPAD_CENTER. A
        // misspelt name stops the run.
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + key);
        if (code == KeyEvent.KEYCODE_UNKNOWN) throw new IllegalArgumentException("unknown key " + key);
        long time = SystemClock.uptimeMillis();
        // The app gets the down event first. Only when nothing handles it does focus navigation
        // run. The up event is always sent.
        if (!root.dispatchKeyEvent(new KeyEvent(time, time, KeyEvent.ACTION_DOWN, code, 0))) navigate(root, code);
        root.dispatchKeyEvent(new KeyEvent(time, time, KeyEvent.ACTION_UP, code, 0));
    }

    /** What the window's view root does with an unhandled arrow key. */
    private static void navigate(View root, int code) {
        // Only the four D-pad arrows move focus; every other unhandled key is dropped.
        int direction = code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT
                : code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN : 0;
        if (direction == 0) return;
        View focused = root.findFocus();
        if (focused == null) {
            // With nothing focused, the first arrow only sets the window's default focus.
            root.restoreDefaultFocus();
            return;
        }
        View next = focused.focusSearch(direction);
        if (next != null && next != focused) {
            Rect rect = new Rect();
            // Converts the focused view's rect from its own coordinates into the next view's, via
            // the root, so the next view gets the direction and the rect it was entered from.
            focused.getFocusedRect(rect);
            ((ViewGroup) root).offsetDescendantRectToMyCoords(focused, rect);
            ((ViewGroup) root).offsetRectIntoDescendantCoords(next, rect);
            if (next.requestFocus(direction, rect)) return;
        }
        // If no other view is found, or the found view refuses focus, the move is offered to the
        // view tree as unhandled.
        root.dispatchUnhandledMove(focused, direction);
    }

    private void step(String what, long millis) throws Exception {
        settle(millis);
        // The step line is padded to 12 characters, e.g. "03 DPAD_RIGHT   ".
        String line = String.format("%02d %-12s ", shot, what);
        if (stack.isEmpty()) {
            System.out.println(line + "the app has ended");
            printToast();
            return;
        }
        Activity activity = top().controller.get();
        Dialog dialog = frontDialog();
        String screen = activity.getClass().getSimpleName() + (dialog != null ? "-" + dialog.getClass().getSimpleName() : "");
        View root = activity.getWindow().getDecorView();
        // Draws the activity window at its laid-out size. A dialog is then drawn into the same
        // bitmap over it.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog != null) {
            View view = dialog.getWindow().getDecorView();
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            // Dims behind a dialog as the window manager would, e.g. a dimAmount of 0.6 gives
            // alpha 153.
            if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) canvas.drawARGB((int) (lp.dimAmount * 255), 0, 0, 0);
            Rect place = new Rect();
            // Places the dialog within the screen bitmap by its gravity and x/y offsets, then
            // draws it translated to that spot.
            Gravity.apply(lp.gravity, view.getWidth(), view.getHeight(), new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), lp.x, lp.y, place);
            canvas.translate(place.left, place.top);
            view.draw(canvas);
        }
        // shot is increased only here, so the file number matches the number printed on the step
        // line.
        File file = new File("target/screens", String.format("%02d-%s.png", shot++, screen));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Focus is reported from the window that gets keys, the same choice press makes.
        Window front = dialog != null ? dialog.getWindow() : activity.getWindow();
        System.out.println(line + screen + "  focus: " + describe(front.getDecorView().findFocus()) + "  -> " + file);
        printToast();
    }

    private void printToast() {
        // Prints only when a toast appeared since the last step. If several appeared, only the
        // latest text is shown.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static String describe(View view) {
        if (view == null) return "none";
        String id = "";
        // Views without an id (id 0 or less) get no id part. An id with no resource name falls
        // back to the number.
        if (view.getId() > 0) {
            try {
                id = "#" + view.getResources().getResourceEntryName(view.getId());
            } catch (Exception e) {
                id = "#" + view.getId();
            }
        }
        CharSequence text = firstText(view);
        return view.getClass().getSimpleName() + id + (text != null ? " \"" + text + "\"" : "");
    }

    /**
     * Depth first: the view's own non-empty text, then its content description, then the first
     * text among its children. Views that are not visible are skipped along with their subtrees.
     */
    private static CharSequence firstText(View view) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) return ((TextView) view).getText();
        if (view.getContentDescription() != null) return view.getContentDescription();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CharSequence text = firstText(((ViewGroup) view).getChildAt(i));
                if (text != null) return text;
            }
        }
        return null;
    }
}
