/*
 * Keeps a mobile login session (cookie, device token, device id, CSRF token, signed-in flag) and
 * sends JSON requests with it to the fixed host in BASE. The constructor restores that state from
 * an AES-GCM blob in private preferences, encrypted with a key held in the Android Keystore; save
 * writes it back whenever a response changes a persisted field. request wraps requestOnce and
 * retries a POST once, after refreshing the session, when the server rejects the request token. A
 * generation counter raised by clear lets a requestOnce still in flight notice that the session
 * was reset, so it fails rather than writing its response into the new state.
 */
package com.quavarix.mikong;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

class Api {
    static final String BASE = "https://app.example";

    /**
     * Carries the HTTP status and the server's error code, which request checks before retrying;
     * the two-argument form leaves the code empty, so it never matches a retry code.
     */
    static class Failure extends Exception {
        final int status;
        final String code;

        Failure(int status, String message) {
            this(status, message, "");
        }

        Failure(int status, String message, String code) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private final Context context;

    private String cookie = "";
    private String deviceToken = "";
    /**
     * Random until a stored session replaces it; clear draws a new one, so a cleared session also
     * presents a new device id.
     */
    private String deviceId = UUID.randomUUID().toString();

    private boolean signedIn = false;
    /**
     * False only for snapshots made by detachAndClear, so they never read, write or wipe the
     * shared preferences.
     */
    private final boolean persistent;
    /**
     * Raised by each clear; requestOnce compares its value from before and after the network call.
     */
    private long generation = 0;

    /**
     * Not private and not stored by save; it is replaced from any response carrying a csrf field.
     */
    String csrf = "";

    Api(Context context) {
        this(context, true);
    }

    private Api(Context context, boolean persistent) {
        this.context = context.getApplicationContext();
        this.persistent = persistent;
        try {
            if (persistent) {
                SharedPreferences p = this.context.getSharedPreferences("secure", Context.MODE_PRIVATE);
                String saved = p.getString("session", "");
                if (!saved.isEmpty()) {
                    // The stored value is Base64(IV), a colon, then Base64(ciphertext with tag),
                    // as written by save.
                    String[] parts = saved.split(":");
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
                    String plain = new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
                    // A value that is not a JSON object is taken as a bare cookie, and any
                    // non-empty one counts as signed in; otherwise fields are read from the
                    // object, and a missing device_id throws.
                    if (!plain.startsWith("{")) {
                        cookie = plain;
                        signedIn = !plain.isEmpty();
                    } else {
                        JSONObject o = new JSONObject(plain);
                        cookie = o.optString("cookie");
                        deviceToken = o.optString("device_token");
                        deviceId = o.getString("device_id");
                        signedIn = o.optBoolean("signed_in");
                    }
                }
            }
        } catch (Exception ignored) {
            // Any failure here (bad format, missing key, failed tag check) wipes the stored
            // session, so construction never throws.
            clear();
        }
    }

