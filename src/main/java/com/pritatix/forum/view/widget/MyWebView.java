/*
 * Configures a WebView for the forum page and connects page file inputs to the device's album and
 * camera. Its constructors cast the context to FragmentActivity, which then starts every picker
 * and permission request. A file request from the page stores its callback in mUploadMsg or
 * mUploadMsgs and opens a bottom sheet. The chosen source returns through the host activity, which
 * must forward onActivityResult here, where the callback is answered and cleared. Links to other
 * hosts open outside the app, load errors show a bundled error page, certificate errors cancel the
 * load, and onDestroy detaches and destroys the view.
 */
package com.pritatix.forum.view.widget;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.pritatix.forum.R;
import com.pritatix.forum.utils.ConstantUtil;
import com.pritatix.forum.utils.ImageUtils;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.io.File;

public class MyWebView extends WebView {

    /**
     * Codes for the three pickers, told apart in onActivityResult: the page's own chooser intent,
     * the generic chooser used for the older callback, and the camera.
     */
    public final static int REQUEST_SELECT_FILE_CODE = 100;
    private final static int REQUEST_FILE_CHOOSER_CODE = 101;
    private final static int REQUEST_FILE_CAMERA_CODE = 102;

    private ValueCallback<Uri> mUploadMsg;//Android 5.0以下版本的回调接口
    private ValueCallback<Uri[]> mUploadMsgs;//Android 5.0以上版本的回调接口
    /**
     * Target file handed to the camera; takePictureFromCamera reads it back.
     */
    private File mFileFromCamera;
    private FragmentActivity activity;
    private MyWebChromeClient webChromeClient;
    /**
     * 压缩最小宽度
     **/
    public static final int COMPRESS_MIN_WIDTH = 675;
    /**
     * 压缩最小高度
     **/
    public static final int COMPRESS_MIN_HEIGHT = 900;
    /**
     * 默认压缩大小
     **/
    public static final int IMAGE_COMPRESS_SIZE_DEFAULT = 400;
    private BottomSheetDialog selectPicDialog;

    public MyWebView(Context context) {
        super(context);
        // The view must be inflated with a FragmentActivity context; any other context makes this
        // cast throw.
        activity = (FragmentActivity) context;
        initWebView();
    }

