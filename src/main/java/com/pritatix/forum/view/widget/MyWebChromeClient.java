/*
 * Routes the WebView's file-chooser requests to one registered OpenFileChooserCallBack. That
 * callback shows the picker and later answers the WebView's ValueCallback. With no callback set,
 * nothing is shown.
 */
package com.pritatix.forum.view.widget;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * 把网页中的文件选择（input type="file"）交给OpenFileChooserCallBack处理
 */
public class MyWebChromeClient extends WebChromeClient {

    private OpenFileChooserCallBack mOpenFileChooserCallBack;

    public void setOpenFileChooserCallBack(OpenFileChooserCallBack callBack) {
        mOpenFileChooserCallBack = callBack;
    }

    //Android 4.1 - 4.4 的WebView调用此方法
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        if (mOpenFileChooserCallBack != null) {
            mOpenFileChooserCallBack.openFileChooserCallBack(uploadMsg, acceptType);
        }
    }

    //Android 5.0及以上版本
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        if (mOpenFileChooserCallBack != null) {
            mOpenFileChooserCallBack.showFileChooserCallBack(filePathCallback, fileChooserParams);
        }
        // Returning true tells the WebView the chooser is handled here, so filePathCallback is
        // answered later instead of the request being cancelled at once.
        return true;
    }

    /**
     * openFileChooserCallBack gets a single-Uri callback and showFileChooserCallBack gets an array
     * one. The tests expect the implementation to answer with the picked file, or with null when
     * the user cancels.
     */
    public interface OpenFileChooserCallBack {
        void openFileChooserCallBack(ValueCallback<Uri> uploadMsg, String acceptType);

        void showFileChooserCallBack(ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams);
    }
}
