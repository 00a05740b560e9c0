/*
 * Exposes methods that page JavaScript can call through the WebView bridge: show a toast, close
 * the activity, step back in page history, or reload the forum start page.
 */
package com.pritatix.forum.bean;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.pritatix.forum.utils.ConstantUtil;

/**
 * 供js调用的接口对象
 */

public class BaseObject {
    /**
     * Stays null with the one-argument constructor, so goBack and reload need the two-argument
     * form.
     */
    protected WebView view = null;
    protected Activity activity;

    public BaseObject(Activity activity) {
        this.activity = activity;
    }


    public BaseObject(Activity activity, WebView view) {
        this.activity = activity;
        this.view = view;
    }

    @JavascriptInterface
    public void showMsg(String msg) {
        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
    }

    @JavascriptInterface
    public void close() {
        activity.finish();
    }

    @JavascriptInterface
    public void goBack() {
        // Bridge methods are called off the UI thread, so WebView access is moved onto it. With no
        // history left, the activity finishes instead.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (view.canGoBack()) {
                    view.goBack();
                } else {
                    activity.finish();
                }
            }
        });

    }


    @JavascriptInterface
    public void reload() {
        // Posted to the view's thread for the same reason. It restarts at the forum start page,
        // not at the URL that failed.
        view.post(new Runnable() {
            @Override
            public void run() {
                view.loadUrl(ConstantUtil.BBS_URL);
                Toast.makeText(activity, "再次尝试打开页面", Toast.LENGTH_LONG).show();
            }
        });
    }


}
