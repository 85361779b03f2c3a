/*
 * A progress bar for D-pad seeking. Left and right key presses move the secondary progress by
 * keyIncrement as a pending seek target, while the primary progress keeps showing playback. The
 * first press calls onStartSeek and sets seeking, and every accepted press calls onSeeking.
 * Releasing a key schedules message 0 on handler for 500 ms later, which clears seeking and calls
 * onStopSeek; a release within that time restarts the delay, so a burst of presses ends in one
 * stop. onDraw also paints white dots at the positions in points.
 */
package tv.galsania.edu.art.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ProgressBar;

import tv.galsania.edu.art.R;

public class PlayerSeekBar extends ProgressBar {
    /**
     * Marker positions in progress units; while null, no dots are drawn.
     */
    public int[] points;
    public SeekListener seekListener;
    /**
     * True from the first key press until handler ends the seek. While true, presses step from the
     * secondary progress; while false, they step from the current progress.
     */
    public boolean seeking = false;
    /**
     * Step per key press, in the same units as progress and max; setKeyProgressIncrement keeps it
     * non-negative.
     */
    public int keyIncrement = 15 * 1000;

    public PlayerSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayerSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void resetSecondaryProgress() {
        // Leaves the pending target in place while a seek is running.
        if (!seeking) {
            setSecondaryProgress(0);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Drops any pending stop message so that it cannot fire after the view leaves the window.
        handler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    @Override
    public synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (points == null) {
            return;
        }

        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);

        int height = getHeight();
        int width = getWidth();
        int r = getResources().getDimensionPixelOffset(R.dimen.gap_tiny);
        for (int i = 0; i < points.length; i++) {
            // point × width / max + r, the product widened to long: points in ms on a bar of an
            // hour or so times its width overflow int. For example, point 500, width 800, max
            // 1000 and r 4 give x = 404. The r offset keeps a point at 0 from being clipped at the
            // left edge.
            canvas.drawCircle((long) points[i] * width / getMax() + r, height / 2, r, paint);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        if (isEnabled()) {
            int currentSeek = this.getSecondaryProgress();
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    Log.d("tag","qqqqq  left");
                    if (currentSeek >= 0){
                        // ProgressBar clamps the value to 0..max. At progress 20000 with the
                        // default step, the first press sets the target to 5000 and the next one
                        // to 0.
                        setSecondaryProgress((seeking ? currentSeek : getProgress()) - keyIncrement);
                        if (!seeking) {
                            if (seekListener != null) {
                                seekListener.onStartSeek(this);
                            }
                            seeking = true;
                        }
                        if (seekListener != null) {
                            seekListener.onSeeking(this);
                        }
                        return true;
                    }

                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    Log.d("tag","qqqqq  right");
                    // Presses are consumed only while the target is below max; at max the key
                    // falls through to the superclass.
                    if (currentSeek < this.getMax()) {
                        setSecondaryProgress((seeking ? currentSeek : getProgress()) + keyIncrement);
                        if (!seeking) {
                            if (seekListener != null) {
                                seekListener.onStartSeek(this);
                            }
                            seeking = true;
                        }
                        if (seekListener != null) {
                            seekListener.onSeeking(this);
                        }
                        return true;
                    }
                    break;
            }


        }

        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT) || (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            // The stop is delayed rather than immediate, so that tapping or holding the key keeps
            // a single seek session.
            if (seeking) {
                handler.removeMessages(0);
                handler.sendEmptyMessageDelayed(0, 500);
            }
        }
        return super.onKeyUp(keyCode, keyEvent);
    }


    public void setKeyProgressIncrement(int increment) {
        // A negative step is made positive, since the key decides the direction.
        if (increment < 0) increment = -increment;
        keyIncrement = increment;
    }

    public void setOnSeekBarChangeListener(SeekListener listener) {
        this.seekListener = listener;
    }

    public void setPoints(int[] points) {
        this.points = points;
        // Redraws so the new markers appear.
        invalidate();
    }

    /**
     * Callbacks for one key-driven seek: onStartSeek on the first press, onSeeking on each press,
     * onStopSeek once after the last release.
     */
    public static interface SeekListener {
        public void onSeeking(ProgressBar progressBar);

        public void onStartSeek(ProgressBar progressBar);

        public void onStopSeek(ProgressBar progressBar);
    }

    /**
     * Uses the Looper of the thread that constructs the view; message 0 ends the current seek.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                default:
                    break;
                case 0:
                    seeking = false;
                    if (seekListener != null) //不管这个事件有没有被监听都会被执行，会报空指针异常
                        seekListener.onStopSeek(PlayerSeekBar.this);

                    break;
            }
        }
    };
}
