/*
 * Checks a remote update record, offers a newer app package, downloads it and hands it to the
 * system installer. checkUpdate asks StructUpdate for data, and requestListener compares the
 * remote version code with the installed one. It then either re-offers a package cached from an
 * earlier download or shows the confirmation dialog. Confirming opens the progress dialog and
 * starts DownloadThread, which writes the apk into the tmp directory and posts numbered messages
 * to handler, so progress, install and failure handling run on the handler's thread. The fields
 * apkName, progress, inBackground and downloadStopped carry state between the dialogs, the worker
 * thread and handler.
 */
package app.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import app.list.RequestStruct;
import app.support.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.struct.impl.StructUpdate;

public class UpdateManager {
    private Activity activity;

    private ProgressBar progressBar;
    /**
     * Written by DownloadThread and read on the handler's thread, in units of the progress bar's
     * maximum.
     */
    private float progress;
    private String apkName;
    private String downloadDir;
    private NotificationManager notificationManager;
    /**
     * Volatile because the cancel button sets it on the UI thread while DownloadThread polls it
     * after each written chunk.
     */
    private volatile boolean downloadStopped = false;
    private Dialog progressDialog;
    /**
     * Set by the background button; while true, each progress message also refreshes the
     * status-bar notification.
     */
    private boolean inBackground = false;
    private boolean manualCheck;

    private StructUpdate updateData;

    /**
     * Bound to the looper of the thread that constructs the manager, so worker threads reach the
     * views through it. Codes: 1 progress, 2 download complete, 3 failure, 4 delayed silent check.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    progressBar.setProgress((int) progress);
                    if (inBackground) {
                        updateNotification((int) progress);
                    }
                }
                break;
                // The install info is saved before installApk runs, so tryInstallCached can find
                // this file if the install is not completed.
                case 2: {
                    cancelAllNotifications();
                    saveUpdateInfo();
                    installApk(apkName);
                }
                break;
                case 3: {
                    showFailureNotification();
                }
                break;
                case 4: {
                    checkUpdate(false);
                }
                break;
            }
        }
    };

    /**
     * Ignores unsuccessful results without telling the user. The file name joins the app name and
     * the remote version name, for example an app name App and version name 2.1 give App_2.1.apk;
     * the download and the cache record both use it.
     */
    private RequestStruct.OnResultListener requestListener = new RequestStruct.OnResultListener() {
        @Override
        public void onResult(RequestStruct request,
                             RequestStruct.ResultCode resultCode, String message) {
            if (resultCode == RequestStruct.ResultCode.Success) {
                int localVersion = getVersionCode(activity);
                apkName = activity.getString(R.string.app_name) + "_" + updateData.mBean.data.ver_name + ".apk";

                int remoteVersion = Integer.valueOf(updateData.mBean.data.version);
                // getVersionCode returns 0 on failure, so any positive remote version then counts
                // as newer.
                if (remoteVersion > localVersion) {
                    if (!tryInstallCached()) {
                        showConfirmDialog();
                    }
                } else if (manualCheck) {
                    Toast.makeText(activity, R.string.update_no_avaliable, Toast.LENGTH_LONG).show();
                }
            }
        }
    };


    public UpdateManager(Activity activity) {
        this.activity = activity;
        notificationManager = (NotificationManager) this.activity.getSystemService(Context.NOTIFICATION_SERVICE);

        // All downloaded packages are stored in and installed from this directory.
        downloadDir = FileUtil.getDir(this.activity, "tmp", true).getAbsolutePath();

        updateData = new StructUpdate();
        updateData.addOnResultListener(requestListener);
    }

