/*
 * Keeps the application context in a static field when the process starts and starts the Bugly
 * crash reporter with its debug mode switched off.
 */
package com.pritatix.forum;

import android.app.Application;
import android.content.Context;

import com.tencent.bugly.crashreport.CrashReport;

public class ForumApplication extends Application {
    public static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();

        /**
         * 第三个参数为SDK调试模式开关，发布时设置为false
         */
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);//初始化bugly
    }
}
