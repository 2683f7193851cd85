package network;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches address + page + query off the main thread and hands the body (empty on a failure) and
 * the address it asked to the callback on the main thread. The system property update.address,
 * when set, takes the place of the given address.
 */
public class BroadcastManager {

    public interface BroadcastCallback {
        void onVersionCheckResult(String response, String URL);
    }

    private final BroadcastCallback callback;
    private final String url;

    /**
     * With start set, the request is sent at once.
     */
    public BroadcastManager(BroadcastCallback callback, String address, String page, String query, boolean start) {
        this.callback = callback;
        this.url = System.getProperty("update.address", address) + page + query;
        if (start) {
            new Thread(this::fetch).start();
        }
    }

    private void fetch() {
        String body = "";
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                body = out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (Exception ignored) {
            body = "";
        }
        final String response = body;
        new Handler(Looper.getMainLooper()).post(() -> callback.onVersionCheckResult(response, url));
    }
}
