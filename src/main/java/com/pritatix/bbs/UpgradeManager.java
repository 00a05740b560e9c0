/*
 * Checks a remote JSON manifest for a newer app version, downloads the package through the system
 * DownloadManager, verifies it by MD5 and starts the system installer. checkUpdate fetches the
 * manifest on a background task. Its callback compares versionCode with the installed version,
 * keeps the manifest in the shared singleton, and then installs a file already on disk or starts
 * or offers a download. Once a download is enqueued, a DownloadReceiver waits for the completion
 * broadcast and passes the file to installApkWithRemind. downloadApk, getUpgradeMessage and the
 * install path read mUpdateInfoMap without a null check, so a check that found a newer version
 * must come first.
 */
package com.pritatix.bbs;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.Toast;

import com.pritatix.bbs.bean.Callable;
import com.pritatix.bbs.bean.CommonAsyncTask;
import com.pritatix.bbs.utils.FileUtil;
import com.pritatix.bbs.utils.HttpUtil;
import com.pritatix.bbs.utils.MD5Util;
import com.pritatix.bbs.utils.NetUtil;
import com.pritatix.bbs.utils.ResUtil;

import java.io.File;
import java.util.Map;

public class UpgradeManager {

    /**
     * Manifest fetched by checkUpdate; the keys read from it are versionCode, versionName, url,
     * md5, forceUpgrade, forceVersion and description.
     */
    public static String UPGRADE_URL = "https://updates.example/apk/bbs/bbs_android.json";
    private static final String STORAGE_DIR = "apk";

    private static UpgradeManager mInstance;
    /**
     * Manifest from the last check that found a higher versionCode, with an added apkName key when
     * a download is needed; null before such a check.
     */
    private Map mUpdateInfoMap;
    private Callable mCheckUpdateCallback;
    private Callable mDownloadCallback;
    /**
     * Id returned by the last enqueue; the receiver treats completion broadcasts for any other id
     * as a failure.
     */
    private long mDownloadId;
    /**
     * True means ask before installing and stay silent on failures; false means the user already
     * confirmed a download prompt, so the install starts directly and failures are shown as
     * toasts.
     */
    private boolean needRemindInstall = true;

    private boolean canUpgrade = false;
    private boolean forceUpgrade = false;//是否强制更新

    private UpgradeManager() {
    }

    /**
     * Lazily created single instance; synchronized so concurrent first calls cannot create two.
     */
    public static synchronized UpgradeManager getInstance() {
        if (mInstance == null) {
            mInstance = new UpgradeManager();
        }
        return mInstance;
    }

