/*
 * Persists a per-owner snapshot of selected state keys as one JSON file in no-backup storage,
 * written through AtomicFile so that a failed write leaves the previous file in place. encode
 * builds the string, save writes it and load returns the inner state only for the matching owner.
 * Each method is synchronized on the instance, so reads, writes and deletes do not interleave.
 */
package com.quavarix.mikong;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

final class InventoryCache {
    private final AtomicFile file;
    InventoryCache(Context context) { file = new AtomicFile(new File(context.getNoBackupFilesDir(), "inventory.json")); }

    synchronized JSONObject load(String owner) {
        try (FileInputStream input = file.openRead()) {
            JSONObject snapshot = new JSONObject(new String(Api.readLimited(input, 4 * 1024 * 1024), StandardCharsets.UTF_8));
            // An empty owner never matches, even against a stored empty owner, and any read or
            // parse failure, a missing file included, yields null.
            return snapshot.optString("owner").equals(owner) && !owner.isEmpty() ? snapshot.getJSONObject("state") : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    static String encode(String owner, JSONObject source) {
        JSONObject state = new JSONObject();
        for (String key : new String[] { "homes", "rooms", "scenes", "devices", "specs", "readings", "specs_revision",
                "product_catalog", "device_categories" })
            if (source.has(key)) try { state.put(key, source.get(key)); } catch (JSONException ignored) { }
        return Api.obj("owner", owner, "state", state).toString();
    }

    synchronized void save(String encoded) {
        FileOutputStream output = null;
        try {
            output = file.startWrite();
            output.write(encoded.getBytes(StandardCharsets.UTF_8));
            file.finishWrite(output);
        } catch (Exception ignored) {
            if (output != null) file.failWrite(output);
        }
    }

    synchronized void clear() { file.delete(); }
}
