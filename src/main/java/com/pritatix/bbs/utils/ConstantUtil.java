/*
 * Shared constants: the forum page that BaseObject.reload loads, the "cancel" and "error" status
 * words, and tag strings.
 */
package com.pritatix.bbs.utils;

public class ConstantUtil {

    public static String TAG = "com.pritatix.forum";
    public static final String BBS_URL = "https://bbs.forum.example/plugin.php?id=iwechat:index&ic=forumindex&mobile=2";
    public static final String CANCEL = "cancel";
    public static final String ERROR = "error";
    public static final String JS_OBJECT = "jsObject";
}
