/*
 * Base for background tasks that take string arguments and produce a Map, which is handed to a
 * Callable on the UI thread. The callback is held weakly, so if it has been collected the result
 * is dropped. showProgress returns the task so it can be chained before execute. Cancelling its
 * dialog cancels the task, and then onCancelled reports a status of "cancel" instead of
 * onPostExecute running.
 */
package com.pritatix.bbs.bean;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.pritatix.forum.utils.ProgressUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public abstract class CommonAsyncTask extends AsyncTask<String, Void, Map> {

    private WeakReference<Callable> mWeakCallback;
    private String mProgressMsg;

    public CommonAsyncTask(Callable callback) {
        mWeakCallback = new WeakReference<Callable>(callback);
    }

    @Override
    protected void onPostExecute(Map result) {
        if (!TextUtils.isEmpty(mProgressMsg)) {
            ProgressUtil.dismiss();
        }
        Callable callback = mWeakCallback.get();
        if (callback != null) {
            // A null result becomes an error map with status "error" and code "lt_err_4", so a
            // live callback always gets a map.
            if (result == null) {
                result = new HashMap();
                result.put("status", "error");
                result.put("code", "lt_err_4");
            }
            callback.call(result);
        }
    }

    @Override
    protected void onCancelled() {
        if (!TextUtils.isEmpty(mProgressMsg)) {
            ProgressUtil.dismiss();
        }
        Callable callback = mWeakCallback.get();
        if (callback != null) {
            Map result = new HashMap();
            result.put("status", "cancel");
            callback.call(result);
        }
    }


    public CommonAsyncTask showProgress(Activity context, String msg) {
        mProgressMsg = msg;
        ProgressUtil.show(context, null, msg,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        CommonAsyncTask.this.cancel(true);
                    }
                });
        return this;
    }
}
