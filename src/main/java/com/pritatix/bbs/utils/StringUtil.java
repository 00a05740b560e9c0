package com.pritatix.bbs.utils;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class StringUtil {

    /**
     * The JSON error text of HttpUtil, shaped like CommonAsyncTask's error map:
     * {"status":"error","code":"lt_err_" + code}.
     */
    public static String makeErrorInfo(String code) {
        Map<String, String> info = new HashMap<String, String>();
        info.put("status", ConstantUtil.ERROR);
        info.put("code", "lt_err_" + code);
        return new Gson().toJson(info);
    }
}
