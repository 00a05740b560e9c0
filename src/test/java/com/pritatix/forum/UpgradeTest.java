/*
 * Robolectric tests of UpgradeManager's update flow from check to install. TestServer serves the
 * update JSON and the APK, and shadows stand in for the network type and DownloadManager. Each
 * test then reads the dialogs, toasts, download requests and started intents that follow.
 * Automatic checks run when ForumActivity starts; manual ones go through checkUpdate with a
 * progress dialog. DownloadManager fetches nothing here, so finishDownload writes the file and
 * sends the completion broadcast itself.
 */
package com.pritatix.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.pritatix.bbs.UpgradeManager;
import com.pritatix.forum.view.activity.ForumActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    /**
     * The APK bytes the server hands out. The tests that reach the install prompt expect APK_MD5
     * to be their digest.
     */
    private static final byte[] APK = "forum apk".getBytes(StandardCharsets.UTF_8);
    private static final String APK_MD5 = "357446b4409722d9c545791f0aa09791";
    private static final String APK_MIME = "application/vnd.android.package-archive";
    /**
     * Collects what the check-update listener receives; the Wi-Fi test expects the versionName 2.0
     * there.
     */
    private final List<Object> listened = new ArrayList<>();
    private ForumActivity activity;

    @Before
    public void setUp() throws Exception {
        TestServer.reset();
        TestServer.BODIES.put("/forum.apk", APK);
        // reset() cleared the singleton, so this getInstance creates the instance the activity
        // goes on to use.
        UpgradeManager.getInstance().setCheckUpdateListener(listened::add);
        // The network is mobile by default, so automatic checks prompt instead of downloading.
        onWifi(false);
    }

    /**
     * Builds the update JSON. The tests treat 1 as the installed versionCode: "1" is not newer and
     * "2" is. forceUpgrade "1" forces the update unless forceVersion is below the installed
     * version. The semicolons in description become separate bullet lines.
     */
    private void serve(String versionCode, String forceUpgrade, String forceVersion) {
        String json = "{\"versionCode\":\"" + versionCode + "\",\"versionName\":\"2.0\",\"url\":\""
                + TestServer.url("/forum.apk") + "\",\"md5\":\"" + APK_MD5 + "\",\"forceUpgrade\":\""
                + forceUpgrade + "\",\"forceVersion\":\"" + forceVersion + "\",\"description\":\"修复问题;新增功能\"}";
        TestServer.BODIES.put("/update.json", json.getBytes(StandardCharsets.UTF_8));
    }

    private void onWifi(boolean wifi) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected NetworkInfo of type Wi-Fi or mobile, which NetUtil reads as 1 or 0.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** starts the app, whose automatic check runs against the local server */
    private void launch() {
        activity = Robolectric.buildActivity(ForumActivity.class).setup().get();
        // idle() lets the automatic check finish and show its result.
        idle();
    }

    private void manualCheck() {
        // Runs a user-started check; its result arrives through the main looper, so idle()
        // follows.
        UpgradeManager.getInstance().checkUpdate(activity, false);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /**
     * Fails unless the latest dialog is an AlertDialog that is showing.
     */
    private AlertDialog prompt() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog);
        assertTrue(dialog.isShowing());
        return (AlertDialog) dialog;
    }

    private static void confirm(AlertDialog dialog) {
        // Clicking the positive button runs the dialog's listener, and idle() then lets the work
        // it queued run.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** the download (ids count from 0) as DownloadManager ends it: its file written, its status set, the broadcast sent */
    private void finishDownload(long id, int status, byte[] content) throws Exception {
        DownloadManager.Request request = downloads().getRequest(id);
        // The shadow only records the request, so the test writes the content at the destination
        // the app chose.
        File file = new File(shadowOf(request).getDestination().getPath());
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        shadowOf(request).setStatus(status);
        broadcastDownloadComplete(id);
    }

    /** delivered as Android does, with the context that registered the receiver: the activity */
    private void broadcastDownloadComplete(long id) {
        Intent intent = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
        // Exactly one receiver must be registered for download completion.
        List<BroadcastReceiver> receivers = shadowOf(activity.getApplication()).getReceiversForIntent(intent);
        assertEquals(1, receivers.size());
        receivers.get(0).onReceive(activity, intent);
        idle();
    }

    /** the install prompt shows; confirming it starts the installer on the APK */
    private void confirmInstall() {
        AlertDialog dialog = prompt();
        // Uses startsWith because the message continues with the release notes.
        assertTrue(message(dialog).startsWith("新版本2.0已下载完成，是否安装？"));
        confirm(dialog);
        // The installer must open the APK as a content URI through the app's FileProvider.
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(APK_MIME, install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.pritatix.forum.fileprovider", install.getData().getAuthority());
    }

    @Test
    public void autoCheckOnWifiDownloadsNewerVersion() {
        serve("2", "0", "");
        onWifi(true);
        launch();
        // On Wi-Fi a newer version is enqueued at once with no dialog: one request, for the served
        // APK URL.
        assertEquals(1, downloads().getRequestCount());
        assertEquals(TestServer.url("/forum.apk"), shadowOf(downloads().getRequest(0)).getUri().toString());
        assertEquals("2.0", listened.get(0));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void autoCheckOffWifiPromptsForDownload() {
        serve("2", "0", "");
        launch();
        // Off Wi-Fi the automatic check asks first and enqueues nothing yet.
        assertTrue(message(prompt()).startsWith("发现新版本2.0，是否下载？"));
        assertEquals(0, downloads().getRequestCount());
    }

    @Test
    public void autoCheckWithNoNewerVersionCleansApkFolderSilently() throws Exception {
        serve("1", "0", "");
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir("apk");
        // A stale file in the apk folder. With no newer version, the check deletes the whole
        // folder and says nothing, not even to the listener.
        assertTrue(new File(dir, "old.apk").createNewFile());
        launch();
        assertFalse(dir.exists());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(ShadowToast.getLatestToast());
        assertTrue(listened.isEmpty());
    }

    @Test
    public void autoCheckWithApkAlreadyThereOffersInstall() throws Exception {
        serve("2", "0", "");
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir("apk");
        // A forum.apk with the expected content is already in place, so launch offers to install
        // it.
        try (FileOutputStream out = new FileOutputStream(new File(dir, "forum.apk"))) {
            out.write(APK);
        }
        launch();
        confirmInstall();
    }

    @Test
    public void manualCheckPromptsForcedUpgradeWithDetails() {
        // Launch runs before update.json is served, so its automatic check gets a 404 rather than
        // an update.
        launch();
        serve("2", "1", "");
        // No idle yet: the progress dialog is caught while the check's result is still queued.
        UpgradeManager.getInstance().checkUpdate(activity, false);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("正在检查更新，请稍候…", shadowOf(progress).getMessage().toString());
        idle();
        assertFalse(progress.isShowing());
        AlertDialog dialog = prompt();
        assertEquals("发现新版本2.0，是否下载？（此版本需强制更新）\n更新内容：\n    --  修复问题\n    --  新增功能", message(dialog));
        // A forced update's prompt can't be dismissed by back or outside taps.
        assertFalse(shadowOf(dialog).isCancelable());
        confirm(dialog);
        // Confirming enqueues the download even off Wi-Fi.
        assertEquals(1, downloads().getRequestCount());
    }

    @Test
    public void forceVersionBelowInstalledIsNotForced() {
        launch();
        // forceVersion "0" is below the installed version, so forceUpgrade "1" no longer forces
        // the update: the message has no forced note and the prompt can be cancelled.
        serve("2", "1", "0");
        manualCheck();
        AlertDialog dialog = prompt();
        assertFalse(message(dialog).contains("强制更新"));
        assertTrue(shadowOf(dialog).isCancelable());
    }

    @Test
    public void manualCheckWithNoNewerVersionOrServerErrorSaysSo() {
        launch();
        serve("1", "0", "");
        manualCheck();
        assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());
        // With update.json gone the server answers 404, and a manual check gives the same toast. A
        // count of two shows the launch check added none.
        TestServer.BODIES.remove("/update.json");
        manualCheck();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingManualCheckSaysCancelled() {
        launch();
        serve("2", "0", "");
        // The dropped executor leaves the check pending, so cancelling its progress dialog is what
        // ends it: a cancelled toast and no prompt.
        ShadowPausedAsyncTask.overrideExecutor(inFlight -> { });
        UpgradeManager.getInstance().checkUpdate(activity, false);
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertEquals("已取消检查更新", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog).count());
    }

    @Test
    public void finishedDownloadIsVerifiedThenInstalled() throws Exception {
        serve("2", "0", "");
        onWifi(true);
        launch();
        // Id 0 is the download that launch enqueued on Wi-Fi. Content matching the md5 leads to
        // the install prompt.
        finishDownload(0, DownloadManager.STATUS_SUCCESSFUL, APK);
        confirmInstall();
    }

    @Test
    public void downloadWithWrongMd5IsDeleted() throws Exception {
        serve("2", "0", "");
        onWifi(true);
        launch();
        // Content that doesn't match the md5 is deleted, and no install is offered.
        finishDownload(0, DownloadManager.STATUS_SUCCESSFUL, "tampered".getBytes(StandardCharsets.UTF_8));
        assertFalse(new File(shadowOf(downloads().getRequest(0)).getDestination().getPath()).exists());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void confirmedDownloadOfOtherIdOrFailedSaysFailed() throws Exception {
        serve("2", "0", "");
        launch();
        // Confirming enqueues download 0, and a completion broadcast for id 99 is still reported
        // as a failure.
        confirm(prompt());
        broadcastDownloadComplete(99);
        assertEquals("下载失败，请稍后重试", ShadowToast.getTextOfLatestToast());

        // A second check enqueues id 1, and its failed status gives the second failure toast.
        manualCheck();
        confirm(prompt());
        finishDownload(1, DownloadManager.STATUS_FAILED, APK);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("下载失败，请稍后重试", ShadowToast.getTextOfLatestToast());
    }
}
