/*
 * Hosts the main screen: a view pager whose pages are fragments built on demand and cached by
 * position, plus the shared background, a back-key flow and an update path. On create it may
 * schedule an update check, starts the HttpServer service and listens for login broadcasts to
 * refresh the cached user detail. On destroy it undoes each of these, cancels any running
 * ApkDownloadTask and resets StructCache. The back key steps back to the first page before it
 * offers a quit dialog. ApkDownloadTask downloads a package file in the background, starts the
 * installer for it and broadcasts when it ends.
 */
package tv.galsania.edu.art.activity;

import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.View;

import app.activity.TrackedFragmentActivity;
import app.dialog.QuitDialog;
import app.ui.fragment.AboutFragment;
import app.ui.fragment.HomeFragment;
import app.ui.fragment.OtherFragment;
import app.ui.fragment.PianoListFragment;
import app.support.ApiUrls;
import app.support.AppLog;
import app.support.FileUtil;
import app.support.HttpHelper;
import app.support.PrefsStore;
import app.support.StructCache;
import app.update.ChannelCheck;
import app.update.UpdateManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import roboguice.activity.event.OnResumeEvent;
import roboguice.context.event.OnCreateEvent;
import roboguice.context.event.OnDestroyEvent;
import roboguice.event.Observes;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.app.EduApplication;
import tv.galsania.edu.art.service.HttpServer;
import tv.galsania.edu.art.struct.impl.StructUserDetail;
import tv.galsania.edu.art.widget.MyRadioGroup;
import tv.galsania.edu.art.widget.MyViewPager;

