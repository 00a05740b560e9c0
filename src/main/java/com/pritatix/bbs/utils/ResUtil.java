package com.pritatix.bbs.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.pritatix.forum.utils.ProgressUtil;

public class ResUtil {

    /**
     * True for an activity that is finishing or destroyed; any other context is taken as alive.
     */
    public static boolean isActivityDestroyed(Context context) {
        return context instanceof Activity && ProgressUtil.isDestroyed((Activity) context);
    }

    /**
     * The string resource of the app's package with the given name.
     */
    public static String getString(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return context.getString(id);
    }

    /**
     * The installed app's versionCode, or 0 if it can't be read.
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