    /**
     * Creates an AES key under a fixed alias on first use, limited to GCM without padding, and
     * returns it on every later call.
     */
    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias("mi_session")) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder("mi_session",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
            generator.generateKey();
        }
        return (SecretKey) store.getKey("mi_session", null);
    }

    private synchronized void save() throws IOException {
        if (!persistent) return;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the provider picks one; getIV reads it back to be stored beside
            // the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, key());
            JSONObject state = obj(
                "cookie", cookie,
                "device_token", deviceToken,
                "device_id", deviceId,
                "signed_in", signedIn
            );
            String value = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
                + Base64.encodeToString(cipher.doFinal(state.toString().getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
            // commit writes synchronously and returns false on failure; that becomes an
            // IOException, caught below and rethrown with a user-facing message.
            if (!context.getSharedPreferences("secure", Context.MODE_PRIVATE).edit().putString("session", value).commit()) {
                throw new IOException();
            }
        } catch (Exception e) {
            throw new IOException("无法保存登录状态，请重试", e);
        }
    }

    synchronized String cacheIdentity() {
        return deviceId;
    }
    synchronized boolean hasSavedLogin() {
        // A device token alone counts as a saved login even when signedIn is false.
        return signedIn || !deviceToken.isEmpty();
    }

    synchronized void clear() {
        // Raising the generation first makes every request already in flight fail with
        // LOGIN_CANCELED.
        generation++;
        cookie = "";
        deviceToken = "";
        csrf = "";
        signedIn = false;
        deviceId = UUID.randomUUID().toString();
        if (persistent) {
            context.getSharedPreferences("secure", Context.MODE_PRIVATE).edit().clear().commit();
        }
    }

    /**
     * Copies the current credentials into a non-persistent Api, then clears this one and its
     * stored state; the copy can still send requests with the old session.
     */
    synchronized Api detachAndClear() {
        Api snapshot = new Api(context, false);
        snapshot.cookie = cookie;
        snapshot.deviceToken = deviceToken;
        snapshot.deviceId = deviceId;
        snapshot.csrf = csrf;
        snapshot.signedIn = signedIn;
        clear();
        return snapshot;
    }

    HttpURLConnection openConnection(String path) throws IOException {
        return (HttpURLConnection) new URL(BASE + path).openConnection();
    }

    JSONObject request(String path, JSONObject body) throws Exception {
        try {
            return requestOnce(path, body);
        } catch (Failure f) {
            // Only a POST (non-null body) that failed with 403 and code INVALID_REQUEST_TOKEN is
            // retried, and never the login call. Fetching the session endpoint lets requestOnce
            // pick up a fresh csrf; if the server says the session is no longer authenticated, the
            // caller gets LOGIN_REQUIRED. There is at most one retry.
            if (body == null || f.status != 403 || !f.code.equals("INVALID_REQUEST_TOKEN") || path.equals("/api/mobile/login")) throw f;
            JSONObject session = requestOnce("/api/mobile/session", null);
            if (!session.optBoolean("authenticated")) {
                throw new Failure(401, "请重新登录", "LOGIN_REQUIRED");
            }
            return requestOnce(path, body);
        }
    }

    private JSONObject requestOnce(String path, JSONObject body) throws Exception {
        // Only /api/ paths and /logout may be sent.
        if (!path.startsWith("/api/") && !path.equals("/logout")) throw new IOException("请求路径不正确");
        String requestCookie, requestDeviceToken, requestDeviceId, requestCsrf;
        long requestGeneration;
        // Fields are copied under the lock so the slow network call runs unlocked; these copies
        // are what gets sent, whatever other threads change meanwhile.
        synchronized (this) {
            requestCookie = cookie;
            requestDeviceToken = deviceToken;
            requestDeviceId = deviceId;
            requestCsrf = csrf;
            requestGeneration = generation;
        }
        HttpURLConnection conn = openConnection(path);
        conn.setConnectTimeout(12000);
        conn.setReadTimeout(18000);
        conn.setUseCaches(false);
        // Redirects are not followed, so a 3xx status is handled below like any other status under
        // 400.
        conn.setInstanceFollowRedirects(false);
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("Cookie", requestCookie);
        conn.setRequestProperty("X-Lab-Token", requestCsrf);
        conn.setRequestProperty("X-Mobile-Device", requestDeviceId);
        if (!requestDeviceToken.isEmpty()) conn.setRequestProperty("X-Mobile-Token", requestDeviceToken);
        try {
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = conn.getResponseCode();
            // Only a milab_session cookie is kept, cut to its name=value pair, and it replaces the
            // whole Cookie value; with several such headers the last one wins.
            for (Map.Entry<String, List<String>> entry : conn.getHeaderFields().entrySet()) {
                if (entry.getKey() != null && entry.getKey().equalsIgnoreCase("Set-Cookie")) {
                    for (String value : entry.getValue()) {
                        if (value.startsWith("milab_session=")) requestCookie = value.split(";", 2)[0];
                    }
                }
            }
            // Status 400 and above reads the error stream, which can be null when there is no
            // body.
            InputStream stream = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            if (stream == null) throw new IOException("服务器暂不可用");
            String text;
            try (InputStream input = stream) {
                // Bodies over 8 MiB are rejected rather than buffered.
                text = new String(readLimited(input, 8 * 1024 * 1024), StandardCharsets.UTF_8);
            }
            JSONObject json;
            try {
                json = new JSONObject(text);
            } catch (Exception ignored) {
                // A non-JSON body becomes an IOException even for an error status, so request
                // never retries it.
                throw new IOException("服务器响应无效，请稍后重试");
            }
            synchronized (this) {
                // The session was cleared while this request was running.
                if (generation != requestGeneration) {
                    throw new Failure(401, "该登录已退出", "LOGIN_CANCELED");
                }
                // Only changes to persisted fields set changed; csrf stays in memory only.
                boolean changed = !cookie.equals(requestCookie);
                cookie = requestCookie;
                if (json.has("csrf")) csrf = json.getString("csrf");
                // A token is taken only from a successful response and must be 64 lowercase hex
                // characters; a malformed one throws after cookie and csrf are already updated in
                // memory but before anything is saved.
                if (status < 400 && json.has("device_token")) {
                    String token = json.getString("device_token");
                    if (!token.matches("[a-f0-9]{64}")) throw new IOException("登录凭证格式无效");
                    changed |= !token.equals(deviceToken);
                    deviceToken = token;
                }
                if (status < 400 && json.has("authenticated")) {
                    boolean authenticated = json.getBoolean("authenticated");
                    changed |= signedIn != authenticated;
                    signedIn = authenticated;
                    // When the server reports not authenticated, the device token is dropped as
                    // well.
                    if (!authenticated && !deviceToken.isEmpty()) {
                        deviceToken = "";
                        changed = true;
                    }
                }
                // save takes the same lock again, which Java allows; if it fails, its IOException
                // replaces the response.
                if (changed) save();
            }
            if (status >= 400) {
                // The server's message is used when present, else a fallback chosen by status; the
                // code comes from the error field and is empty when absent.
                throw new Failure(status, json.optString("message", status == 401 ? "请重新登录" : status == 409 ? "正在处理其他请求，请稍后再试" : "请求未完成，请稍后重试"), json.optString("error"));
            }
            return json;
        } finally {
            conn.disconnect();
        }
    }

    /**
     * The limit is checked before each append, so a body of exactly limit bytes passes and one
     * more byte throws.
     */
    static byte[] readLimited(InputStream source, int limit) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int read;
        while ((read = source.read(chunk)) != -1) {
            if (result.size() + read > limit) throw new IOException("服务器响应过大");
            result.write(chunk, 0, read);
        }
        return result.toByteArray();
    }

    /**
     * Takes alternating key and value arguments with String keys; an odd count or a non-String key
     * ends in IllegalArgumentException.
     */
    static JSONObject obj(Object... values) {
        JSONObject result = new JSONObject();
        try {
            for (int i = 0; i < values.length; i += 2) {
                result.put((String) values[i], values[i + 1]);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return result;
    }
}
