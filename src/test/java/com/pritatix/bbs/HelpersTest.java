/*
 * Robolectric tests for the shared helpers: HttpUtil's bodies and error codes against TestServer,
 * FileUtil's file and external-storage calls, ProgressUtil's dialogs, and CommonAsyncTask's
 * result, error and cancel paths. Each test starts from TestServer.reset(), which runs AsyncTask
 * work inline on the calling thread. Results still reach callbacks through the main looper, so
 * idle() must run before they are checked. Files go to a TemporaryFolder that JUnit deletes after
 * each test.
 */
package com.pritatix.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;

import com.pritatix.bbs.bean.Callable;
import com.pritatix.bbs.bean.CommonAsyncTask;
import com.pritatix.bbs.utils.FileUtil;
import com.pritatix.bbs.utils.HttpUtil;
import com.pritatix.forum.TestServer;
import com.pritatix.forum.utils.ProgressUtil;
import com.pritatix.forum.view.activity.ForumActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ForumActivity activity;

    @Before
    public void setUp() throws Exception {
        TestServer.reset();
        // setup() takes ForumActivity through create, start and resume; idle() then runs what that
        // posted to the main looper.
        activity = Robolectric.buildActivity(ForumActivity.class).setup().get();
        idle();
    }

    private static void idle() {
        // Runs the tasks now due on the paused main looper, such as AsyncTask results and posted
        // UI work.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The error map the helpers are expected to return, shaped like StringUtil.makeErrorInfo, with
     * the numeric code appended to lt_err_.
     */
    private static Map<?, ?> error(String code) {
        Map<String, String> error = new HashMap<>();
        error.put("status", "error");
        error.put("code", "lt_err_" + code);
        return error;
    }

    @Test
    public void httpCallsReturnBodiesOrErrorCodes() throws Exception {
        TestServer.BODIES.put("/data", "{\"a\":\"1\",\n\"b\":\"2\"}".getBytes(StandardCharsets.UTF_8));
        Map<?, ?> data = HttpUtil.httpGetJson(Map.class, TestServer.url("/data"), 3000);
        assertEquals("1", data.get("a"));
        assertEquals("2", data.get("b"));

        // The served body contains a line break, but httpPost returns it without one. The form
        // value null is sent as empty, as the next assertion shows.
        assertEquals("{\"a\":\"1\",\"b\":\"2\"}", HttpUtil.httpPost(TestServer.url("/data"), "a=1&b=null", 3000));
        assertEquals("a=1&b=", TestServer.lastRequestBody);
        assertEquals("2", HttpUtil.httpPostJson(Map.class, TestServer.url("/data"), "x=y", 3000).get("b"));

        // A 404 path yields lt_err_2 for both GET and POST. A 200 with no body yields lt_err_3,
        // and a refused connection yields lt_err_1.
        assertEquals(error("2"), HttpUtil.httpGetJson(Map.class, TestServer.url("/missing"), 3000));
        assertEquals(error("2"), HttpUtil.httpPostJson(Map.class, TestServer.url("/missing"), "x=y", 3000));
        TestServer.BODIES.put("/empty", new byte[0]);
        assertEquals(error("3"), HttpUtil.httpGetJson(Map.class, TestServer.url("/empty"), 3000));
        // Binding port 0 takes a free port, and try-with-resources closes it at once, so nothing
        // is listening there for the request below.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertEquals(error("1"), HttpUtil.httpGetJson(Map.class, "http://127.0.0.1:" + closedPort + "/", 3000));

        File file = new File(tmp.getRoot(), "data.json");
        assertEquals(file, HttpUtil.httpGetFile(file.getPath(), TestServer.url("/data"), 3000));
        assertEquals("{\"a\":\"1\",\n\"b\":\"2\"}", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // On a 404, httpGetFile returns null instead of a file.
        assertNull(HttpUtil.httpGetFile(new File(tmp.getRoot(), "x").getPath(), TestServer.url("/missing"), 3000));
    }

    @Test
    public void fileCallsSaveLoadCopyAndClean() throws Exception {
        String dir = new File(tmp.getRoot(), "a/b").getPath();
        // Loading before saving gives null. saveData creates the missing a/b folders, and loadData
        // joins the lines, so "one\ntwo" reads back as onetwo.
        assertNull(FileUtil.loadData(dir, "f.txt"));
        FileUtil.saveData("one\ntwo", dir, "f.txt");
        assertEquals("onetwo", FileUtil.loadData(dir, "f.txt"));

        File log = new File(dir, "log.txt");
        // writeLine appends to the file, ending each line with the platform separator.
        FileUtil.writeLine(log, "x");
        FileUtil.writeLine(log, "y");
        assertEquals("x" + System.lineSeparator() + "y" + System.lineSeparator(),
                new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));

        // copyFile creates the named folder and copies into it under the source's own name. A
        // folder or a missing source gives null.
        File copy = FileUtil.copyFile(log.getPath(), new File(tmp.getRoot(), "c").getPath());
        assertEquals(new File(tmp.getRoot(), "c/log.txt"), copy);
        assertEquals(Files.readAllLines(log.toPath()), Files.readAllLines(copy.toPath()));
        assertNull(FileUtil.copyFile(dir, tmp.getRoot().getPath()));
        assertNull(FileUtil.copyFile(new File(dir, "none").getPath(), tmp.getRoot().getPath()));

        // The SD-card calls work under the external storage root only while it reports mounted;
        // after MEDIA_REMOVED, saving returns false.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 3600 bytes of UTF-8: characters straddle the 1024-byte chunks the reader takes
        String text = new String(new char[600]).replace("\0", "论坛");
        // 1024 = 341 × 3 + 1, so the first chunk ends one byte into a three-byte character. The
        // round trip only matches if the reader decodes across chunk borders.
        assertTrue(FileUtil.saveToSDCard("forum/data", "s.txt", text));
        assertEquals(text, FileUtil.readFromSDCard("forum/data", "s.txt"));
        assertTrue(FileUtil.deleteFile("forum/data", "s.txt"));
        assertNull(FileUtil.readFromSDCard("forum/data", "s.txt"));
        // Deleting a file that is already gone still returns true.
        assertTrue(FileUtil.deleteFile("forum/data", "s.txt"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(FileUtil.saveToSDCard("forum/data", "s.txt", "x"));

        File top = new File(tmp.getRoot(), "a");
        // With false the folder is emptied but kept; with true it is removed as well.
        FileUtil.cleanDirectory(top, false);
        assertTrue(top.isDirectory());
        assertEquals(0, top.list().length);
        FileUtil.cleanDirectory(top, true);
        assertFalse(top.exists());
    }

    @Test
    public void progressDialogsShowOneOfAKindAndNoneOnFinishedActivity() {
        // Only one progress dialog exists at a time. The second show and showTip both leave the
        // first dialog as the latest one, still showing.
        ProgressUtil.show(activity, "title", "msg", null);
        Dialog first = ShadowDialog.getLatestDialog();
        ProgressUtil.show(activity, "again", null);
        ProgressUtil.showTip(activity, "tip");
        assertSame(first, ShadowDialog.getLatestDialog());
        assertTrue(first.isShowing());

        // The two pay tips are separate dialogs beside the progress one, three shown in all.
        ProgressUtil.showPayTip(activity, "pay");
        Dialog pay = ShadowDialog.getLatestDialog();
        ProgressUtil.showWechatPayTip(activity, "wechat", null);
        Dialog wechat = ShadowDialog.getLatestDialog();
        assertEquals(3, ShadowDialog.getShownDialogs().size());
        assertTrue(pay.isShowing() && wechat.isShowing() && pay != wechat);

        // Each kind of dialog has its own dismiss call, and all three calls are needed to close
        // them.
        ProgressUtil.dismiss();
        ProgressUtil.dismissPayTip();
        ProgressUtil.dismissWechatPayTip();
        assertFalse(first.isShowing() || pay.isShowing() || wechat.isShowing());

        // Once the activity is finishing, showTip shows nothing, so the count stays at 3.
        activity.finish();
        ProgressUtil.showTip(activity, "late");
        assertEquals(3, ShadowDialog.getShownDialogs().size());
    }

    /**
     * A CommonAsyncTask whose background step returns the given map directly, so only the callback
     * handling is under test.
     */
    private static CommonAsyncTask task(Callable<Map> callback, Map result) {
        return new CommonAsyncTask(callback) {
            @Override
            protected Map doInBackground(String... params) {
                return result;
            }
        };
    }

    @Test
    public void asyncTaskHandsResultErrorOrCancelToCallback() {
        List<Map> results = new ArrayList<>();
        Callable<Map> callback = results::add;
        Map<String, String> done = new HashMap<>();
        done.put("status", "ok");
        // Both tasks run inline on execute, but their results reach the callback only after
        // idle(), in the order they were started.
        task(callback, done).execute();
        task(callback, null).execute();
        idle();
        assertEquals(done, results.get(0));
        // A null background result reaches the callback as the lt_err_4 error map.
        Map<String, String> nullResult = new HashMap<>();
        nullResult.put("status", "error");
        nullResult.put("code", "lt_err_4");
        assertEquals(nullResult, results.get(1));

        // An executor that drops the runnable keeps the task from ever finishing, so the cancel
        // below is its only outcome.
        ShadowPausedAsyncTask.overrideExecutor(inFlight -> { });
        // showProgress ties a progress dialog to the task. Cancelling that dialog closes it,
        // cancels the task and sends a map with status cancel as the third result.
        task(callback, done).showProgress(activity, "loading").execute();
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        idle();
        assertFalse(progress.isShowing());
        assertEquals(3, results.size());
        assertEquals("cancel", results.get(2).get("status"));
    }
}
