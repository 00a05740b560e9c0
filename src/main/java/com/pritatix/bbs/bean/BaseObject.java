/*
 * Bridges page JavaScript to the hosting activity: each @JavascriptInterface method lets a script
 * show a long toast, finish the activity, step back in the WebView history, or reload the forum
 * start page. goBack and reload use the WebView, so they need the two-argument constructor; the
 * others need only the activity.
 */
package com.pritatix.bbs.bean;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.pritatix.bbs.utils.ConstantUtil;

public class BaseObject {
    protected Activity activity;
    protected WebView view = null;

    public BaseObject(Activity activity) {
        this.activity = activity;
    }

    public BaseObject(Activity activity, WebView view){
        this.activity = activity;
        this.view = view;
    }

    @JavascriptInterface
    public void showMsg(String msg) {
        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
    }

    @JavascriptInterface
    public void close() {
        this.activity.finish();
    }

    @JavascriptInterface
    public void goBack(){
        // Bridge calls arrive off the UI thread, so the WebView history is read and changed on the
        // UI thread.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(view.canGoBack()){
                    view.goBack();
                }else{
                    activity.finish();
                }
            }
        });
    }

    @JavascriptInterface
    public void reload(){
        this.view.post(new Runnable() {
            @Override
            public void run() {
                view.loadUrl(ConstantUtil.BBS_URL);
                Toast.makeText(activity, "再次尝试打开页面", Toast.LENGTH_LONG).show();
            }
        });
    }
}
