/*
 * Blocking HTTP helpers built on HttpURLConnection: GET or POST returning the body text, GET saved
 * to a file, and Gson wrappers that parse the text into a given class. The text methods report
 * failures as StringUtil.makeErrorInfo text: code "1" for an exception, "2" for a status other
 * than 200, and "3" for an empty body. The JSON wrappers parse that text like any other reply.
 * HTTPS connections get DEFAULT_HOSTNAME_VERIFIER.
 */
package com.pritatix.bbs.utils;

import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

public class HttpUtil {

    /**
     * time_out is in milliseconds and applies to the connect and to each read separately. Body
     * lines are joined with their line breaks dropped.
     */
    public static String httpGet(String strUrl, int time_out) {
        String rStr;
        try {
            URL url = new URL(strUrl);
            HttpURLConnection conn;
            // Lower-casing the protocol means "HTTPS" URLs also get the hostname verifier.
            if (url.getProtocol().toLowerCase().equals("https")) {
                HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
                https.setHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);
                conn = https;
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }
            conn.setConnectTimeout(time_out);
            conn.setReadTimeout(time_out);
            conn.setRequestMethod("GET");
            conn.connect();
            // The response code is fetched once here; the repeat below returns the stored value
            // without another request.
            Log.d("zy", "" + conn.getResponseCode());
            if (HttpURLConnection.HTTP_OK == conn.getResponseCode()) {
                InputStream in = conn.getInputStream();
                StringBuilder sb = new StringBuilder();
                BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String readline;
                while ((readline = br.readLine()) != null) {
                    sb.append(readline);
                }
                rStr = sb.toString();
                br.close();
            } else {
                // Any other status returns code "2" without reading the body.
                return StringUtil.makeErrorInfo("2");
            }
            if (conn != null) {
                conn.disconnect();
            }
            // A 200 reply with an empty body becomes error code "3".
            if (rStr == null || "".equals(rStr)) {
                rStr = StringUtil.makeErrorInfo("3");
            }
        } catch (Exception e) {
            return StringUtil.makeErrorInfo("1");
        }
        return rStr;
    }

    /**
     * Parses httpGet's text with Gson, error text included. Returns null when that text is empty
     * or Gson throws.
     */
    public static <T> T httpGetJson(Class<T> clazz, String strUrl, int time_out) {
        String rStr = HttpUtil.httpGet(strUrl, time_out);
        T t = null;
        if (rStr != null && !"".equals(rStr)) {
            try {
                Gson gson = new Gson();
                t = gson.fromJson(rStr, clazz);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return t;
    }

    /**
     * Streams the body of a 200 reply into strFilePath, overwriting it, and returns that file. Any
     * other status or any exception gives null, and the parent directory must already exist.
     */
    public static File httpGetFile(String strFilePath, String strUrl, int time_out) {
        try {
            URL url = new URL(strUrl);
            HttpURLConnection conn;
            if (url.getProtocol().toLowerCase().equals("https")) {
                HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
                https.setHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);
                conn = https;
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }
            conn.setConnectTimeout(time_out);
            conn.setReadTimeout(time_out);
            conn.setRequestMethod("GET");
            conn.connect();
            Log.d("zy", "" + conn.getResponseCode());
            if (HttpURLConnection.HTTP_OK == conn.getResponseCode()) {
                InputStream in = conn.getInputStream();
                File file = new File(strFilePath);
                FileOutputStream out = new FileOutputStream(file);
                byte[] bs = new byte[1024];
                int b;
                try {
                    while ((b = in.read(bs)) != -1) {
                        out.write(bs, 0, b);
                    }
                } finally {
                    // These closes run even when the copy throws; the exception then reaches the
                    // catches below, which return null.
                    out.close();
                    in.close();
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                return file;
            } else {
                return null;
            }

        } catch (SSLPeerUnverifiedException e) {
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    // Checks the host name against the certificate as the platform default does
    final static HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    /**
     * Unlike httpGetJson, there is no empty check before Gson; a parse exception gives null.
     */
    public static <T> T httpPostJson(Class<T> clazz, String strUrl, String strJson, int time_out) {
        String rStr = HttpUtil.httpPost(strUrl, strJson, time_out);
        T s;
        try {
            Gson gson = new Gson();
            s = gson.fromJson(rStr, clazz);
        } catch (Exception e) {
            s = null;
            e.printStackTrace();
        }
        return s;
    }

    /**
     * Sends strJson as the UTF-8 request body and returns the reply text, with the same error
     * codes as httpGet.
     */
    public static String httpPost(String strUrl, String strJson, int time_out) {
        String rStr;
        try {
            URL url = new URL(strUrl);
            HttpURLConnection conn;
            if (url.getProtocol().toLowerCase().equals("https")) {
                HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
                https.setHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);
                conn = https;
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }
            conn.setConnectTimeout(time_out);
            conn.setReadTimeout(time_out);
            // Output must be enabled before getOutputStream is called, or that call throws.
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            // Parameters whose value is the text "null" are sent empty
            conn.getOutputStream().write(strJson.replace("=null", "=").getBytes("utf-8"));
            // getResponseCode below completes the request and waits for the reply; no explicit
            // connect is needed once the body has been written.
            conn.getOutputStream().flush();
            conn.getOutputStream().close();
            if (HttpURLConnection.HTTP_OK == conn.getResponseCode()) {
                InputStream in = conn.getInputStream();
                StringBuilder sb = new StringBuilder();
                BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String readline;
                while ((readline = br.readLine()) != null) {
                    sb.append(readline);
                }
                rStr = sb.toString();
                br.close();
            } else {
                return StringUtil.makeErrorInfo("2");
            }
            if (conn != null) {
                conn.disconnect();
            }
            if (rStr == null || "".equals(rStr)) {
                rStr = StringUtil.makeErrorInfo("3");
            }
        } catch (Exception e) {
            return StringUtil.makeErrorInfo("1");
        }
        return rStr;
    }
}
