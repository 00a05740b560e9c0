/*
 * Shows and hides progress dialogs through static methods that keep three independent slots: a
 * general slot shared by both show overloads and showTip, a pay tip slot, and a WeChat pay slot. A
 * show call does nothing if its activity is finishing or destroyed, or if its slot's dialog is
 * still showing, so a second request never stacks a dialog in the same slot. A dismiss call closes
 * its slot's dialog only while the owner activity is alive, and then always clears the slot.
 */
package com.pritatix.forum.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.view.Gravity;

/**
 * ProgressDialog工具类，每种对话框同一时间仅显示一个
 */
public class ProgressUtil {

    public static int BOTTOM = Gravity.BOTTOM;
    public static int TOP = Gravity.TOP;
    /**
     * Shared by both show overloads and showTip. A showTip while a show dialog is up is ignored,
     * and dismiss closes whichever one is present.
     */
    private static ProgressDialog pd = null;
    private static ProgressDialog pd_payTip = null;
    private static ProgressDialog pd_wechatPay = null;

    public static void show(Activity context, String title, String msg, DialogInterface.OnCancelListener cancelListener){
        if (isDestroyed(context)){
            return;
        }
        if (null != pd && pd.isShowing()) {
            return;
        }
        // A slot whose dialog is no longer showing, for example one cancelled with Back, is simply
        // replaced.
        pd = new ProgressDialog(context);
        pd.setOwnerActivity(context);
        pd.setTitle(title);
        pd.setMessage(msg);
        pd.setCancelable(true);// 设置是否可以通过点击Back键取消
        pd.setOnCancelListener(cancelListener);// 设置取消监听事件
        pd.show();
    }

    public static void show(Activity context, String msg, DialogInterface.OnCancelListener cancelListener){
        if (isDestroyed(context)){
            return;
        }
        if (null != pd && pd.isShowing()) {
            return;
        }
        pd = new ProgressDialog(context);
        pd.setOwnerActivity(context);
        pd.setMessage(msg);
        pd.setCancelable(true);// 设置是否可以通过点击Back键取消
        pd.setOnCancelListener(cancelListener);// 设置取消监听事件
        pd.show();
    }

    public static void showTip(Activity context, String tip) {
        if (isDestroyed(context)){
            return;
        }
        if (null != pd && pd.isShowing()) {
            return;
        }
        pd = new ProgressDialog(context);
        pd.setOwnerActivity(context);
        pd.setMessage(tip);
        // Neither Back nor an outside touch closes this tip, so only dismiss removes it.
        pd.setCancelable(false);// 设置是否可以通过点击Back键取消
        pd.setCanceledOnTouchOutside(false);
        pd.show();
    }

    public static void dismiss() {
        if (pd != null) {
            // Dismissing a dialog whose activity is finishing or destroyed is skipped. The
            // reference is still dropped, so the static field does not keep holding the activity.
            if (pd.isShowing() && !isDestroyed(pd.getOwnerActivity())) {
                pd.dismiss();// 关闭ProgressDialog
            }
            pd = null;
        }
    }

    public static void showPayTip(Activity context, String tip) {
        if (isDestroyed(context)){
            return;
        }
        if (null != pd_payTip && pd_payTip.isShowing()) {
            return;
        }
        pd_payTip = new ProgressDialog(context);
        pd_payTip.setOwnerActivity(context);
        pd_payTip.setMessage(tip);
        pd_payTip.setCancelable(false);// 设置是否可以通过点击Back键取消
        pd_payTip.setCanceledOnTouchOutside(false);
        pd_payTip.show();
    }

    public static void dismissPayTip() {
        if (pd_payTip != null) {
            if (pd_payTip.isShowing() && !isDestroyed(pd_payTip.getOwnerActivity())) {
                pd_payTip.dismiss();// 关闭ProgressDialog
            }
            pd_payTip = null;
        }
    }

    public static void showWechatPayTip(Activity context, String tip, DialogInterface.OnCancelListener cancelListener) {
        if (isDestroyed(context)){
            return;
        }
        if (null != pd_wechatPay && pd_wechatPay.isShowing()) {
            return;
        }
        pd_wechatPay = new ProgressDialog(context);
        pd_wechatPay.setOwnerActivity(context);
        pd_wechatPay.setMessage(tip);
        pd_wechatPay.setCancelable(true);// 设置是否可以通过点击Back键取消
        pd_wechatPay.setCanceledOnTouchOutside(false);
        pd_wechatPay.show();
        // The listener is attached after show. setCancelable(true) lets Back cancel this tip, but
        // outside touches do not.
        pd_wechatPay.setOnCancelListener(cancelListener);
    }

    public static void dismissWechatPayTip() {
        if (pd_wechatPay != null) {
            if (pd_wechatPay.isShowing() && !isDestroyed(pd_wechatPay.getOwnerActivity())) {
                pd_wechatPay.dismiss();// 关闭ProgressDialog
            }
            pd_wechatPay = null;
        }
    }


    /**
     * 判断activity是否已destory
     * @return boolean ,true 已销毁
     */
    public static boolean isDestroyed(Activity activity) {
        // Activity.isDestroyed exists only from API 17, so older devices rely on isFinishing
        // alone. A null activity counts as destroyed.
        if(activity == null || activity.isFinishing()|| (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())) {
            return true;
        } else {
            return false;
        }
    }
}
