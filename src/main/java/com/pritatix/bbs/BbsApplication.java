/*
 * Stores the application context in a static field at process start so other code can reach it,
 * then starts crash reporting with its debug mode off.
 */
package com.pritatix.bbs;

import android.app.Application;
import android.content.Context;

import com.tencent.bugly.crashreport.CrashReport;

public class BbsApplication extends Application {

    public static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();

        appContext = getApplicationContext();

        // 第三个参数为SDK调试模式开关
        CrashReport.initCrashReport(getApplicationContext(), "BUGLY_APP_ID", false);
    }
}
