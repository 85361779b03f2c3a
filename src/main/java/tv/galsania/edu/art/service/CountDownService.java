/*
 * Runs per-position countdowns for components bound in the same process and reports them by
 * broadcast. A client binds, gets the service from LocalBinder, and calls startTimer with a
 * position and the seconds left. Each PositionCountDownTimer then broadcasts a tick about once a
 * second and a finish event, each tagged with its position. The timers map is the shared state:
 * starting a position replaces its old timer, and unbinding cancels every timer.
 */
package tv.galsania.edu.art.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.SparseArray;

/**
 * 倒计时服务
 */
public class CountDownService extends Service {

    /**
     * Live timers keyed by position; there is at most one per position because startTimer replaces
     * any existing entry.
     */
    public SparseArray<CountDownTimer> timers;
    public IBinder binder;
    /**
     * Largest timestamp accepted so far by updateTimestamp; it starts at 0.
     */
    public long maxTimestamp;

    public CountDownService() {
        timers = new SparseArray<>();
        binder = new LocalBinder();
    }

    public void cancelAll() {
        for (int i = 0; i < timers.size(); i++) {
            timers.valueAt(i).cancel();
        }
        timers.clear();
    }

    /**
     * Takes remain in seconds: remain 90 gives a 90000 ms timer that ticks every 1000 ms. The old
     * timer is cancelled first so two timers never broadcast for one position.
     */
    public void startTimer(int position, long remain) {
        CountDownTimer timer = timers.get(position);
        if (timer != null) {
            timer.cancel();
            timers.remove(position);
        }
        timer = new PositionCountDownTimer(position, remain * 1000, 1000);
        timer.start();

        timers.put(position, timer);
    }

    public class LocalBinder extends Binder {
        public CountDownService getService() {
            return CountDownService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Stops every timer so none keeps broadcasting after the client leaves.
        cancelAll();
        return super.onUnbind(intent);
    }

    public class PositionCountDownTimer extends CountDownTimer {

        public final int position;

        public PositionCountDownTimer(int position, long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            this.position = position;
        }

        @Override
        public void onFinish() {
            Intent intent = new Intent("tv.galsania.edu.art.countdown_finish");
            intent.putExtra("position", position);
            sendBroadcast(intent);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            Intent intent = new Intent("tv.galsania.edu.art.countdown_tick");
            intent.putExtra("position", position);
            // Reports whole seconds left, truncated: 4999 ms reports 4.
            intent.putExtra("remain", millisUntilFinished / 1000);
            sendBroadcast(intent);
        }
    }

    /**
     * Stores timestamp and returns true only when it is strictly greater than the stored maximum;
     * an equal or older value returns false and changes nothing.
     */
    public boolean updateTimestamp(long timestamp) {
        boolean update = maxTimestamp < timestamp;
        if (update) {
            maxTimestamp = timestamp;
            return true;
        } else {
            return false;
        }
    }
}