    public MyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = (FragmentActivity) context;
        initWebView();
    }

    public MyWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        activity = (FragmentActivity) context;
        initWebView();
    }

    private void initWebView() {
        WebSettings webSettings = this.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        // Fixes page text at 100% so the system font size setting does not scale it.
        webSettings.setTextZoom(100);
        webSettings.setSupportZoom(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setPluginState(WebSettings.PluginState.ON);//视频兼容（HTML5 支持）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //允许http与https混合内容
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        webChromeClient = new MyWebChromeClient();
        // Both callbacks save the page's callback and open the sheet. Tag 0 marks the single-Uri
        // form; tag 1 marks the Uri-array form, which carries its chooser parameters.
        webChromeClient.setOpenFileChooserCallBack(new MyWebChromeClient.OpenFileChooserCallBack() {
            @Override
            public void openFileChooserCallBack(ValueCallback<Uri> uploadMsg, String acceptType) {
                mUploadMsg = uploadMsg;
                showSelectPictureDialog(0, null);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void showFileChooserCallBack(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // An earlier array callback that is still pending is answered with null before it
                // is replaced, so the page's earlier request is not left open.
                if (mUploadMsgs != null) {
                    mUploadMsgs.onReceiveValue(null);
                }
                mUploadMsgs = filePathCallback;
                showSelectPictureDialog(1, fileChooserParams);
            }
        });
        this.setWebChromeClient(webChromeClient);

        this.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
            }

            //当webView加载出错时，通过此方法去处理
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                //加载本地错误html文件
                view.loadUrl("file:///android_asset/html/error.html");
            }

            //证书错误时取消加载
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();

            }

            //站外链接交给浏览器打开，不让其调用js接口
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!Uri.parse(ConstantUtil.BBS_URL).getHost().equals(Uri.parse(url).getHost())) {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                    }
                    return true;
                }
                // Same host: the WebView loads the URL itself.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
    }


    /**
     * tag chooses how the album button builds its intent; fileChooserParams is read only when tag
     * is 1.
     */
    private void showSelectPictureDialog(final int tag, final WebChromeClient.FileChooserParams fileChooserParams) {
        selectPicDialog = new BottomSheetDialog(activity, R.style.Dialog_NoTitle);
        // Answers any callback still pending with null once the sheet closes. Dialog dismiss
        // listeners run from a posted message, so when onActivityResult dismisses the sheet, its
        // switch has already delivered and cleared the callbacks. This listener therefore only
        // covers cancelled or failed picks.
        selectPicDialog.setOnDismissListener(dialogInterface -> {
            if (mUploadMsg != null) {
                mUploadMsg.onReceiveValue(null);
                mUploadMsg = null;
            }
            if (mUploadMsgs != null) {
                mUploadMsgs.onReceiveValue(null);
                mUploadMsgs = null;
            }
        });
        View view = LayoutInflater.from(activity).inflate(R.layout.select_pictrue_dialog, null);
        TextView album = view.findViewById(R.id.tv_select_pictrue_album);
        TextView camera = view.findViewById(R.id.tv_select_pictrue_camera);
        TextView cancel = view.findViewById(R.id.tv_select_pictrue_cancel);
        album.setOnClickListener(new OnClickListener() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onClick(View view) {
                if (tag == 0) {
                    // Tag 0: a generic chooser accepting any file type, with the result read in
                    // the REQUEST_FILE_CHOOSER_CODE branch.
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("*/*");
                    activity.startActivityForResult(Intent.createChooser(i, "File Browser"),
                            REQUEST_FILE_CHOOSER_CODE);
                } else {
                    try {
                        // Tag 1: the intent built from the page's input, such as its accept types;
                        // its result returns under REQUEST_SELECT_FILE_CODE.
                        Intent intent = fileChooserParams.createIntent();
                        activity.startActivityForResult(intent, REQUEST_SELECT_FILE_CODE);
                    } catch (ActivityNotFoundException e) {
                        mUploadMsgs = null;
                    }
                }
            }
        });

        camera.setOnClickListener(cameraView -> {
            RxPermissions rxPermissions = new RxPermissions(activity);
            // requestEachCombined emits one result for both permissions. It is granted only when
            // both are, carries a rationale flag when a denial can still be asked again, and
            // otherwise means a permanent denial.
            rxPermissions.requestEachCombined(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .subscribe(permission -> {
                        if (permission.granted) {
                            takeCameraPhoto();
                        } else if (permission.shouldShowRequestPermissionRationale) {
                            Toast.makeText(activity, "权限被拒绝，无法正常使用拍照功能", Toast.LENGTH_SHORT).show();
                            // Closing the sheet makes its dismiss listener answer the page with
                            // null.
                            selectPicDialog.dismiss();
                        } else {
                            Toast.makeText(activity, "相机或读写权限被拒绝且不再询问，请前往设置里开启~", Toast.LENGTH_SHORT).show();
                            selectPicDialog.dismiss();
                        }
                    });
        });
        cancel.setOnClickListener(cancelView -> selectPicDialog.dismiss());
        selectPicDialog.setContentView(view);
        selectPicDialog.show();
    }

    public void takeCameraPhoto() {
        PackageManager mPackageManager = activity.getPackageManager();
        if (!mPackageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            Toast.makeText(activity, "设备无摄像头", Toast.LENGTH_SHORT).show();
        } else {
            String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
            // nanoTime keeps repeated shots from reusing a file name.
            mFileFromCamera = new File(filePath, System.nanoTime() + ".jpg");
            Intent mCameraCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            Uri imgUrl;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                String authority = "com.pritatix.forum.fileprovider";
                imgUrl = FileProvider.getUriForFile(activity, authority, mFileFromCamera);
            } else {
                imgUrl = Uri.fromFile(mFileFromCamera);
            }
            // With EXTRA_OUTPUT the camera writes the full image to this file, so the result is
            // read from mFileFromCamera rather than from the returned intent.
            mCameraCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imgUrl);
            activity.startActivityForResult(mCameraCaptureIntent, REQUEST_FILE_CAMERA_CODE);
        }
    }

    /**
     * 接收相机拍照结果，压缩后回调给网页
     **/
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void takePictureFromCamera() {
        // The outcome is judged by the file alone, not the result code. If the file does not
        // exist, nothing is sent here and the sheet's dismiss listener answers null.
        if (mFileFromCamera != null && mFileFromCamera.exists()) {
            String filePath = mFileFromCamera.getAbsolutePath();
            // The compressed copy, not the original photo, goes to the page, and whichever
            // callback form is pending receives it.
            File imgFile = ImageUtils.compressImage(activity, filePath, COMPRESS_MIN_WIDTH, COMPRESS_MIN_HEIGHT, IMAGE_COMPRESS_SIZE_DEFAULT);
            Uri result = Uri.fromFile(imgFile);
            if (mUploadMsg != null) {
                mUploadMsg.onReceiveValue(result);
                mUploadMsg = null;
            }
            if (mUploadMsgs != null) {
                mUploadMsgs.onReceiveValue(new Uri[]{result});
                mUploadMsgs = null;
            }
        }
    }


    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Closed first for every result; its listener runs only after this method returns.
        if (selectPicDialog != null) {
            selectPicDialog.dismiss();
        }
        switch (requestCode) {
            case REQUEST_SELECT_FILE_CODE:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mUploadMsgs != null) {
                    // parseResult gives null unless resultCode is RESULT_OK, so a cancelled pick
                    // clears the input.
                    mUploadMsgs.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                    mUploadMsgs = null;
                }
                break;
            case REQUEST_FILE_CHOOSER_CODE:
                if (mUploadMsg != null) {
                    Uri uri = null;
                    // A cancelled or empty result sends null to the page.
                    if (data != null && resultCode == Activity.RESULT_OK) {
                        uri = data.getData();
                    }
                    mUploadMsg.onReceiveValue(uri);
                    mUploadMsg = null;
                }
                break;
            case REQUEST_FILE_CAMERA_CODE:
                takePictureFromCamera();
                break;
        }
    }


    /**
     * 移除WebView，释放资源
     */
    public void onDestroy(WebView webView) {
        // Detaching comes before destroy, because destroying a WebView still attached to a window
        // is reported as an error. stopLoading and disabling JavaScript halt page work first. Any
        // exception from destroy is swallowed.
        if (webView != null) {
            ViewParent parent = webView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(webView);
            }
            webView.stopLoading();
            webView.getSettings().setJavaScriptEnabled(false);
            webView.clearHistory();
            webView.clearView();
            webView.removeAllViews();
            try {
                webView.destroy();
            } catch (Throwable ex) {

            }
        }
        // Closes the sheet so it does not outlive its activity's window.
        if (selectPicDialog != null) {
            selectPicDialog.dismiss();
        }
    }

}
