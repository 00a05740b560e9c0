/*
 * Hosts the forum in a MyWebView. A splash image is hidden after two seconds, the web view gets
 * the JavaScript bridge and loads the forum start page without cache, and an update check runs.
 * Back steps through page history first; otherwise it needs a second press within two seconds to
 * exit. Activity results are forwarded to the web view so page file uploads can finish, and the
 * web view is torn down in onDestroy.
 */
package com.pritatix.forum.view.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.Toast;

import com.pritatix.bbs.UpgradeManager;
import com.pritatix.forum.R;
import com.pritatix.forum.bean.BaseObject;
import com.pritatix.forum.utils.ConstantUtil;
import com.pritatix.forum.view.widget.MyWebView;

public class ForumActivity extends FragmentActivity {
    private MyWebView mWebView;
    private long exitTime = 0;
    private CountDownTimer timer;
    private ImageView splashImg;

    @SuppressLint("JavascriptInterface")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum);
        mWebView = findViewById(R.id.forum_view);
        splashImg = findViewById(R.id.splash_img);
        hideSplash();
        initWebView();
        UpgradeManager.getInstance().checkUpdate(this, true);
    }

    public void hideSplash() {
        // The timer runs 2000 ms in total; ticks are ignored and only onFinish hides the splash.
        // The reference is kept so onDestroy can cancel it.
        timer = new CountDownTimer(2000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                splashImg.setVisibility(View.GONE);
            }
        }.start();

    }

    public void initWebView(){
        //注册js接口
        mWebView.addJavascriptInterface(new BaseObject(this, mWebView), ConstantUtil.JS_OBJECT);
        WebSettings wSet = mWebView.getSettings();
        wSet.setCacheMode(WebSettings.LOAD_NO_CACHE);//不使用缓存，只从网络加载
        mWebView.loadUrl(ConstantUtil.BBS_URL);
    }

    @Override
    public void onBackPressed() {
        // With no page history, the two-second window applies. Example: with exitTime 0, a press
        // at 10000 ms shows the toast and stores 10000. A press at 11500 (gap 1500) then exits,
        // while one at 12500 (gap 2500) shows the toast again.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else if (System.currentTimeMillis() - exitTime > 2000) {
            Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        } else {
            finish();
            System.exit(0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Required for uploads: MyWebView starts its pickers from this activity and only learns
        // their results here.
        mWebView.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mWebView.onDestroy(mWebView);
        // Cancelling keeps onFinish from touching the splash view after destruction.
        if(timer != null){
            timer.cancel();
        }
    }


}
