/*
 * Keeps per-owner scene pins and per-owner, per-home scene order in SharedPreferences, naming each
 * scene by "home_id:scene_id". ordered filters a home's scenes and sorts them by a saved JSON
 * array of keys. move rebuilds that order, swaps one scene with its neighbour and saves the whole
 * list, so scenes not placed before get stored positions from then on.
 */
package com.quavarix.mikong;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ScenePreferences {
    static String key(JSONObject scene) { return scene.optString("home_id") + ":" + scene.optString("scene_id"); }
    static String name(JSONObject scene) { String value = scene.optString("name").trim(); return value.isEmpty() ? "未命名场景" : value; }
    static boolean pinned(SharedPreferences preferences, String owner, JSONObject scene) {
        return preferences.getStringSet("scene_pins:" + owner, Collections.emptySet()).contains(key(scene));
    }
    static void toggle(SharedPreferences preferences, String owner, JSONObject scene) {
        // The stored set is copied before editing, since SharedPreferences sets must not be
        // modified in place.
        Set<String> keys = new HashSet<>(preferences.getStringSet("scene_pins:" + owner, Collections.emptySet()));
        // add returns false when the key is already pinned, which is the cue to unpin it.
        if (!keys.add(key(scene))) keys.remove(key(scene));
        preferences.edit().putStringSet("scene_pins:" + owner, keys).apply();
    }

    static List<JSONObject> ordered(SharedPreferences preferences, String owner, String homeId, JSONArray source) {
        List<JSONObject> result = new ArrayList<>(); Map<String, Integer> order = new HashMap<>();
        try { JSONArray saved = new JSONArray(preferences.getString("scene_order:" + owner + ":" + homeId, "[]"));
            for (int index = 0; index < saved.length(); index++) order.put(saved.optString(index), index);
        } catch (JSONException ignored) { }
        for (JSONObject scene : DeviceModel.list(source)) if (homeId.equals(scene.optString("home_id")) && !scene.optString("scene_id").isEmpty()) result.add(scene);
        // The sort is stable, so scenes without a saved slot (MAX_VALUE) follow saved ones in
        // source order; an unreadable saved string leaves every scene in source order.
        result.sort(Comparator.comparingInt(scene -> order.getOrDefault(key(scene), Integer.MAX_VALUE)));
        return result;
    }
    static void move(SharedPreferences preferences, String owner, String homeId, JSONArray source, JSONObject moved, int direction) {
        List<JSONObject> scenes = ordered(preferences, owner, homeId, source); int index = -1;
        for (int position = 0; position < scenes.size(); position++) if (key(scenes.get(position)).equals(key(moved))) index = position;
        // direction is an offset, e.g. -1 moves one place up; unknown scenes and moves past either
        // end change nothing.
        int target = index + direction; if (index < 0 || target < 0 || target >= scenes.size()) return; Collections.swap(scenes, index, target);
        JSONArray keys = new JSONArray(); for (JSONObject scene : scenes) keys.put(key(scene));
        preferences.edit().putString("scene_order:" + owner + ":" + homeId, keys.toString()).apply();
    }
}
