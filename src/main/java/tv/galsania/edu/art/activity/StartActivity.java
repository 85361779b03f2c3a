/*
 * A splash screen that shows a stored ad image or the default background, fires the login, ad,
 * session, home and user-detail requests, and opens MainActivity once it is ready. It is ready
 * when the timeout has elapsed and both the home data and the login report isNew. navigateIfReady
 * is called both from timeoutTask and from the success callbacks, so whichever arrives last
 * triggers navigation, and the navigated flag keeps it to one launch. A successful ad response
 * starts DownloadThread, which saves the image and records its path in PrefsStore; the next
 * onCreate reads that path back. Failed home requests are retried and then either close the screen
 * or push the user toward an update.
 */
package tv.galsania.edu.art.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import app.activity.TrackedActivity;
import app.list.RequestStruct;
import app.list.RequestStruct.OnResultListener;
import app.list.RequestStruct.ResultCode;
import app.update.ChannelCheck;
import app.update.UpdateManager;
import app.support.PrefsStore;
import app.support.DeviceUtil;
import app.support.StructCache;
import app.support.FileUtil;
import app.support.ViewRecycler;
import app.support.ApiUrls;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.struct.impl.StructAd;
import tv.galsania.edu.art.struct.impl.StructHomeNew;
import tv.galsania.edu.art.struct.impl.StructLoginTv;
import tv.galsania.edu.art.struct.impl.StructSession;
import tv.galsania.edu.art.struct.impl.StructUserDetail;

public class StartActivity extends TrackedActivity {

	public View backgroundView;
	/**
	 * Set only by timeoutTask, so navigation waits out the full delay even when every request
	 * succeeds early.
	 */
	public boolean delayElapsed = false;
	public boolean navigated = false;
	public Handler handler = new Handler();

	/**
	 * These come from the shared StructCache, and the listener tells requests apart by identity
	 * (==), so callbacks only match if they come from these exact instances; ad, by contrast, is a
	 * fresh StructAd per activity.
	 */
	public StructSession session = StructCache.getInstance().getSession();
	public StructHomeNew homeData = StructCache.getInstance().getHomeNew();
	public StructUserDetail userDetail = StructCache.getInstance().getUserDetail();
	public StructAd ad = new StructAd();
	public StructLoginTv loginTv = StructCache.getInstance().getLoginTv();

	/**
	 * Stays false until the home request returns a non-success result, so back presses are
	 * swallowed while loading normally.
	 */
	public boolean backAllowed = false;

	public Runnable timeoutTask = new Runnable() {
		@Override
		public void run() {
			delayElapsed = true;
			navigateIfReady();
		}
	};

	public OnResultListener resultListener = new OnResultListener() {
		// Counts extra attempts for the home request: with 3, the first three RequestFail results
		// re-request, and the fourth shows the message and finishes the activity after 2000 ms.
		public int retryCount = 3;

		@Override
		public void onResult(RequestStruct request, ResultCode resultCode, String message) {
			if (request == loginTv) {
				if (resultCode == ResultCode.Success) {
					navigateIfReady();
				} else if (resultCode == ResultCode.ResultError) {
					Toast.makeText(StartActivity.this, message, Toast.LENGTH_SHORT).show();
				}
			} else if (request == homeData) {
				if (resultCode == ResultCode.Success) {
					navigateIfReady();
					return;
				}
				// Any home failure unlocks back, including the retry path, so the user can leave
				// while retries run.
				backAllowed = true;
				if (resultCode == ResultCode.RequestFail) {
					if (retryCount > 0) {
						homeData.request();
						retryCount--;
					} else {
						Toast.makeText(StartActivity.this, message, Toast.LENGTH_SHORT).show();
						handler.postDelayed(finishTask, 2000);
					}
				} else {
					// Reached for any non-success home result other than RequestFail: listed
					// channels get a toast and the market page, while unlisted builds run the
					// in-app update check instead.
					if (!ChannelCheck.isUnlisted()) {
						Toast.makeText(StartActivity.this, R.string.error_need_update, Toast.LENGTH_SHORT).show();
						openMarket();
					} else {
						UpdateManager updateManager = new UpdateManager(StartActivity.this);
						updateManager.checkUpdateManually();
					}
				}
			} else if (request == ad) {
				if (resultCode == ResultCode.Success) {
					// Only a non-empty URL is downloaded, into the ad directory from ApiUrls; the
					// current splash does not show it, because the background was already set in
					// onCreate.
					if (ad.mBean.data.url != null && ad.mBean.data.url.length() > 0) {
						new DownloadThread(ad.mBean.data.url, FileUtil.getDir(StartActivity.this, ApiUrls.getAdDir(), true).getAbsolutePath()).start();
					}
				}
			}
		}
	};

	public Runnable finishTask = new Runnable() {
		@Override
		public void run() {
			StartActivity.this.finish();
		}
	};

	public final void startTimeout(int millis) {
		handler.postDelayed(timeoutTask, millis);
	}

