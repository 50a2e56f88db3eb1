/*
 * Static helpers that all reach Android through currentActivity, so that field must be set before
 * any of them is called. FindManifestData and the package getters log through QCLogger and give
 * null, empty text or zero when the package lookup fails. ToWebService makes one blocking HTTP
 * request and returns the body or null. ParseJsonToMap and ParseMapToJson convert between flat
 * string maps and JSON text. runOnUIThread and ShowMessage post work to the activity's main
 * thread.
 */
package com.privirix.sdk.Toolkit;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import com.privirix.sdk.QCLogger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * Helpers shared by the additions: manifest settings, package facts, web requests, JSON maps and
 * the UI thread of the current activity.
 */
public class ToolUtil {
    /**
     * Used for both the connect and the read timeout, so one request can wait up to about 30 s in
     * all.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * The activity that hosts the SDK; set by the host activity before additions are created.
     */
    public static Activity currentActivity;

    /**
     * @return the application meta-data value under key as text, or null when absent
     */
    public static String FindManifestData(String key) {
        try {
            ApplicationInfo appInfo = currentActivity.getPackageManager()
                    .getApplicationInfo(currentActivity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;
            // A key that is absent and a key whose value is null both give null, so callers cannot
            // tell the two apart.
            if (metaData == null || metaData.get(key) == null) {
                return null;
            }
            // Non-text meta-data is converted with String.valueOf, so an integer value 42 comes
            // back as "42".
            return String.valueOf(metaData.get(key));
        } catch (Exception e) {
            QCLogger.w(e);
            return null;
        }
    }

    public static String GetBundleIdentifier() {
        return currentActivity.getPackageName();
    }

    public static String GetBundleVersion() {
        PackageInfo info = getPackageInfo();
        // Empty text, not null, when the package info cannot be read.
        return info == null ? "" : info.versionName;
    }

    public static int GetBundleVersionCode() {
        PackageInfo info = getPackageInfo();
        // Zero when the package info cannot be read, so zero also stands for a failed lookup.
        return info == null ? 0 : info.versionCode;
    }

    private static PackageInfo getPackageInfo() {
        try {
            return currentActivity.getPackageManager().getPackageInfo(currentActivity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            QCLogger.w(e);
            return null;
        }
    }

    /**
     * Sends the params form-encoded, in the body for POST and in the query otherwise.
     *
     * @return the reply body as text, or null on any failure
     */
    public static String ToWebService(String url, String method, List<NameValuePair> params) {
        HttpURLConnection connection = null;
        try {
            StringBuilder form = new StringBuilder();
            for (NameValuePair pair : params) {
                if (form.length() > 0) {
                    form.append('&');
                }
                // Names and values are URL-encoded as UTF-8, so "a b" is sent as "a+b".
                form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
            }
            boolean post = "POST".equalsIgnoreCase(method);
            String target = post || form.length() == 0 ? url : url + (url.contains("?") ? "&" : "?") + form;
            connection = (HttpURLConnection) new URL(target).openConnection();
            // Any method other than POST is passed through exactly as the caller wrote it.
            connection.setRequestMethod(post ? "POST" : method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (post) {
                // Output must be enabled before getOutputStream, or the body cannot be written.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(form.toString().getBytes("UTF-8"));
                out.close();
            }
            // For an HTTP error status such as 404 this throws, so the catch below turns it into a
            // null result.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read; (read = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, read);
            }
            in.close();
            // The body is always decoded as UTF-8, whatever charset the reply declares.
            return body.toString("UTF-8");
        } catch (Exception e) {
            // Every failure, whether encoding, connection or reading, is only logged and gives
            // null.
            QCLogger.i(e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * @return a mutable map of each top-level value as text (nested objects and arrays as their
     * JSON); empty for null or malformed JSON
     */
    public static Map<String, String> ParseJsonToMap(String json) {
        Map<String, String> map = new HashMap<String, String>();
        if (json == null) {
            return map;
        }
        try {
            JSONObject object = new JSONObject(json);
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Values are stored as their toString text, so a nested object keeps its JSON text
                // and a JSON null becomes the text "null".
                map.put(key, object.get(key).toString());
            }
        } catch (Exception e) {
            // Malformed JSON keeps any entries already copied and logs the error instead of
            // throwing.
            QCLogger.d(e);
        }
        return map;
    }

    public static String ParseMapToJson(Map<String, String> map) {
        return new JSONObject(map).toString();
    }

    public static void runOnUIThread(Runnable runnable) {
        // Posts to the activity's main thread; when called from that thread, the runnable runs at
        // once.
        currentActivity.runOnUiThread(runnable);
    }

    public static void ShowMessage(final String text) {
        // A toast has to be created on the main thread, so ShowMessage can be called from a worker
        // thread.
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(currentActivity, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
