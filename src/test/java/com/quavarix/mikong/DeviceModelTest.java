/*
 * Unit checks of DeviceModel, DeviceGridAdapter and DeviceIllustration with no sign-in: status
 * text built from power and role readings, how reading age and poll interval decide freshness,
 * kind and category from model and name, when a grid card is bound again, and that illustration
 * bodies draw opaque. The helpers build minimal JSON: a spec under specs.d and readings under
 * readings.d for a device with did d.
 */
package com.quavarix.mikong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import java.time.Instant;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class DeviceModelTest {
    /**
     * Reads the siid and piid from the first and third characters of a key like 2.1, so only
     * single-digit ids work.
     */
    static JSONObject property(String key, String role) throws Exception { return new JSONObject().put("siid", key.charAt(0) - '0').put("piid", key.charAt(2) - '0').put("state_role", role).put("type", "bool").put("name", role); }
    /**
     * observed_at lies ageMillis before now; a negative age puts the reading in the future.
     */
    static JSONObject reading(Object value, long ageMillis) throws Exception { return new JSONObject().put("value", value).put("code", 0).put("observed_at", Instant.ofEpochMilli(System.currentTimeMillis() - ageMillis).toString()); }
    static JSONObject state(JSONArray properties, JSONObject readings) throws Exception {
        return new JSONObject().put("specs", new JSONObject().put("d", new JSONObject().put("properties", properties))).put("readings", new JSONObject().put("d", readings)); }
    /**
     * Wraps an online device d, so the result depends only on the readings in state.
     */
    static String status(JSONObject state) throws Exception { return DeviceModel.status(new JSONObject().put("did", "d").put("online", true), state).text; }

    @Test public void statusFollowsPowerThenRolesInOrder() throws Exception {
        JSONArray two = new JSONArray().put(property("2.1", "power")).put(property("3.1", "power"));
        assertEquals("已开启", status(state(two, new JSONObject().put("2.1", reading(true, 0)).put("3.1", reading(true, 0)))));
        // One power reading true and the other false gives the partial text.
        assertEquals("部分开启", status(state(two, new JSONObject().put("2.1", reading(true, 0)).put("3.1", reading(false, 0)))));
        assertEquals("已关闭", status(state(two, new JSONObject().put("2.1", reading(false, 0)).put("3.1", reading(false, 0)))));
        // A reading 400 seconds old gives its own stale text even though both values are true.
        assertEquals("状态待更新", status(state(two, new JSONObject().put("2.1", reading(true, 0)).put("3.1", reading(true, 400_000)))));
        // No reading at all for 3.1 gives the waiting text rather than any on or off text.
        assertEquals("等待读取", status(state(two, new JSONObject().put("2.1", reading(true, 0)))));
        // A numeric value on a boolean power property makes the state unknown.
        assertEquals("状态未知", status(state(two, new JSONObject().put("2.1", reading(1, 0)).put("3.1", reading(true, 0)))));
        // Offline decides the text before any reading is looked at, even with no readings at all.
        assertEquals("设备离线", DeviceModel.status(new JSONObject().put("did", "d").put("online", false), state(two, new JSONObject())).text);
        JSONArray roles = new JSONArray().put(property("2.1", "battery")).put(property("2.2", "contact"));
        // With no power role the roles decide the text; only the contact reading shows, not the
        // battery value of 80.
        assertEquals("门磁信号 · 有", status(state(roles, new JSONObject().put("2.1", reading(80, 0)).put("2.2", reading(true, 0)))));
    }

    @Test public void freshnessBounds() throws Exception {
        JSONObject fast = new JSONObject().put("poll_interval", 10), slow = new JSONObject().put("poll_interval", 60), none = new JSONObject();
        // For poll interval 10 the cut-off lies between 80 and 100 seconds of age.
        assertTrue(DeviceModel.fresh(fast, reading(1, 80_000))); assertFalse(DeviceModel.fresh(fast, reading(1, 100_000)));
        // For interval 60 it lies between 170 and 190 seconds.
        assertTrue(DeviceModel.fresh(slow, reading(1, 170_000))); assertFalse(DeviceModel.fresh(slow, reading(1, 190_000)));
        // With no interval it lies between 290 and 310 seconds.
        assertTrue(DeviceModel.fresh(none, reading(1, 290_000))); assertFalse(DeviceModel.fresh(none, reading(1, 310_000)));
        // A reading 5 seconds in the future is still fresh, one 20 seconds ahead is not.
        assertTrue(DeviceModel.fresh(none, reading(1, -5_000))); assertFalse(DeviceModel.fresh(none, reading(1, -20_000)));
        // A nonzero code or an unparsable observed_at is not fresh whatever the age.
        assertFalse(DeviceModel.fresh(none, reading(1, 0).put("code", -1))); assertFalse(DeviceModel.fresh(none, new JSONObject().put("code", 0).put("observed_at", "bad")));
    }

    @Test public void kindAndCategoryOrder() throws Exception {
        // A model containing both sensor_ht and light gives climate, so sensor_ht is checked ahead
        // of light; the next line shows the same for plug.
        assertEquals("climate", DeviceModel.kind(new JSONObject().put("model", "x.sensor_ht.light")));
        assertEquals("plug", DeviceModel.kind(new JSONObject().put("model", "x.plug.light")));
        // With no known model segment the name decides the kind.
        assertEquals("switch", DeviceModel.kind(new JSONObject().put("model", "x.y").put("name", "灯开关")));
        assertEquals("ceiling", DeviceModel.kind(new JSONObject().put("model", "x.light.1").put("name", "卧室灯")));
        assertEquals("灯光", DeviceModel.category(new JSONObject().put("model", "x.light.1")));
        // Saved categories keyed by did: d has a name, e has an empty one.
        JSONObject saved = new JSONObject().put("device_categories", new JSONObject().put("d", new JSONObject().put("name", "阳台")).put("e", new JSONObject().put("name", "")));
        assertEquals("阳台", DeviceModel.category(new JSONObject().put("did", "d").put("model", "x.light.1"), saved));
        // An empty saved name falls back to the category derived from the model.
        assertEquals("灯光", DeviceModel.category(new JSONObject().put("did", "e").put("model", "x.light.1"), saved));
    }

    @Test public void cardRebindsOnlyWhenSomethingShownChanged() throws Exception {
        // Only create runs, so the activity is neither started nor resumed; its state and
        // deviceErrors are set directly.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        // The adapter is given only the id; the shown name below comes from the matching device in
        // activity.state.
        DeviceGridAdapter adapter = new DeviceGridAdapter(activity); adapter.submit(Collections.singletonList(new JSONObject().put("did", "d")));
        JSONObject device = new JSONObject().put("did", "d").put("name", "台灯").put("online", true); activity.state.put("devices", new JSONArray().put(device));
        View card = adapter.getView(0, null, null); DeviceGridAdapter.Holder holder = (DeviceGridAdapter.Holder) card.getTag();
        // Passing the same card back with nothing changed keeps the overwritten text, so the bind
        // was skipped.
        holder.name.setText("changed elsewhere"); assertSame(card, adapter.getView(0, card, null));
        assertEquals("changed elsewhere", holder.name.getText().toString());
        // A changed name in state causes a bind again.
        device.put("name", "吊灯"); adapter.getView(0, card, null); assertEquals("吊灯", holder.name.getText().toString());
        // A recorded device error also causes a bind and replaces the status text.
        activity.deviceErrors.put("d", "失败"); adapter.getView(0, card, null); assertEquals("操作未完成 · 查看详情", holder.status.getText().toString());
        // created counts inflated cards: reuse did not inflate, while a null convertView inflates
        // a new one.
        assertEquals(1, adapter.created); assertNotSame(card, adapter.getView(0, null, null));
        adapter.submit(java.util.Arrays.asList(device, new JSONObject().put("did", "e"))); adapter.getView(1, card, null);
        // After a new list the reused card holds e; clicking it opens no sheet because e is not in
        // activity.state.
        assertEquals("e", holder.did); card.performClick(); assertNull(activity.sheet);
    }

    /**
     * Native graphics mode makes drawing write real pixels into the bitmap.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void illustrationBodiesDrawOpaque() {
        for (String kind : new String[]{"lamp", "camera"}) { DeviceIllustration art = new DeviceIllustration(kind, false, 0xff1f8a70, false); art.setBounds(0, 0, 120, 120);
            Bitmap bitmap = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888); art.draw(new Canvas(bitmap));
            // Samples one point inside each body, near the top centre for the lamp and low on the
            // left for the camera, and expects full alpha.
            assertEquals(kind, 255, Color.alpha(kind.equals("lamp") ? bitmap.getPixel(60, 30) : bitmap.getPixel(45, 97))); }
    }
}
