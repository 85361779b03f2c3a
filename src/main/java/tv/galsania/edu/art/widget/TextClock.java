/*
 * Shows the current time as text in the kk:mm pattern, rewritten once a second while the view is
 * attached. A Handler posts a tick that reschedules itself at each whole second of uptime, and the
 * detached flag set on detach stops that chain. A settings observer is registered at construction,
 * unregistered on detach and registered again on a later attach; it resets the pattern whenever
 * system settings change.
 */
package tv.galsania.edu.art.widget;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Calendar;

public class TextClock extends TextView {

	public String format;
	public Calendar calendar;
	/**
	 * Handler 我们用来自动刷新TextClock
	 */
	public Handler handler;

	public SettingsObserver settingsObserver;
	public boolean detached = false; //该视图是否已经被detach了

	public TextClock(Context context) {
		super(context);
		init();
	}

	public TextClock(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * 注册一个Observer
	 */
	public final void init() {
		if (calendar == null) {
			calendar = Calendar.getInstance();
		}
		settingsObserver = new SettingsObserver();
		getContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, settingsObserver);
		setDefaultFormat();
	}

	/**
	 * 设置默认的时间格式
	 */
	public final void setDefaultFormat() {
		format = "kk:mm";
	}

	public class SettingsObserver extends ContentObserver {

		public SettingsObserver() {
			// The Handler binds to the looper of the thread that builds the view, so onChange runs
			// on that thread.
			super(new Handler());
		}

		@Override
		public void onChange(boolean selfChange) {
			setDefaultFormat();
		}
	}

	/**
	 * 开始刷新我们的时间
	 */
	@Override
	public void onAttachedToWindow() {
		// Attached again after a detach, the clock watches the settings again.
		if (detached) {
			getContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, settingsObserver);
		}
		detached = false;
		super.onAttachedToWindow();
		handler = new Handler();
		tickRunnable = new Runnable() {
			@Override
			public void run() {
				if (detached) { //如果detach了,不做了
					return;
				}
				calendar.setTimeInMillis(System.currentTimeMillis());
				setText(DateFormat.format(format, calendar));
				invalidate();
				long now = SystemClock.uptimeMillis();
				// Aims at the next whole second of uptime, the same clock postAtTime uses. With
				// now at 12345 ms, next is 12345 + 655 = 13000.
				long next = now + (1000 - now % 1000); //1秒
				handler.postAtTime(tickRunnable, next);
			}
		};
		// Runs once straight away so the time shows without waiting for the first post.
		tickRunnable.run();
	}

	public Runnable tickRunnable;

	@Override
	public void onDetachedFromWindow() {
		handler.removeCallbacksAndMessages(null);
		// The resolver would otherwise keep the observer, and through it this view and its screen.
		getContext().getContentResolver().unregisterContentObserver(settingsObserver);
		super.onDetachedFromWindow();
		detached = true;
	}
}