    /**
     * When isAuto is false, the check shows a progress dialog and reports when no update exists;
     * when true, it stays silent unless an update is found.
     */
    public void checkUpdate(final Activity activity, final boolean isAuto) {

        mDownloadCallback = new Callable<Map>() {

            @Override
            public void call(Map result) {
                mDownloadCallback = null;

                // The request can finish after the activity is gone, and every step below needs a
                // live activity for dialogs and files.
                if (ResUtil.isActivityDestroyed(activity)) {
                    return;
                }

                if (result != null) {
                    Object status = result.get("status");
                    if ("cancel".equals(status)) {
                        showMessage(activity, ResUtil.getString(activity, "cancel_check_upgrade_msg"));
                        return;
                    }
                }

                // getExternalFilesDir returns null when external storage is unavailable, which
                // drops the result into the no-update branch.
                File dir = activity.getExternalFilesDir(STORAGE_DIR);
                if (result != null && result.get("versionCode") != null && result.get("url") != null && dir != null) {
                    int versionCode = Integer.valueOf(result.get("versionCode").toString());
                    String apkPath = dir.getAbsolutePath();

                    if (versionCode > ResUtil.getVersionCode(activity)) {
                        canUpgrade = true;
                        mUpdateInfoMap = result;

                        //强制更新相关
                        if ("1".equals(result.get("forceUpgrade"))) {

                            // With forceUpgrade equal to the string "1" and no forceVersion, every
                            // outdated install is forced. With a forceVersion, only installed
                            // versions at or below it are forced: for manifest versionCode 8 and
                            // forceVersion 5, installed 5 is forced and installed 6 is not.
                            String forceVersion = null;
                            if (result.get("forceVersion") != null) {
                                forceVersion = result.get("forceVersion").toString();
                            }

                            if (!TextUtils.isEmpty(forceVersion)) {
                                if (Integer.valueOf(forceVersion) >= ResUtil.getVersionCode(activity)) {
                                    forceUpgrade = true;
                                }
                            } else {
                                forceUpgrade = true;
                            }
                        }

                        if (mCheckUpdateCallback != null) {
                            // The listener receives the new versionName on the UI thread.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mCheckUpdateCallback.call(mUpdateInfoMap.get("versionName"));
                                }
                            });
                        }

                        String apkUrl = String.valueOf(mUpdateInfoMap.get("url"));
                        apkUrl = apkUrl.substring(apkUrl.lastIndexOf("/"));
                        File apkFile = new File(apkPath, apkUrl);
                        //已下载的安装包校验不通过时删除，重新下载
                        if (apkFile.exists() && !checkMd5(apkFile, String.valueOf(mUpdateInfoMap.get("md5")))) {
                            apkFile.delete();
                        }
                        if (!apkFile.exists()) {
                            // The download is saved under the same name this method looks for, so
                            // the next check finds it.
                            mUpdateInfoMap.put("apkName", apkUrl);
                            // The silent download runs only for automatic checks when NetUtil
                            // reports state 1; every other case asks first.
                            if (isAuto && NetUtil.getNetWorkState(activity) == 1) {
                                downloadApk(activity);
                            } else {
                                downloadWithRemind(activity);
                                // This is set right after the dialog is shown, without waiting for
                                // a click, so a later install after this prompt skips its own
                                // confirmation.
                                needRemindInstall = false;
                            }
                        } else {
                            // The file is present and passed the MD5 check, so no download is
                            // needed.
                            installApkWithRemind(activity, apkFile);
                        }
                    } else {
                        if (!isAuto) {
                            showMessage(activity, ResUtil.getString(activity, "upgrade_none_msg"));
                        }
                        // With no newer version, leftover packages in the download directory are
                        // cleared.
                        File file = new File(apkPath);
                        if (file.exists()) {
                            FileUtil.cleanDirectory(file, true);
                        }
                    }
                } else {
                    if (!isAuto) {
                        showMessage(activity, ResUtil.getString(activity, "upgrade_none_msg"));
                    }
                }
            }
        };

        CommonAsyncTask task = new CommonAsyncTask(mDownloadCallback) {

            @Override
            protected Map doInBackground(String... params) {
                // The manifest is fetched with a 3000 ms timeout, and the parsed Map or null goes
                // to mDownloadCallback.
                return HttpUtil.httpGetJson(Map.class, UPGRADE_URL, 3 * 1000);
            }
        };

        if (!isAuto) {
            task.showProgress(activity, ResUtil.getString(activity, "wait_check_upgrade_msg"));
        }
        task.execute();

        // This runs right after execute, before the callback, so each check starts in prompting
        // mode until the callback sets it to false.
        needRemindInstall = true;
    }

    /**
     * The listener is called only when a check finds a higher version.
     */
    public void setCheckUpdateListener(Callable callback) {
        mCheckUpdateCallback = callback;
    }

    public boolean canUpgrade() {
        return canUpgrade;
    }

    public String getUpgradeVersion() {
        if (mUpdateInfoMap != null && mUpdateInfoMap.get("versionName") != null) {
            return mUpdateInfoMap.get("versionName").toString();
        }
        return null;
    }

    private String getUpgradeMessage(Context context, String remind) {
        // "XXX" in the template is replaced by versionName. Entries in the description separated
        // by ";" become indented lines, e.g. "Fix login;New theme" becomes two lines starting "
        // --  ".
        StringBuilder message = new StringBuilder(remind.replace("XXX", getUpgradeVersion()));
        if (forceUpgrade) {
            message.append(ResUtil.getString(context, "force_update_msg"));
        }

        String updateDetail = "";
        if (mUpdateInfoMap.get("description") != null) {
            updateDetail = mUpdateInfoMap.get("description").toString();
        }

        if (!TextUtils.isEmpty(updateDetail)) {
            message.append("\n");
            message.append(ResUtil.getString(context, "update_content_text"));

            String[] details = updateDetail.split(";");
            for (String detail : details) {
                message.append("\n    --  " + detail);
            }
        }

        return message.toString();
    }

    /**
     * In forced mode, cancel ends the process and the dialog cannot be dismissed with back, so the
     * only way to continue is to download.
     */
    private void downloadWithRemind(final Context context) {
        String remind = ResUtil.getString(context, "download_remind_msg");
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(getUpgradeMessage(context, remind));

        builder.setNegativeButton(ResUtil.getString(context, "lt_cancel_text"), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (forceUpgrade) {
                    System.exit(0);
                }

            }
        });

        builder.setPositiveButton(ResUtil.getString(context, "lt_confirm_text"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                downloadApk(context);
            }
        });

        if (forceUpgrade) {
            builder.setCancelable(false);
        }

        builder.create().show();
    }


    /**
     * The package is saved to the app's external "apk" directory under apkName, which checkUpdate
     * must have stored first. A new receiver is registered for each enqueue.
     */
    public void downloadApk(Context context) {
        String url = String.valueOf(mUpdateInfoMap.get("url"));
        if (!TextUtils.isEmpty(url)) {
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
            String apkName = String.valueOf(mUpdateInfoMap.get("apkName"));
            req.setDestinationInExternalFilesDir(context, STORAGE_DIR, apkName);
            String downloadTitle = ResUtil.getString(context, "app_name") + ResUtil.getString(context, "download_notify_bar_title");
            req.setTitle(downloadTitle);
            req.setMimeType("application/vnd.android.package-archive");

            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            mDownloadId = dm.enqueue(req);

            DownloadReceiver receiver = new DownloadReceiver();
            IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            context.registerReceiver(receiver, intentFilter);
        }
    }

    class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver removes itself on the first completion broadcast it gets, whichever
            // download that broadcast belongs to.
            context.unregisterReceiver(this);
            if (ResUtil.isActivityDestroyed(context)) {
                return;
            }

            // A missing extra reads as 0, which does not match the stored id.
            long completeId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            if (completeId != mDownloadId) {
                if (!needRemindInstall) {
                    showMessage(context, ResUtil.getString(context, "download_fail_msg"));
                }
                return;
            }

            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(mDownloadId);

            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            Cursor cur = dm.query(query);
            if (!cur.moveToFirst()) {
                if (!needRemindInstall) {
                    showMessage(context, ResUtil.getString(context, "download_fail_msg"));
                }
                cur.close();
                return;
            }

            int columnStatus = cur.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int status = cur.getInt(columnStatus);
            if (DownloadManager.STATUS_SUCCESSFUL == status) {
                int columnUri = cur.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                String apkPath = cur.getString(columnUri).replace("file://", "");
                File apkFile = new File(apkPath);
                installApkWithRemind((Activity) context, apkFile);
            } else {
                if (!needRemindInstall) {
                    showMessage(context, ResUtil.getString(context, "download_fail_msg"));
                }
            }
            cur.close();
        }
    }

    /**
     * The file is checked again here because a completed download may still be corrupt. A missing
     * or mismatched file is deleted so the next check downloads it again.
     */
    private void installApkWithRemind(final Activity activity, final File apkFile) {
        final String md5 = String.valueOf(mUpdateInfoMap.get("md5"));
        if (!apkFile.exists() || !checkMd5(apkFile, md5)) {
            if (!needRemindInstall) {
                showMessage(activity, ResUtil.getString(activity, "apk_verify_fail_msg"));
            }
            apkFile.delete();
        } else {
            if (needRemindInstall) {
                String remind = ResUtil.getString(activity, "install_remind_msg");
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(getUpgradeMessage(activity, remind));

                builder.setNegativeButton(ResUtil.getString(activity, "lt_cancel_text"), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (forceUpgrade) {
                            System.exit(0);
                        }
                    }
                });

                builder.setPositiveButton(ResUtil.getString(activity, "lt_confirm_text"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        installApk(activity, apkFile);
                    }
                });

                if (forceUpgrade) {
                    builder.setCancelable(false);
                }

                builder.create().show();
            } else {
                installApk(activity, apkFile);
            }
        }
    }

    private void installApk(final Activity activity, File apkFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri apkUri = FileProvider.getUriForFile(activity, "com.pritatix.forum.fileprovider", apkFile);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        activity.startActivity(intent);
    }

    private boolean checkMd5(File file, String md5) {
        // The comparison is exact, so the manifest md5 must match MD5Util's output format,
        // including letter case.
        String originMd5 = MD5Util.getMD5(file);
        return originMd5.equals(md5);
    }

    /**
     * Short toast used for all status and failure messages.
     */
    private void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

}