@ContentView(R.layout.activity_main)
public class MainActivity extends TrackedFragmentActivity implements View.OnFocusChangeListener,
        MyRadioGroup.OnCheckedIdChangeListener {

    @InjectView(R.id.bg)
    public View backgroundView;
    @InjectView(R.id.pages)
    public MyViewPager pager;
    public ApkDownloadTask downloadTask;
    public StructUserDetail userDetail = StructCache.getInstance().getUserDetail();
    /**
     * Filled by the pager adapter's getItem. onBackPressed reads index 0 from here and casts it to
     * HomeFragment, so position 0 must stay the home page.
     */
    public SparseArray<Fragment> fragments = new SparseArray<Fragment>();

    public MainActivity() {
        new Handler();
    }

    private void onCreateEvent(@Observes OnCreateEvent event) {
        backgroundView.setBackgroundDrawable(((EduApplication)getApplicationContext()).getBackground());
        AppLog.debug("MainActivity", "onCreate" + PrefsStore.getInstance().getChannel());
        // The update check is scheduled only when ChannelCheck.isUnlisted() returns true.
        if (ChannelCheck.isUnlisted()) {
            new UpdateManager(this).scheduleUpdateCheck();
        }

        // The service is started, not bound, so it keeps running until stopService in
        // onDestroyEvent.
        startService(new Intent(this, HttpServer.class));

        IntentFilter filter = new IntentFilter();
        filter.addAction("tv.galsania.edu.art.LOGIN_SUCCESS");
        filter.addAction("tv.galsania.edu.art.LOGIN_WEIXIN");
        registerReceiver(receiver, filter);

        pager.setEnableScrollPage(true);
        // Up to four pages on each side stay alive instead of being rebuilt while paging.
        pager.setOffscreenPageLimit(4);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                // Only one page is exposed, so the pager asks getItem for position 0 alone.
                return 1;
            }

            @Override
            public Fragment getItem(int position) {
                // Reusing the cached fragment keeps one instance per position, and that is the
                // instance onBackPressed inspects.
                Fragment fragment = fragments.get(position);
                if (fragment == null) {
                    fragment = createFragment(position);
                    if (fragment != null) {
                        fragments.put(position, fragment);
                    }
                }
                return fragment;
            }

            public Fragment createFragment(int type) {
                // Positions 0 to 3 map to fragments. Any other position yields null, which getItem
                // does not cache.
                switch (type) {
                    case 0:
                        return new HomeFragment();
                    case 1:
                        return new PianoListFragment();
                    case 2:
                        return new OtherFragment();
                    case 3:
                        return new AboutFragment();
                    default:
                        break;
                }
                return null;
            }

        });
    }


    @Override
    public void onCheckedIdChanged(MyRadioGroup group, int checkedId) {
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            final View view = v;
            ViewPropertyAnimatorCompat anim = ViewCompat.animate(view);
            // Grows the focused view to 105% over 150 ms, then the end action shrinks it back to
            // normal over another 150 ms, which gives a short pulse instead of a lasting zoom.
            anim.scaleX(1.05f).scaleY(1.05f).setDuration(150L).withEndAction(new Runnable() {
                @Override
                public void run() {
                    ViewPropertyAnimatorCompat anim = ViewCompat.animate(view);
                    anim.scaleX(1f).scaleY(1f).setDuration(150L).withEndAction(null).start();
                }
            }).start();
        }
    }

    @SuppressWarnings("unused")
    private void onResumeEvent(@Observes OnResumeEvent event) {
    }

    @SuppressWarnings("unused")
    private void onDestroyEvent(@Observes OnDestroyEvent event) {
        // Detaches the drawable, which comes from EduApplication, from this view before the
        // activity goes.
        backgroundView.setBackgroundDrawable(null);
        stopService(new Intent(this, HttpServer.class));
        unregisterReceiver(receiver);
        if (downloadTask != null) {
            // The flag is set as well as cancel(true) because the copy loop in doInBackground
            // checks it between reads, and onPostExecute checks it before installing.
            downloadTask.cancelled = true;
            downloadTask.cancel(true);
            downloadTask = null;
        }
        // Clears the shared cache, so cached structs do not carry over past the main screen.
        StructCache.getInstance().reset();
    }

    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("tv.galsania.edu.art.LOGIN_SUCCESS") ||
                    intent.getAction().equals("tv.galsania.edu.art.LOGIN_WEIXIN")) {
                // Only the user detail is refreshed here; LoginActivity also refreshes the recent
                // records.
                userDetail.request();
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Back handling needs the home fragment and its scroll layout. If either is not built yet,
        // the key is swallowed and nothing happens.
        HomeFragment fragment = null;
        if (fragments.size() > 0) {
            fragment = (HomeFragment)fragments.get(0);
        }
        if (fragment == null || fragment.scrollLayout == null) {
            return;
        }

        // Each step returns, so one press does one step: first leave a non-first pager page, then
        // bring the scroll layout back to its first page, and only when both are on their first
        // page show the quit dialog.
        if (pager.getCurrentItem() != 0) {
            fragment.scrollLayout.switchToPage(0);
            return;
        }
        if (fragment.scrollLayout.getCurrentPage() != 0) {
            fragment.scrollLayout.scrollToPage(0);
            // Focus moves to the first child so the remote's focus lands on the first page; with
            // no children there is nothing to focus.
            if (fragment.scrollLayout.getChildCount() <= 0) {
                return;
            }
            fragment.scrollLayout.getChildAt(0).requestFocus();
            return;
        }
        Dialog dialog = new QuitDialog(this);
        // The dialog only records the choice. The activity finishes when the dialog is dismissed
        // and isConfirmed returns true.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                QuitDialog dialog = (QuitDialog) dialogInterface;
                if (dialog.isConfirmed()) {
                    finish();
                }
            }
        });
        dialog.show();

    }

    /**
     * Runs off the main thread and returns the saved file's path, or null when an exception
     * stopped the download; onPostExecute decides whether to install.
     */
    public class ApkDownloadTask extends AsyncTask<Void, Integer, String> {

        public boolean cancelled;

        @Override
        public String doInBackground(Void... voids) {
            String path = FileUtil.getDir(MainActivity.this, ApiUrls.getApkDir(), true).getAbsolutePath();
            String localApk = path + "/enjoyart.apk";
            File file = new File(localApk);
            // Any earlier file at this path is deleted before the new download is written.
            if (file.exists()) {
                file.delete();
            }

            InputStream is = null;
            FileOutputStream out = null;
            try {
                String url = HttpHelper.resolveUrl(ApiUrls.getApkUrl());
                URL apkUrl = new URL(url);
                URLConnection conn = apkUrl.openConnection();
                conn.getContentLength();

                is = conn.getInputStream();
                byte[] buffer = new byte[1024];
                out = new FileOutputStream(localApk);
                int len = 0;
                // Copies in 1 KB chunks until the stream ends. Setting cancelled stops the loop
                // after the current chunk; the partial file's path is still returned, but
                // onPostExecute skips the install.
                while (true) {
                    len = is.read(buffer);
                    if (len == -1 || cancelled) {
                        break;
                    }
                    out.write(buffer, 0, len);
                }
                out.close();
                is.close();

                return localApk;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (is != null) is.close();
                    if (out != null) out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // A failed download has no package to install.
            return null;
        }

        public final void installApk(String path) {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The file URI with the package MIME type lets the system package installer open the
            // download.
            intent.setDataAndType(Uri.parse("file://" + path), "application/vnd.android.package-archive");
            startActivity(intent);
        }

        @Override
        public void onPostExecute(String apkPath) {
            // Installs only when the task was not cancelled and a path came back. The broadcast is
            // sent in every case, so listeners learn the task has ended.
            if (!cancelled && apkPath != null) {
                installApk(apkPath);
            }
            downloadTask = null;
            Intent intent = new Intent("tv.galsania.edu.art.download_enjoyart");
            sendBroadcast(intent);
        }
    }
}
