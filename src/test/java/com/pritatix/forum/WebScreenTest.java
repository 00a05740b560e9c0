/*
 * Robolectric tests of ForumActivity's WebView screen. They cover startup with the splash and
 * forum page, the JavaScript bridge, back-key handling, load and SSL errors, link routing, the
 * file chooser's album, camera and cancel choices, camera permission refusal and teardown. The
 * WebView is Robolectric's shadow, so tests call the activity's WebViewClient and WebChromeClient
 * directly. They then read loaded URLs, started intents, dialogs and toasts. Chooser answers
 * arrive through the ValueCallback passed in, and activity results are fed back with
 * receiveResult.
 */
package com.pritatix.forum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.BottomSheetDialog;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pritatix.forum.bean.BaseObject;
import com.pritatix.forum.utils.ConstantUtil;
import com.pritatix.forum.view.activity.ForumActivity;
import com.pritatix.forum.view.widget.MyWebChromeClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * The shadow declared below replaces FileChooserParams.parseResult for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebScreenTest.ShadowFileChooserParams.class)
public class WebScreenTest {
    /** Robolectric has no WebView provider: this parses the chooser's result as the platform does. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // Only an OK result carrying a data URI gives a one-element array; anything else,
            // cancel included, gives null.
            return resultCode != Activity.RESULT_OK || data == null || data.getData() == null
                    ? null : new Uri[]{data.getData()};
        }
    }

    private ActivityController<ForumActivity> controller;
    private ForumActivity activity;
    private WebView web;
    /**
     * Each answer the new-style chooser callback receives, null included.
     */
    private final List<Uri[]> pageReceived = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestServer.reset();
        // setup() runs create, start and resume; the WebView comes from the activity's layout.
        controller = Robolectric.buildActivity(ForumActivity.class).setup();
        activity = controller.get();
        web = activity.findViewById(R.id.forum_view);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private BaseObject jsObject() {
        // The bridge object registered on the WebView under JS_OBJECT, the name pages use to call
        // it.
        return (BaseObject) shadowOf(web).getJavascriptInterface(ConstantUtil.JS_OBJECT);
    }

    @Test
    public void launchShowsSplashAndLoadsForum() {
        assertNotNull(ForumApplication.appContext);
        View splash = activity.findViewById(R.id.splash_img);
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertEquals(ConstantUtil.BBS_URL, shadowOf(web).getLastLoadedUrl());
        assertEquals("https", Uri.parse(ConstantUtil.BBS_URL).getScheme());
        assertNotNull(jsObject());
        // The splash is visible at first and is hidden by work queued to run within two seconds of
        // startup.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals(View.GONE, splash.getVisibility());
    }

