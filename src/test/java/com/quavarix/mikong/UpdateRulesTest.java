/*
 * Checks Updates against the server's update bytes: validate accepts only an https URL on the
 * expected host, port, user and path with a well-formed hash and a size in range, download deletes
 * its files on any mismatch, and ApkProvider serves only update.apk and only for reading.
 */
package com.quavarix.mikong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class UpdateRulesTest extends AppCase {
    /**
     * A valid descriptor: the hash is the hex SHA-256 of server.update and the size its length in
     * bytes.
     */
    JSONObject latest() throws Exception { return new JSONObject().put("versionCode", 10600).put("url", "https://updates.example/downloads/mikong-1.5.0.apk")
        .put("sha256", Updates.hex(MessageDigest.getInstance("SHA-256").digest(server.update))).put("size", server.update.length); }

    @Test public void validateRefusesAnyOtherSourceHashOrSize() throws Exception {
        Updates.validate(latest());
        // Each pair replaces one field: plain http, another host, an explicit port, user info,
        // another path, a short or non-hex hash, and sizes of 999 and 150000001.
        Object[][] bad = { { "url", "http://updates.example/downloads/a.apk" }, { "url", "https://other.example/downloads/a.apk" }, { "url", "https://updates.example:8443/downloads/a.apk" },
            { "url", "https://me@updates.example/downloads/a.apk" }, { "url", "https://updates.example/other/a.apk" }, { "sha256", "ABCD" }, { "sha256", "g".repeat(64) }, { "size", 999 }, { "size", 150000001L } };
        // Every change must fail with the same source-check message.
        for (Object[] change : bad) try { Updates.validate(latest().put((String) change[0], change[1])); fail(change[1].toString()); } catch (IOException e) { assertEquals("更新来源校验失败", e.getMessage()); }
        // versionCode 10501 counts as available; 10500, a non-numeric value and a null descriptor
        // do not.
        assertTrue(Updates.available(new JSONObject().put("versionCode", 10501))); assertFalse(Updates.available(new JSONObject().put("versionCode", 10500)));
        assertFalse(Updates.available(new JSONObject().put("versionCode", "new"))); assertFalse(Updates.available(null));
    }

    @Test public void downloadRefusesLongShortOrWrongBodiesAndRemovesThePart() throws Exception {
        Context context = RuntimeEnvironment.getApplication(); UpdatesTest.packages(10600); int size = server.update.length;
        // A size one byte short, a size one byte long, and a wrong hash.
        JSONObject[] bad = { latest().put("size", size - 1), latest().put("size", size + 1), latest().put("sha256", "0".repeat(64)) };
        // One byte short fails the length check, while one byte long fails the integrity check, as
        // does a wrong hash.
        String[] messages = { "安装包长度校验失败", "安装包完整性校验失败", "安装包完整性校验失败" };
        for (int i = 0; i < bad.length; i++) { try { Updates.download(context, bad[i], percent -> { }); fail(); } catch (IOException e) { assertEquals(messages[i], e.getMessage()); }
            // After each failure neither the partial nor the final file remains.
            assertFalse(new File(context.getFilesDir(), "update.part").exists()); assertFalse(new File(context.getFilesDir(), "update.apk").exists()); }
        UpdatesTest.packages(10500);
        // After UpdatesTest.packages(10500) a download matching size and hash still fails, with a
        // different message.
        try { Updates.download(context, latest(), percent -> { }); fail(); } catch (IOException e) { assertEquals("安装包签名或版本校验失败", e.getMessage()); }
    }

    @Test public void providerServesOnlyUpdateApkReadOnly() throws Exception {
        ApkProvider provider = Robolectric.setupContentProvider(ApkProvider.class, "com.quavarix.mikong.updates");
        assertEquals("application/vnd.android.package-archive", provider.getType(Uri.parse("content://com.quavarix.mikong.updates/update.apk")));
        // A path climbing out of the root, another file name and another authority are each
        // refused with SecurityException.
        for (String uri : new String[] { "content://com.quavarix.mikong.updates/../shared_prefs/secure.xml", "content://com.quavarix.mikong.updates/other.apk", "content://other/update.apk" })
            try { provider.openFile(Uri.parse(uri), "r"); fail(uri); } catch (SecurityException expected) { }
        // Every mode that allows writing is refused, even for update.apk.
        for (String mode : new String[] { "w", "rw", "rwt" })
            try { provider.openFile(Uri.parse("content://com.quavarix.mikong.updates/update.apk"), mode); fail(mode); } catch (SecurityException expected) { }
    }
}