    /**
     * Returns the installed package's versionCode, or 0 if the package lookup fails.
     */
    private int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    // show the download progress in a notification
    private void updateNotification(int progress) {
        // The notification id is the layout resource, so each call replaces the previous progress
        // notification instead of adding one.
        RemoteViews remoteViews = new RemoteViews(activity.getPackageName(), R.layout.notification_update);
        remoteViews.setProgressBar(R.id.progress, 100, progress, false);
        remoteViews.setTextViewText(R.id.textview,
                activity.getResources().getString(R.string.update_title) + String.valueOf(progress) + "%");
        remoteViews.setTextColor(R.id.textview, Color.WHITE);
        Notification notification;
        // Notification.Builder only exists from Honeycomb on; older releases build the
        // notification by hand and mark it uncleared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            notification = new Notification.Builder(activity)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContent(remoteViews)
                    .setAutoCancel(false).getNotification();
        } else {
            notification = new Notification(R.drawable.ic_launcher, "", System.currentTimeMillis());
            notification.contentView = remoteViews;
            notification.flags = Notification.FLAG_NO_CLEAR;
        }
        notificationManager.notify(R.layout.notification_update, notification);
    }

    /**
     * Installs the apk from the download directory and finishes the activity.
     *
     * @param apk apk file name
     */
    private void installApk(String apk) {
        // Creates the directory first, then returns without action if the named file is absent.
        File apkfile = new File(downloadDir, apk);
        apkfile.getParentFile().mkdirs();

        if (!apkfile.exists()) return;

        Runtime runtime = Runtime.getRuntime();
        String command = "chmod -R 755 " + apkfile.getParentFile().getAbsolutePath();
        try {
            runtime.exec(command);
        } catch (IOException e) {
            e.printStackTrace();
        }

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setDataAndType(Uri.parse("file://" +  apkfile.toString()), "application/vnd.android.package-archive");
        activity.startActivity(i);

        // The activity is finished right after the installer is launched.
        activity.finish();
    }

    /**
     * Requests the update info unless a request is already running.
     *
     * @param manualCheck whether to tell the user when no update is available
     */
    private void checkUpdate(boolean manualCheck) {
        // The flag is stored even if a request is already running, so the last caller decides
        // whether an up-to-date result shows a toast.
        this.manualCheck = manualCheck;
        if (!updateData.isFetching()) {
            updateData.request();
        }
    }

    /**
     * try install cached update package
     * @return whether a cached package was found and offered for install
     */
    private boolean tryInstallCached() {
        SharedPreferences prefs = activity.getSharedPreferences("update", Context.MODE_PRIVATE);
        // With no record, the cached version defaults to 1. Example: remote 12 and cached 11
        // return false, so a fresh download is offered; remote 12, cached 12 and the file present
        // show the install dialog.
        int cachedVersion = prefs.getInt("version", 1);
        String cachedFilename = prefs.getString("filename", null);

        int remoteVersion = Integer.valueOf(updateData.mBean.data.version);
        if (remoteVersion > cachedVersion) {
            return false;
        }

        if (cachedFilename == null) return false;

        File tmpPkgFile = new File(downloadDir, cachedFilename);
        if (!tmpPkgFile.exists()) {
            return false;
        }
        // A directory with that name does not count as a cached package.
        if (tmpPkgFile.isFile()) {
            showUpdateDialog(cachedFilename);
            return true;
        }

        return false;
    }

    /**
     * Cancels all notifications.
     */
    private void cancelAllNotifications() {
        try {
            notificationManager.cancelAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Offers to install an already downloaded package.
     *
     * @param file apk file name
     */
    private void showUpdateDialog(final String file) {
        AlertDialog.Builder builder;
        // The themed Builder constructor needs Honeycomb or later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            builder = new AlertDialog.Builder(activity);
        } else {
            builder = new AlertDialog.Builder(activity, R.style.UpdateDialog);
        }
        builder.setTitle(R.string.update_title_new_avaliable);
        builder.setMessage(R.string.update_message_last_apk);
        builder.setCancelable(false);
        // A forced update gets no later button, and since the dialog isn't cancelable it can only
        // be closed by installing.
        if (!isForceUpdate()) {
            builder.setPositiveButton(R.string.update_later, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }
            );
        }
        builder.setNegativeButton(R.string.update_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        installApk(file);
                    }
                }
        );
        AlertDialog noticeDialog = builder.create();
        noticeDialog.show();
    }

    /**
     * download package
     */
    private void startDownload() {
        new DownloadThread().start();
    }

    private class DownloadThread extends Thread {
        @Override
        public void run() {
            // Each download runs on its own thread; apkName and the download URL come from the
            // last successful update result.
            HttpURLConnection conn = null;
            InputStream inputStream = null;
            FileOutputStream fos = null;
            try {
                URL url = new URL(updateData.mBean.data.ver_path);
                conn = (HttpURLConnection) url.openConnection();
                conn.connect();
                int length = conn.getContentLength();
                inputStream = conn.getInputStream();

                File file = new File(downloadDir);
                if (!file.exists()) {
                    file.mkdirs();
                }

                File apkFile = new File(downloadDir, apkName);
                // Any earlier file with the same name is replaced, so a partial leftover is never
                // appended to.
                if (apkFile.exists()) {
                    apkFile.delete();
                }
                apkFile.createNewFile();

                fos = new FileOutputStream(apkFile);
                int count = 0;

                byte[] buffer = new byte[1024];
                // Sends the zero progress first so the bar is drawn before any data arrives.
                handler.sendEmptyMessage(1);

                int numread;
                while (true) {
                    numread = inputStream.read(buffer);
                    count += numread;

                    float fraction = (float) count / length;
                    // Posts only when progress moves more than half a percent, to limit UI
                    // messages. Example with a bar maximum of 100 and a 2000-byte package: after
                    // 1024 bytes the fraction is 0.512, 51.2 - 0 > 0.5, so progress becomes 51.2
                    // and the bar shows 51.
                    if (100.0f * fraction - progress > 0.5) {
                        // do update every 0.5%+
                        progress = fraction * progressBar.getMax();
                        handler.sendEmptyMessage(1);
                    }

                    // A non-positive read means end of stream: completion is posted and nothing
                    // more is written.
                    if (numread <= 0) {
                        // download finished, install the package
                        handler.sendEmptyMessage(2);
                        break;
                    }
                    fos.write(buffer, 0, numread);
                    // Checked after the write, so a cancelled download leaves a partial file and
                    // posts no install message.
                    if (downloadStopped) {
                        break;
                    }
                }
                // A finished background download clears its progress notification.
                if (inBackground) {
                    cancelAllNotifications();
                }
            } catch (MalformedURLException e) {
                // Any failure, including a bad URL, posts message 3 for the failure notification.
                handler.sendEmptyMessage(3);
                e.printStackTrace();
            } catch (Exception e) {
                handler.sendEmptyMessage(3);
                e.printStackTrace();
            } finally {
                // The streams are closed on every path, also after a failed read or write.
                try {
                    if (fos != null) {
                        fos.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
            // Runs on every path, so the progress dialog closes whether the download finished,
            // failed or was stopped.
            progressDialog.dismiss();
        }
    }

    /**
     * check update manually
     */
    public void checkUpdateManually() {
        checkUpdate(true);
    }

    /**
     * @return whether the installed version must be updated
     */
    private boolean isForceUpdate() {
        // An empty force version means the update is optional. Otherwise it is forced when the
        // force version is at least the installed one: force 5 with installed 5 is forced, with
        // installed 6 it is not.
        if ("".equals(updateData.mBean.data.ver_force_version)) {
            return false;
        } else {
            int forceVersion = Integer.valueOf(updateData.mBean.data.ver_force_version);
            return (forceVersion >= getVersionCode(activity));
        }
    }

    /**
     * check for an update silently after a delay of 3 seconds
     */
    public void scheduleUpdateCheck() {
        // The wait runs on a separate thread so the caller is not blocked; the check then runs on
        // the handler's thread via message 4.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    // An interrupted sleep still goes on to the check.
                    e.printStackTrace();
                }
                handler.sendEmptyMessage(4);
            }
        });
        t.start();
    }

    /**
     * cancels all notifications
     *
     * @throws Throwable
     */
    @Override
    public void finalize() throws Throwable {
        // Removes any progress or failure notification left behind when the manager is garbage
        // collected.
        notificationManager.cancelAll();
        super.finalize();
    }

    /**
     * save update apk information
     */
    private void saveUpdateInfo() {
        // These are the keys tryInstallCached reads to re-offer this package later.
        SharedPreferences prefs = activity.getSharedPreferences("update", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("version", Integer.valueOf(updateData.mBean.data.version));
        editor.putString("filename", apkName);
        editor.apply();
    }

    /**
     * show progress dialog
     */
    private void showDownloadDialog() {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            builder = new AlertDialog.Builder(activity);
        } else {
            builder = new AlertDialog.Builder(activity, R.style.UpdateDialog);
        }
        builder.setTitle(R.string.update_title_downloading);
        builder.setCancelable(false);

        LayoutInflater inflater = LayoutInflater.from(activity);
        View v = inflater.inflate(R.layout.update_view, null);
        // progressBar must be assigned here before startDownload, because the worker and handler
        // read it.
        progressBar = (ProgressBar) v.findViewById(R.id.progress);
        builder.setView(v);

        // Forced updates show no buttons, so the download can neither be moved to the background
        // nor cancelled.
        if (!isForceUpdate()) {
            // move download process to background
            builder.setPositiveButton(R.string.update_background, new DialogInterface
                            .OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            inBackground = true;
                        }
                    }
            );
            // cancel download process
            builder.setNegativeButton(R.string.update_cancel, new DialogInterface
                            .OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            downloadStopped = true;
                        }
                    }
            );
        }

        progressDialog = builder.create();
        progressDialog.show();
        // The download starts only after the dialog is showing.
        startDownload();
    }

    /**
     * Shows the failure at the last progress value, in red. It uses a different notification id
     * than the progress notification, so both can be visible until cancelAll clears them.
     */
    private void showFailureNotification() {
        RemoteViews remoteViews = new RemoteViews(activity.getPackageName(), R.layout.notification_update);
        remoteViews.setProgressBar(R.id.progress, 100, (int) progress, false);
        remoteViews.setTextViewText(R.id.textview,
                activity.getResources().getString(R.string.update_failure));
        remoteViews.setTextColor(R.id.textview, Color.RED);
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            notification = new Notification.Builder(activity)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContent(remoteViews)
                    .setAutoCancel(false).getNotification();
        } else {
            notification = new Notification(R.drawable.ic_launcher, "", System.currentTimeMillis());
            notification.contentView = remoteViews;
            notification.flags = Notification.FLAG_NO_CLEAR;
        }
        notificationManager.notify(R.string.app_name, notification);
    }

    /**
     * Shows the remote release notes; the ok button moves on to the download dialog.
     */
    private void showConfirmDialog() {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View v = inflater.inflate(R.layout.dialog_update, null);
        TextView content = (TextView) v.findViewById(R.id.content);
        final ImageView okButton = (ImageView) v.findViewById(R.id.ok);
        final ImageView cancelButton = (ImageView) v.findViewById(R.id.cancel);

        content.setText(updateData.mBean.data.ver_desc);

        final Dialog dialog = new Dialog(activity, R.style.UpdateDialog);
        dialog.setContentView(v);
        dialog.setCancelable(false);
        dialog.getWindow().setLayout(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showDownloadDialog();
            }
        });

        // For an optional update, cancel closes the dialog and the remote version is offered again
        // on the next check.
        if (!isForceUpdate()) {
            // skip this update
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        } else {
            // a forced update can't be skipped
            cancelButton.setVisibility(View.GONE);
        }

        dialog.show();
    }
}
