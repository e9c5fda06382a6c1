/*
 * Checks a fixed HTTPS endpoint for a JSON update descriptor, records and announces it, and
 * downloads the package it describes. fetch reads at most 64 KiB of JSON and runs it through
 * validate before returning it. record stores the descriptor in preferences, then posts or clears
 * a notification depending on available. download validates again, streams the file while hashing
 * it and reporting percentages, then checks length, hash, package identity and signers before
 * moving the file into place. Neither connection follows redirects, so a 3xx reply fails the 200
 * check.
 */
package com.quavarix.mikong;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import org.json.JSONObject;

final class Updates {
    static final String NAME = BuildConfig.VERSION_NAME;
    static final int VERSION = BuildConfig.VERSION_CODE;
    /**
     * The same id is used to create the channel and to build the notification, so the two must
     * stay equal.
     */
    static final String CHANNEL = "app_updates";

    /**
     * Receives whole percentages from 0 to 100, and is called only when the value changes.
     */
    interface Progress {
        void set(int value);
    }

    static JSONObject fetch() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://updates.example/downloads/latest.json").openConnection();
        c.setConnectTimeout(12000);
        c.setReadTimeout(15000);
        c.setInstanceFollowRedirects(false);
        c.setUseCaches(false);
        try {
            if (c.getResponseCode() != 200) throw new IOException("暂时无法检查更新");
            try (InputStream in = c.getInputStream()) {
                byte[] data = Api.readLimited(in, 64 * 1024);
                // Rejects a payload that went past the 64 KiB limit instead of parsing a cut-off
                // document.
                if (data.length > 64 * 1024) throw new IOException("版本信息无效");
                JSONObject j = new JSONObject(new String(data, StandardCharsets.UTF_8));
                validate(j);
                return j;
            }
        } finally {
            c.disconnect();
        }
    }

    static void validate(JSONObject j) throws Exception {
        URI u = new URI(j.getString("url"));
        if (!"https".equals(u.getScheme()) || !"updates.example".equals(u.getHost())
                || u.getPort() != -1 || u.getUserInfo() != null
                || !u.getPath().startsWith("/downloads/")
                || !j.getString("sha256").matches("[a-f0-9]{64}")
                || j.getLong("size") < 1000 || j.getLong("size") > 150000000L) {
            throw new IOException("更新来源校验失败");
        }
    }

    static boolean available(JSONObject j) {
        // A missing versionCode reads as 0, so it never counts as newer.
        return j != null && j.optInt("versionCode") > VERSION;
    }

    static void record(Context c, JSONObject j) {
        c.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("update", j.toString())
                .putLong("checkedAt", System.currentTimeMillis())
                .apply();
        NotificationManager manager = c.getSystemService(NotificationManager.class);
        NotificationChannel channel = new NotificationChannel(CHANNEL, "应用升级", NotificationManager.IMPORTANCE_DEFAULT);
        channel.setShowBadge(true);
        // Creating a channel whose id already exists does not reset the user's settings for it, so
        // this is safe to repeat on every check.
        manager.createNotificationChannel(channel);
        if (!available(j)) {
            // Removes a notification posted earlier once the stored descriptor is no longer newer.
            manager.cancel(1001);
            return;
        }
        // The descriptor is already saved by this point, even when notifications are turned off.
        if (!manager.areNotificationsEnabled()) return;
        Intent target = new Intent(c, MainActivity.class).putExtra("updates", true);
        // The fixed request code, together with FLAG_UPDATE_CURRENT, reuses one PendingIntent and
        // refreshes its extras.
        PendingIntent open = PendingIntent.getActivity(c, 1001, target,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            manager.notify(1001, new Notification.Builder(c, CHANNEL)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle("示例科技米控有新版本").setContentText("版本 " + j.optString("versionName") + " 可下载，轻触查看")
                    .setNumber(1).setOnlyAlertOnce(true).setAutoCancel(false)
                    .setContentIntent(open).build());
        } catch (SecurityException ignored) {
        }
    }

    static File download(Context c, JSONObject j, Progress progress) throws Exception {
        // Re-checks the URL, hash and size rules, whoever supplied the descriptor.
        validate(j);
        File part = new File(c.getFilesDir(), "update.part");
        File apk = new File(c.getFilesDir(), "update.apk");
        HttpURLConnection connection = (HttpURLConnection) new URL(j.getString("url")).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setInstanceFollowRedirects(false);
        try {
            if (connection.getResponseCode() != 200) throw new IOException("下载失败，请稍后重试");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // validate guarantees expected is at least 1000, so the percentage division never
            // divides by zero.
            long expected = j.getLong("size"), total = 0;
            int last = -1;
            try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(part)) {
                byte[] buffer = new byte[65536];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    total += read;
                    // Aborts as soon as the server sends more bytes than the advertised size.
                    if (total > expected) throw new IOException("安装包长度校验失败");
                    output.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                    // With an expected size of 2000 and a running total of 500, this gives 25.
                    // Because total never exceeds expected, the result stays between 0 and 100.
                    int pct = (int) (total * 100 / expected);
                    if (pct != last) {
                        last = pct;
                        progress.set(pct);
                    }
                }
            }
            // A body shorter than advertised is caught here, because the loop only rejects bodies
            // that are too long.
            if (total != expected || !hex(digest.digest()).equals(j.getString("sha256")))
                throw new IOException("安装包完整性校验失败");
            // The downloaded package must be this app, a newer version, and signed with the same certificates.
            PackageManager manager = c.getPackageManager();
            PackageInfo found = manager.getPackageArchiveInfo(part.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES);
            PackageInfo current = manager.getPackageInfo(c.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
            if (found == null || !c.getPackageName().equals(found.packageName)
                    || found.getLongVersionCode() != j.getLong("versionCode")
                    || found.getLongVersionCode() <= current.getLongVersionCode()
                    || found.signingInfo == null
                    || !Arrays.equals(found.signingInfo.getApkContentsSigners(), current.signingInfo.getApkContentsSigners()))
                throw new IOException("安装包签名或版本校验失败");
            // The old file is removed first, because renameTo may fail when the target already
            // exists.
            if (apk.exists() && !apk.delete()) throw new IOException("无法替换旧安装包");
            if (!part.renameTo(apk)) throw new IOException("无法保存安装包");
            return apk;
        } finally {
            connection.disconnect();
            // After a successful rename, update.part no longer exists, so this only removes a
            // partial file left by a failure.
            part.delete();
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder b = new StringBuilder();
        // %02x writes a negative byte as its unsigned value, so -1 becomes ff. A 32-byte SHA-256
        // digest therefore yields 64 lowercase characters, matching the format validate requires.
        for (byte x : bytes) b.append(String.format("%02x", x));
        return b.toString();
    }
}
