package com.pritatix.forum;

import android.support.v4.content.FileProvider;

import com.pritatix.bbs.UpgradeManager;
import com.pritatix.forum.utils.ProgressUtil;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A local HTTP server on 127.0.0.1 for the update JSON, the APK and HttpUtil's calls, and the
 * state the app keeps between tests, set back before each.
 */
public class TestServer {
    /** path to body; a path with no body answers 404 */
    public static final Map<String, byte[]> BODIES = new ConcurrentHashMap<>();
    /** the last request body that the server read */
    public static volatile String lastRequestBody;
    private static HttpServer server;

    public static synchronized String url(String path) {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            server.createContext("/", exchange -> {
                lastRequestBody = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
                byte[] body = BODIES.get(exchange.getRequestURI().getPath());
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    if (body != null) {
                        out.write(body);
                    }
                }
            });
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Points the update check here, runs AsyncTasks in place and forgets the static state
     * kept from the test before. */
    public static void reset() throws Exception {
        BODIES.clear();
        UpgradeManager.UPGRADE_URL = url("/update.json");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Field instance = UpgradeManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        ProgressUtil.dismiss();
        // FileProvider keeps the roots it found first, but each test has new storage folders
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }
}