	public final void requestData() {
		// The device id must be set before the login request is sent.
		loginTv.setDeviceId(DeviceUtil.getDeviceId(this));
		loginTv.request();
		ad.request();
		session.request();
		homeData.request();
		userDetail.request();
	}

	public final void navigateIfReady() {
		// The navigated check stops a second MainActivity when both the timeout and a success
		// callback satisfy the other conditions.
		if (delayElapsed && homeData.isNew() && loginTv.isNew() && !navigated) {
			navigated = true;
			openMainActivity();
		}
	}

	public final void openMarket() {
		Uri uri = Uri.parse("market://details?id=" + getPackageName());
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// Checks that some activity can handle the market URI before starting it, because
		// startActivity with no handler throws ActivityNotFoundException.
		List<ResolveInfo> apps = getPackageManager().queryIntentActivities(intent, PackageManager.GET_INTENT_FILTERS);

		if (apps != null && apps.size() != 0) {
			startActivity(intent);
		} else {
			Toast.makeText(this, R.string.error_market_not_found, Toast.LENGTH_SHORT).show();
		}
	}

	public final void openMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		// Finishing after the launch keeps the splash out of the back stack.
		finish();
	}

	@Override
	public void onBackPressed() {
		if (backAllowed)
			super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);

		// The default wait is 8000 ms, shortened to 4000 ms when the second element of the stored
		// ad state is true; the first element is the saved image path or null.
		int timeout = 8000;

		backgroundView = findViewById(R.id.bg);
		Object[] adInfo = PrefsStore.getInstance().getAdState();
		if ((Boolean) adInfo[1]) {
			timeout = 4000;
		}
		if (adInfo[0] != null) {
			File file = new File((String) adInfo[0]);
			if (file.exists()) {
				ViewRecycler.setBackground(backgroundView, file);
			} else {
				// A recorded path whose file is gone clears the stored ad state, so later launches
				// stop looking for it, and the default background is used.
				PrefsStore.getInstance().clearAd();
				ViewRecycler.setBackground(backgroundView, R.drawable.start_bg);
			}
		} else {
			ViewRecycler.setBackground(backgroundView, R.drawable.start_bg);
		}
		// Called on every launch, after the ad state has been read for this one.
		PrefsStore.getInstance().markAdShown();

		// Listeners must be attached before requestData, so that no result is delivered without
		// being seen; userDetail gets none.
		ad.addOnResultListener(resultListener);
		homeData.addOnResultListener(resultListener);
		session.addOnResultListener(resultListener);
		loginTv.addOnResultListener(resultListener);
		requestData();
		startTimeout(timeout);
	}

	@Override
	public void onDestroy() {
		// Drops any pending timeoutTask or finishTask so neither runs against a destroyed
		// activity.
		handler.removeCallbacksAndMessages(null);
		ad.removeOnResultListener(resultListener);
		homeData.removeOnResultListener(resultListener);
		session.removeOnResultListener(resultListener);
		loginTv.removeOnResultListener(resultListener);

		super.onDestroy();

		// The background is recycled only after super.onDestroy, once the view is no longer in
		// use.
		ViewRecycler.recycleView(backgroundView);
	}

	/**
	 * Downloads the ad image into savePath, using the name given by nameGenerator.generate(url).
	 */
	public static class DownloadThread extends Thread {

		public String url, savePath;

		public DownloadThread(String url, String savePath) {
			this.url = url;
			this.savePath = savePath;
		}

		@Override
		public void run() {
			Md5FileNameGenerator nameGenerator = new Md5FileNameGenerator();
			// The MD5-based name maps the same URL to the same file each time, which lets the
			// existence check below detect an earlier download.
			String fileName = nameGenerator.generate(url);
			String path = savePath + "/" + fileName;
			File file = new File(path);
			file.getParentFile().mkdirs();
			// Skips the download when this file exists and some ad path is already stored; it does
			// not compare the stored path with this one.
			if (file.exists() && PrefsStore.getInstance().getAdState()[0] != null) {
				return;
			}
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				// Otherwise any leftover file is replaced by an empty one before the download.
				if (file.exists()) {
					file.delete();
				}
				file.createNewFile();
				URL urlObj = new URL(url);
				HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
				// Only a 5-second connect timeout is set; reads have no timeout here.
				conn.setConnectTimeout(5 * 1000);
				conn.setRequestMethod("GET");
				// For any status other than 200 the empty file stays and no path is stored.
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					is = conn.getInputStream();
					fos = new FileOutputStream(file);
					byte[] buffer = new byte[1024];
					int len = 0;
					while ((len = is.read(buffer)) != -1) {
						fos.write(buffer, 0, len);
					}
					is.close();
					fos.close();
					// The path is recorded only after the whole body is copied, so the next
					// launch's onCreate picks up a complete file.
					PrefsStore.getInstance().setAd(path);
				}
			} catch (Exception e) {
				// Any failure is only logged; the thread ends without retrying.
				e.printStackTrace();
			} finally {
				try {
					if (is != null) is.close();
					if (fos != null) fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
