/*
 * Checks how ScenePreferences orders one home's scenes from a saved id list and moves scenes
 * within it, using real shared preferences under the key scene_order:o:h.
 */
package com.quavarix.mikong;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScenePreferencesTest {
    final SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0);
    final JSONArray source = new JSONArray();
    /**
     * Scene ids in the order that ordered returns for owner o and home h.
     */
    List<String> order() { List<String> ids = new ArrayList<>(); for (JSONObject scene : ScenePreferences.ordered(preferences, "o", "h", source)) ids.add(scene.optString("scene_id")); return ids; }

    @Test public void orderRules() throws Exception {
        for (String id : new String[] { "a", "b", "c" }) source.put(new JSONObject().put("home_id", "h").put("scene_id", id));
        // A scene of another home and one with no scene_id are added; neither shows up in the
        // order.
        source.put(new JSONObject().put("home_id", "other").put("scene_id", "x")).put(new JSONObject().put("home_id", "h"));
        assertEquals(List.of("a", "b", "c"), order());
        // Saved entries take the form home:scene; listed scenes come first, and the rest follow in
        // source order.
        preferences.edit().putString("scene_order:o:h", "[\"h:c\"]").commit(); assertEquals(List.of("c", "a", "b"), order());
        // Unparsable saved JSON is ignored, and source order is used.
        preferences.edit().putString("scene_order:o:h", "{broken").commit(); assertEquals(List.of("a", "b", "c"), order());
        // Moving the first scene up or the last scene down leaves the order as it was.
        ScenePreferences.move(preferences, "o", "h", source, source.getJSONObject(0), -1); assertEquals(List.of("a", "b", "c"), order());
        ScenePreferences.move(preferences, "o", "h", source, source.getJSONObject(2), 1); assertEquals(List.of("a", "b", "c"), order());
        // Moving a down by one swaps it with b, and the new order is saved.
        ScenePreferences.move(preferences, "o", "h", source, source.getJSONObject(0), 1); assertEquals(List.of("b", "a", "c"), order());
    }
}
