/*
 * Checks whether a newer build exists, asks the user, downloads the APK on a background thread and
 * hands it to the system installer. CheckUpdate starts a CheckVersionEvent, whose result arrives
 * in asyncInitDataResultListener. That callback reads the cached version JSON, fills apkFile,
 * apkUrl and forceUpdate, and posts SHOW_UPDATE to mHandler. The dialog's download button opens
 * the progress dialog, which starts the DownApkWork worker. The worker reports progress,
 * completion and failure only as mHandler messages, so all view and toast work runs on the
 * handler's looper. installAPK checks the archive's signer before launching the installer, and
 * doGet is a separate blocking GET helper.
 */
package cn.com.garvilor.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import cn.com.garvilor.asyncevent.CheckVersionEvent;
import cn.com.garvilor.asyncevent.InitDataResultListener;
import cn.com.garvilor.param.CacheObject;
import cn.com.garvilor.param.ResultStatusCurrent;

import com.alibaba.fastjson.JSONObject;
import com.garvilor.BuildConfig;
import com.garvilor.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.commons.lang3.StringUtils;

public class AutoUpdater implements InitDataResultListener {
    /**
     * Bound by ShowDownloadDialog before DownloadApk starts the worker, which is the only sender
     * of DOWN_UPDATE.
     */
    private ProgressBar mProgress;
    private TextView txtStatus;

    /**
     * Codes carried in Message.what to mHandler. The worker sends DOWN_UPDATE, DOWN_OVER and
     * DOWN_ERROR; the version callback sends SHOW_UPDATE.
     */
    private static final int DOWN_UPDATE = 1;

    private static final int DOWN_OVER = 2;

    private static final int SHOW_UPDATE = 3;

    private static final int DOWN_ERROR = 4;

    /**
     * Filled from "updateUrl" in the version callback. While still empty, new URL("") in the
     * worker throws MalformedURLException, which ends in a DOWN_ERROR toast.
     */
    private String apkUrl = "";

    /**
     * Target file in the app-specific external Downloads directory, named after updateVersion. It
     * is null until a newer version is found, and installAPK does nothing while it is null or the
     * file is absent.
     */
    private File apkFile;

    private String message = "";

    private int forceUpdate = 0;

    private Context mContext;
    private boolean isNew = false;
    /**
     * Written by the Cancel button and read by the worker loop on another thread; the loop sees it
     * at its next check, after the current chunk.
     */
    private boolean intercept = false;
    /**
     * True only after a full, uncancelled download. It gates the Install button in the progress
     * dialog.
     */
    private boolean downloadState = false;