    @Test
    public void bridgeToastsGoesBackReloadsAndCloses() {
        BaseObject js = jsObject();
        js.showMsg("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());

        // Loading another page first shows that reload goes back to BBS_URL, not to the current
        // page, and adds a retry toast.
        web.loadUrl("http://bbs.forum.example/thread");
        js.reload();
        idle();
        assertEquals(ConstantUtil.BBS_URL, shadowOf(web).getLastLoadedUrl());
        assertEquals("再次尝试打开页面", ShadowToast.getTextOfLatestToast());

        // The bridge's goBack steps back through history while there is any, and finishes the
        // activity once there is none.
        shadowOf(web).setCanGoBack(true);
        js.goBack();
        idle();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(web).setCanGoBack(false);
        js.goBack();
        idle();
        assertTrue(activity.isFinishing());

        // close() is tried on a fresh activity because this one is already finishing.
        ForumActivity other = Robolectric.buildActivity(ForumActivity.class).setup().get();
        ((BaseObject) shadowOf((WebView) other.findViewById(R.id.forum_view))
                .getJavascriptInterface(ConstantUtil.JS_OBJECT)).close();
        assertTrue(other.isFinishing());
    }

    @Test
    @SuppressWarnings("removal")
    public void backKeyGoesBackThenAsksThenExits() {
        shadowOf(web).setCanGoBack(true);
        // With history, the back key goes back in the WebView.
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        shadowOf(web).setCanGoBack(false);
        // Waiting three seconds puts any earlier press out of reach, so the next press only warns.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        activity.onBackPressed();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // the second press ends the process with System.exit(0): keep the test JVM alive
        SecurityManager previous = System.getSecurityManager();
        // Only exit is refused. checkPermission allows everything else, so the test can go on and
        // restore the previous manager. SecurityManager is deprecated for removal, hence the
        // suppressed warning.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
        try {
            // The second press finishes the activity and then calls System.exit(0), which this
            // manager turns into the exception caught below.
            activity.onBackPressed();
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadErrorShowsErrorPageAndSslErrorCancels() throws Exception {
        // A load error swaps in the bundled error page, whose script calls the bridge's reload to
        // retry.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR", ConstantUtil.BBS_URL);
        assertEquals("file:///android_asset/html/error.html", shadowOf(web).getLastLoadedUrl());
        try (InputStream in = activity.getAssets().open("html/error.html")) {
            String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            assertTrue(page.contains("jsObject.reload()"));
        }

        final boolean[] cancelled = {false};
        // The handler only records cancel. Even with a null SslError, the client cancels rather
        // than proceeding.
        shadowOf(web).getWebViewClient().onReceivedSslError(web, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);
    }

    @Test
    public void linksToOtherSitesOpenInBrowserNotWithTheBridge() {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Forum links return false and stay in the WebView; other hosts return true and open in a
        // browser through ACTION_VIEW.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://bbs.forum.example/forum.php?mod=viewthread&tid=1"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(web, "http://other.example/page"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://other.example/page", browser.getDataString());
    }

    private Dialog openChooser() {
        // Callback and params as a page's image file input would pass them; every answer lands in
        // pageReceived.
        ValueCallback<Uri[]> callback = pageReceived::add;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        // true means the activity took the request, and it answers by showing a bottom sheet of
        // choices.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, params));
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof BottomSheetDialog);
        assertTrue(sheet.isShowing());
        return sheet;
    }

    @Test
    public void albumHandsPickedFileToPageAndCancelHandsNull() {
        Dialog sheet = openChooser();
        sheet.findViewById(R.id.tv_select_pictrue_album).performClick();
        // The album pick from the new-style chooser uses request code 100.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(100, started.requestCode);
        Uri picked = Uri.parse("content://media/external/images/1");
        // The shadow parseResult turns the OK result into [picked], which is handed to the page
        // after the sheet closes.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
        assertFalse(sheet.isShowing());
        assertArrayEquals(new Uri[]{picked}, pageReceived.get(0));

        // Cancel in the sheet answers the page with null, so the page isn't left waiting.
        openChooser().findViewById(R.id.tv_select_pictrue_cancel).performClick();
        idle();
        assertEquals(2, pageReceived.size());
        assertNull(pageReceived.get(1));
    }

    @Test
    public void oldWebViewChooserHandsPickedFileToPage() {
        List<Uri> received = new ArrayList<>();
        ((MyWebChromeClient) shadowOf(web).getWebChromeClient()).openFileChooser(received::add, "image/*", "");
        // The old entry point shows the same sheet. Its album pick uses request code 101 and hands
        // over a single Uri instead of an array.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_select_pictrue_album).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(101, started.requestCode);
        Uri picked = Uri.parse("content://media/external/images/2");
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, received.get(0));
    }

    @Test
    public void cameraPhotoIsCompressedAndHandedToPage() throws Exception {
        // The camera path needs a camera feature, both permissions granted up front, and a public
        // DCIM folder under external storage.
        File dcim = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM);
        dcim.mkdirs();
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        File photo = takePhoto(openChooser(), dcim);
        Uri handed = pageReceived.get(0)[0];
        // The page gets a file URI to a new file, not the photo itself: the photo is compressed
        // into a copy first.
        assertEquals("file", handed.getScheme());
        assertTrue(new File(handed.getPath()).exists());
        assertFalse(photo.getPath().equals(handed.getPath()));

        List<Uri> oldPage = new ArrayList<>();
        ((MyWebChromeClient) shadowOf(web).getWebChromeClient()).openFileChooser(oldPage::add, "image/*", "");
        // The old chooser takes the same camera route and also receives a compressed copy.
        File oldPhoto = takePhoto(ShadowDialog.getLatestDialog(), dcim);
        assertEquals("file", oldPage.get(0).getScheme());
        assertTrue(new File(oldPage.get(0).getPath()).exists());
        assertFalse(oldPhoto.getPath().equals(oldPage.get(0).getPath()));
    }

    private File takePhoto(Dialog sheet, File dcim) throws Exception {
        sheet.findViewById(R.id.tv_select_pictrue_camera).performClick();
        // idle() lets the permission check and the camera launch run after the click.
        idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The camera is asked to write to a FileProvider content URI whose last segment is the
        // file's name in DCIM.
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        assertEquals(102, started.requestCode);
        assertEquals("content", output.getScheme());
        assertEquals("com.pritatix.forum.fileprovider", output.getAuthority());
        File photo = new File(dcim, output.getLastPathSegment());
        // No camera app runs here, so the test writes a 1600×1200 JPEG where the camera would
        // have.
        ImageIO.write(new java.awt.image.BufferedImage(1600, 1200, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // The result has null data because the photo is read from the EXTRA_OUTPUT file, not from
        // the result intent.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        idle();
        return photo;
    }

    @Test
    public void refusedCameraPermissionToastsAndClosesSheet() {
        // Without a rationale, the refusal is taken as permanent: the toast points the user to
        // settings and the page gets null.
        refuseCamera();
        assertEquals("相机或读写权限被拒绝且不再询问，请前往设置里开启~", ShadowToast.getTextOfLatestToast());
        assertNull(pageReceived.get(0));
    }

    @Test
    public void refusedCameraPermissionWithRationaleSaysRefused() {
        // With a rationale allowed, the toast only says the photo feature can't be used.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        refuseCamera();
        assertEquals("权限被拒绝，无法正常使用拍照功能", ShadowToast.getTextOfLatestToast());
    }

    private void refuseCamera() {
        Dialog sheet = openChooser();
        sheet.findViewById(R.id.tv_select_pictrue_camera).performClick();
        idle();
        // No permissions were granted in this test, so the camera click requests camera and
        // storage together; both are denied.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2, request.requestedPermissions.length);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        idle();
        // Either way the sheet closes.
        assertFalse(sheet.isShowing());
    }

    @Test
    public void destroyRemovesAndDestroysWebView() {
        // destroy() must detach the WebView from its parent and destroy it.
        controller.destroy();
        assertNull(web.getParent());
        assertTrue(shadowOf(web).wasDestroyCalled());
    }
}
