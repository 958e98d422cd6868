/*
 * Fetches release items from an HTTPS service, caches the reply in private shared preferences, and
 * opens APK download links. check throttles requests using the "checked" timestamp and falls back
 * to the cache on any failure. refreshAsync runs check on a single worker thread, with RUNNING
 * blocking overlapping runs, and calls back afterwards. cached returns the stored JSON stamped
 * with the current app version.
 */
package ch.pelsavia.pro.mobile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReleaseUpdates
{
    /**
     * A system property can override the default endpoint.
     */
    private static final String ENDPOINT = System.getProperty("pelsavia.releases", "https://pro.vehicle-app.example/api/ecosystem/releases");
    /**
     * A single thread makes queued checks run one at a time.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    private static final AtomicBoolean RUNNING = new AtomicBoolean();

    static String version(Context context)
    {
        // Falls back to a fixed version string when package info cannot be read.
        try { return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName; }
        catch (Exception error) { return "1.1.0"; }
    }

    /**
     * Never throws: corrupt stored JSON yields an empty object, and the result always carries
     * "version" and "items".
     */
    static JSONObject cached(Context context)
    {
        JSONObject data;
        try { data = new JSONObject(context.getSharedPreferences("pelsavia-updates", Context.MODE_PRIVATE).getString("data", "{}")); }
        catch (Exception ignored) { data = new JSONObject(); }
        try { data.put("version", version(context)); if (!data.has("items")) data.put("items", new JSONArray()); }
        catch (Exception ignored) { }
        return data;
    }

    /**
     * Static synchronized, so concurrent callers wait their turn; force skips the six-hour floor.
     */
    static synchronized JSONObject check(Context context, boolean force) throws Exception
    {
        Context app = context.getApplicationContext();
        SharedPreferences preferences = app.getSharedPreferences("pelsavia-updates", Context.MODE_PRIVATE);
        long last = preferences.getLong("checked", 0L);
        // Six-hour floor between checks unless forced.
        if (!force && System.currentTimeMillis() - last < 6L * 60 * 60 * 1000) return cached(app);

        HttpsURLConnection connection = (HttpsURLConnection) new URL(ENDPOINT).openConnection();
        // Redirects are not followed, so a redirect reply is a non-200 code and takes the offline
        // path.
        connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(8000); connection.setReadTimeout(15000);
        connection.setRequestProperty("Accept", "application/json");
        try
        {
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) throw new IOException("Update service unavailable");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream stream = connection.getInputStream())
            {
                byte[] buffer = new byte[8192]; int count;
                // Caps the body at 131072 bytes; the read fails as soon as the next chunk would
                // cross the cap.
                while ((count = stream.read(buffer)) != -1) { if (body.size() + count > 131072) throw new IOException("Response too large"); body.write(buffer, 0, count); }
            }
            JSONObject response = new JSONObject(body.toString("UTF-8"));
            JSONArray items = response.optJSONArray("items");
            // The reply needs "ok": true and an "items" array of at most 10 entries.
            if (!response.optBoolean("ok") || items == null || items.length() > 10) throw new IOException("Invalid update response");
            JSONObject result = new JSONObject().put("items", items).put("version", version(app)).put("checkedAt", System.currentTimeMillis()).put("offline", false);
            preferences.edit().putString("data", result.toString()).putLong("checked", System.currentTimeMillis()).apply();
            return result;
        }
        catch (Exception error)
        {
            // After an unreachable or invalid reply, the next check is due in one hour.
            JSONObject result = cached(app).put("offline", true);
            preferences.edit().putLong("checked", System.currentTimeMillis() - 5L * 60 * 60 * 1000).apply();
            return result;
        }
        finally { connection.disconnect(); }
    }

    static void refreshAsync(Context context, Runnable changed)
    {
        // Applies the same six-hour floor before using a thread, but reads the preferences through
        // the given context.
        if (System.currentTimeMillis() - context.getSharedPreferences("pelsavia-updates", Context.MODE_PRIVATE).getLong("checked", 0L) < 6L * 60 * 60 * 1000) return;
        // Only one refresh runs or waits at a time; later calls return at once.
        if (!RUNNING.compareAndSet(false, true)) return;
        Context app = context.getApplicationContext();
        // changed runs on the worker thread after RUNNING is cleared, whether check succeeded or
        // not.
        WORKER.execute(() -> { try { check(app, false); } catch (Exception ignored) { } finally { RUNNING.set(false); changed.run(); } });
    }

    static void open(Context context, String rawUrl) throws Exception
    {
        // Only a plain HTTPS link to an APK on the update host is opened.
        URL url = new URL(rawUrl);
        // Host and path are compared exactly, and the port must be left implicit; any other link
        // throws before an activity starts.
        if (!url.getProtocol().equals("https") || !url.getHost().equals("pro.vehicle-app.example") || url.getUserInfo() != null || url.getPort() != -1 || url.getQuery() != null || url.getRef() != null || !url.getPath().matches("/telechargements/fichiers/[A-Za-z0-9.-]+\\.apk")) throw new Exception("Lien de mise à jour invalide.");
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString())));
    }
}
