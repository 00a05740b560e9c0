/*
 * Shared constants: log tag, forum start page, and the JavaScript bridge object's name.
 */
package com.pritatix.forum.utils;

public class ConstantUtil {
    public static String TAG = "com.pritatix.forum";
    public static final String BBS_URL = "https://bbs.forum.example/plugin.php?id=iwechat:index&ic=forumindex&mobile=2";
    public static final String JS_OBJECT = "jsObject";

}