    //进度值
    private int progress;
    /**
     * Holds the thread most recently started by DownloadApk; each call replaces it with a new
     * thread.
     */
    private Thread downLoadThread;
    //下载线程
    private Runnable DownApkWork = new Runnable() {
        @Override
        public void run() {
            HttpURLConnection conn = null;
            InputStream is = null;
            FileOutputStream fos = null;

            try {
                URL url = new URL(apkUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.connect();
                // getContentLength gives -1 when the server sends no length; progress then stays 0
                // for the whole download.
                int length = conn.getContentLength();
                is = conn.getInputStream();

                // Creates the file or truncates it, so a partial file from an earlier attempt is
                // overwritten rather than appended to.
                fos = new FileOutputStream(apkFile);
                int count = 0;
                byte[] buffer = new byte[1024];
                // Reads 1 KB chunks until end of stream or cancel. A cancel leaves the partial
                // file on disk with downloadState still false.
                while (intercept == false) {
                    int numread = is.read(buffer);
                    if (numread == -1) {
                        break;
                    }
                    fos.write(buffer, 0, numread);
                    count += numread;
                    if (length > 0) {
                        // The float division comes first so the ratio is not cut to 0 by integer
                        // division. Example: 512000 of 2048000 bytes gives 0.25 * 100 = 25.
                        progress = (int) (((float) count / length) * 100);
                    } else {
                        progress = 0;
                    }
                    // One message per chunk. The handler reads the shared progress field when it
                    // handles the message, so it shows the latest value rather than the one at
                    // posting time.
                    mHandler.sendEmptyMessage(DOWN_UPDATE);
                }
                // DOWN_OVER installs without consulting downloadState, so setting the flag after
                // the post matters only for the Install button.
                if (intercept == false) {
                    mHandler.sendEmptyMessage(DOWN_OVER);
                    downloadState = true;
                }

            } catch (Exception e) {
                // A bad URL, connection failure or write error all end here. The partial file
                // stays and downloadState remains false.
                e.printStackTrace();
                mHandler.sendEmptyMessage(DOWN_ERROR);
            } finally {
                // Each resource is closed in its own try, so a failing close does not stop the
                // others; close errors are ignored.
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                }
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
    };
    //主线程(UI线程)对于消息的处理
    private Handler mHandler = new Handler(Looper.myLooper()) {

        @Override
        public void handleMessage(Message msg) {
            // Runs on the looper of the thread that constructed this AutoUpdater, through
            // Looper.myLooper(). Construction therefore has to happen on a thread with a Looper
            // (the main thread, for the views and toasts here); without one, the Handler
            // constructor fails.
            switch (msg.what) {
                case SHOW_UPDATE: {
                    ShowUpdateDialog();
                    break;
                }
                case DOWN_UPDATE: {
                    // progress is written by the worker thread and only read here.
                    txtStatus.setText(progress + "%");
                    mProgress.setProgress(progress);
                    break;
                }
                case DOWN_OVER: {
                    // Completion starts installation automatically; the Install button in the
                    // progress dialog is a second way to the same installAPK call.
                    Toast.makeText(mContext, R.string.version_refresh_download_f, Toast.LENGTH_SHORT).show();
                    //下载完成后，直接就安装吧
                    installAPK();
                    break;
                }
                case DOWN_ERROR: {
                    Toast.makeText(mContext, R.string.version_refresh_fail, Toast.LENGTH_SHORT).show();
                    break;
                }
            }
        }
    };

    /**
     * The dialogs are built from this context, so it must be able to show windows, such as an
     * Activity.
     */
    public AutoUpdater(Context context) {
        mContext = context;
    }

    /**
     * 提示用户由新版本
     */
    public void ShowUpdateDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
        dialog.setTitle(R.string.version_refresh_title);
        dialog.setMessage(R.string.version_refresh_msg);
        //设置确定按钮
        dialog.setPositiveButton(R.string.version_refresh_download, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ShowDownloadDialog();
            }
        });
        // forceUpdate 0 adds the "don't show again" and cancel buttons. Any other value leaves
        // only the download button, and because the dialog is not cancelable, downloading is then
        // the only way out.
        if (forceUpdate == 0) {
            dialog.setNeutralButton(R.string.version_refresh_noShow, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    //记录用户选择不再提示
                    AstarUtility.refreshShowState("1");
                }
            });
            //设置取消按钮
            dialog.setNegativeButton(R.string.version_refresh_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //关闭提示框
                    dialog.dismiss();
                }
            });
        }
        // The back key and taps outside do not close the dialog; only its buttons do.
        dialog.setCancelable(false);
        //显示对话框
        dialog.create().show();
    }

    /**
     * 下载框
     */
    private void ShowDownloadDialog() {
        // Clearing the flag makes the Install button refuse a file left over from an earlier run
        // until this download completes; a cancel of an earlier download no longer stops this one.
        downloadState = false;
        intercept = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.version_refresh_title);
        //设置对话框的显示内容
        final LayoutInflater inflater = LayoutInflater.from(mContext);

        // Inflated with no parent. The layout must contain views with the ids progress and
        // txtStatus, which the handler updates.
        View v = inflater.inflate(R.layout.progress, null);//获取自定义布局
        mProgress = v.findViewById(R.id.progress);
        txtStatus = v.findViewById(R.id.txtStatus);
        builder.setView(v);
        //取消更新
        builder.setNegativeButton(R.string.version_refresh_canceln, new DialogInterface.OnClickListener() {
            // The negative button also closes the dialog by default. The worker stops after its
            // current chunk and sends no DOWN_OVER.
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //不再下载
                intercept = true;
            }
        });
        // The real listener is attached after show(), because getButton returns the button only
        // once the dialog is shown. A View.OnClickListener set that way replaces the dialog's
        // auto-dismiss, so a premature tap can show a toast and keep the dialog open.
        builder.setNeutralButton(R.string.version_refresh_install, null);
        //禁止自动消失
        builder.setCancelable(false);

        final AlertDialog dialog = builder.create();
        //显示对话框
        dialog.show();

        //直接安装
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (downloadState) {
                    //直接安装吧
                    installAPK();
                    dialog.dismiss();
                } else {
                    //如果还未下载完成，则会有提示框
                    Toast.makeText(mContext, R.string.version_refresh_download_state, Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Started last, so mProgress and txtStatus are already bound when the first DOWN_UPDATE
        // arrives.
        DownloadApk();
    }

    /**
     * 进行版本比对
     */
    public void CheckUpdate() {
        // The result comes back through asyncInitDataResultListener on this instance.
        CheckVersionEvent checkVersion = new CheckVersionEvent();
        checkVersion.setInitDataResultListener(this);
        checkVersion.execute();
    }

    /**
     * 下载apk
     */
    public void DownloadApk() {
        // Starts a new thread on each call. The worker reads apkUrl and apkFile as they are when
        // it runs.
        downLoadThread = new Thread(DownApkWork);
        downLoadThread.start();
    }

    /**
     * 安装apk
     */
    public void installAPK() {
        // Any exception here, such as a FileProvider that cannot map the path or no activity to
        // open the intent, is only logged.
        try {
            if (apkFile != null && apkFile.exists()) {
                Context ctx = mContext.getApplicationContext();
                // On a signer or package-name mismatch, the file is deleted so neither the Install
                // button nor a later call can install it.
                if (!hasSameSigner(ctx, apkFile)) {
                    apkFile.delete();
                    Toast.makeText(mContext, R.string.version_refresh_fail, Toast.LENGTH_SHORT).show();
                    return;
                }
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                // 判断版本大于等于7.0
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // 通过清单文件中配置的 FileProvider 获取 Uri
                    Uri contentUri = FileProvider.getUriForFile(ctx, "com.garvilor.fdroid.fileprovider", apkFile);
                    // 需要设置这个flag
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                } else {
                    // 直接使用文件 Uri
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                }
                //判断是否是Android 8.0以及更高的版本
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Without the install permission, only the settings screen opens and nothing
                    // is installed. The file stays in place, so a later installAPK call can try
                    // again.
                    boolean haveInstallPermission = ctx.getPackageManager().canRequestPackageInstalls();
                    if (!haveInstallPermission) {
                        Uri packageUri = Uri.parse("package:" + ctx.getPackageName());
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
                        settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ctx.startActivity(settingsIntent);
                    } else {
                        // The process is killed right after the installer is requested, so nothing
                        // after this call runs, including the dialog.dismiss() after installAPK in
                        // the Install button.
                        ctx.startActivity(intent);
                        //结束进程
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                } else {
                    // 直接开始
                    ctx.startActivity(intent);
                    //结束进程
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the signatures of the archive and of the installed package. The result is true only
     * when the package names match and both signature sets are equal, ignoring order and
     * duplicates. A missing archive or empty signatures gives false. Example: installed {A} and
     * archive {A, B} give false.
     */
    private static boolean hasSameSigner(Context ctx, File file) throws PackageManager.NameNotFoundException {
        PackageManager pm = ctx.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !ctx.getPackageName().equals(archive.packageName)) {
            return false;
        }
        Signature[] installed = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
        return installed != null && new HashSet<Signature>(Arrays.asList(installed))
                .equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
    }

    /** Compares dotted versions number by number; a missing number counts as 0. */
    private static int compareVersion(String a, String b) {
        // split takes a regex, so the dot is escaped. Examples: "2.1.7" against "3.0" compares 2
        // with 3 and returns a negative value; "1.2" against "1.2.0" returns 0. A non-numeric part
        // throws NumberFormatException.
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    /**
     * 版本检查结果回调，有新版本时提示更新
     */
    @Override
    public void asyncInitDataResultListener(ResultStatusCurrent results) {
        // Only result code 0 leads to a version comparison; any other code does nothing.
        if (results.getCode().intValue() == 0) {
            //进行版本比对
            String objectStr = CacheObject.getInstance().getString("versionData", "");
            // A blank or missing "versionData" entry means no prompt.
            if (!StringUtils.isBlank(objectStr)) {
                //如果本地存在版本数据，则进行版本的比较
                JSONObject object = JSONObject.parseObject(objectStr);
                String updateVersion = object.getString("updateVersion");
                String currentVersion = BuildConfig.VERSION_NAME;
                // The version is compared number by number, so "3.0" is newer than "2.1.7". A
                // missing or non-numeric updateVersion throws here.
                if (!currentVersion.equals(updateVersion) && compareVersion(currentVersion, updateVersion) <= 0) {
                    //如果更新版本号不是当前版本号，并且可以符合需求，则进行更新
                    String downloadFile = "FastStunnelVPN_" + updateVersion + ".apk";
                    // Also reached when the versions are numerically equal but written
                    // differently, such as current "1.0" and update "1.0.0", because the string
                    // check excludes only exact matches.
                    apkFile = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), downloadFile);
                    apkUrl = object.getString("updateUrl");
                    //更新内容
                    message = object.getString("updateInfo");
                    //记录是否强制更新：即0-否   1-是
                    forceUpdate = object.getIntValue("forceUpdate");
                    // Posting through mHandler puts the dialog on the handler's looper, whatever
                    // thread delivers this callback.
                    mHandler.sendEmptyMessage(SHOW_UPDATE);
                }
            }
        }
    }


    /**
     * Blocking GET with a 15 s connect and 60 s read timeout, so it must not run on the main
     * thread. It returns the body with every line ended by "\r\n" (a body "a\nb" becomes
     * "a\r\nb\r\n"). It returns null on any non-200 status or I/O failure.
     */
    public static String doGet(String url) {
        HttpURLConnection httpURLConnection = null;
        URL httpURL = null;
        InputStream inStream = null;
        String result = null;
        BufferedReader reader = null;
        try {
            httpURL = new URL(url);
            httpURLConnection = (HttpURLConnection) httpURL.openConnection();
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setConnectTimeout(15000);
            httpURLConnection.setReadTimeout(60000);
            httpURLConnection.connect();
            if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                inStream = httpURLConnection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(inStream, "UTF-8"));
                StringBuffer strBuf = new StringBuffer();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    strBuf.append(line).append("\r\n");
                }
                result = strBuf.toString();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
        return result;
    }
}
