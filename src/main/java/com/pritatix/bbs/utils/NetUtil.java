/*
 * Maps the active network that ConnectivityManager reports to the three states listed on
 * getNetWorkState. Nothing is cached, so each call reads the state afresh.
 */
package com.pritatix.bbs.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetUtil {

    /**
     * @return 1 on Wi-Fi, 0 on another connected network (mobile), -1 with no connection
     */
    public static int getNetWorkState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and a missing active network both end in -1 below.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return -1;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 0;
    }
}
