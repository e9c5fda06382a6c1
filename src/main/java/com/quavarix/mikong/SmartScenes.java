package com.quavarix.mikong;

import android.text.InputType;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/** The 智能 tab, the scenes pinned on 首页, running a scene and the scene editor. */
final class SmartScenes {
    final MainActivity activity;
    /** Device ids of the scenes now running, once per running scene. */
    final List<String> running = new ArrayList<>();
    SmartScenes(MainActivity activity) { this.activity = activity; }

    String owner() { return activity.api.cacheIdentity(); }
    List<JSONObject> scenes() { return ScenePreferences.ordered(activity.prefs, owner(), activity.home(), DeviceModel.array(activity.state, "scenes")); }
    boolean pending(String did) { return running.contains(did); }

    void tab(LinearLayout page) {
        MainActivity a = activity; page.addView(a.strong("智能", 24, a.textColor)); List<JSONObject> list = scenes();
        if (list.isEmpty()) a.add(page, a.label("这个家庭还没有智能场景", 14, a.muted), 16);
        for (JSONObject scene : list) { boolean pinned = ScenePreferences.pinned(a.prefs, owner(), scene); LinearLayout card = a.column(); card.setPadding(a.dp(18), a.dp(12), a.dp(12), a.dp(14)); card.setBackground(a.outlined(a.surface, 22));
            LinearLayout top = a.row(); top.addView(a.strong(ScenePreferences.name(scene), 17, a.textColor), new LinearLayout.LayoutParams(0, -2, 1));
            top.addView(a.iconButton(pinned ? "star-filled" : "star", pinned ? "取消置顶" : "置顶到首页", () -> { ScenePreferences.toggle(a.prefs, owner(), scene); a.render(); }), new LinearLayout.LayoutParams(a.dp(48), a.dp(48)));
            top.addView(a.iconButton("edit", "编辑场景", () -> edit(scene)), new LinearLayout.LayoutParams(a.dp(48), a.dp(48))); card.addView(top);
            card.addView(a.label(DeviceModel.array(scene, "actions").length() + " 个动作" + (pinned ? " · 已置顶" : ""), 13, a.muted));
            LinearLayout buttons = a.row(); buttons.addView(a.button("执行", true, () -> run(scene)), new LinearLayout.LayoutParams(0, -2, 2));
            for (int direction = -1; direction <= 1; direction += 2) { int offset = direction; LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1); params.leftMargin = a.dp(8);
                buttons.addView(a.button(offset < 0 ? "上移" : "下移", false, () -> { ScenePreferences.move(a.prefs, owner(), a.home(), DeviceModel.array(a.state, "scenes"), scene, offset); a.render(); }), params); }
            a.add(card, buttons, 10); a.add(page, card, 12); }
    }

    void pinned(LinearLayout parent) {
        MainActivity a = activity; LinearLayout row = a.row();
        for (JSONObject scene : scenes()) if (ScenePreferences.pinned(a.prefs, owner(), scene)) { TextView button = a.button(ScenePreferences.name(scene), false, () -> run(scene));
            button.setCompoundDrawables(a.glyph("scene", a.accent, 20), null, null, null); button.setCompoundDrawablePadding(a.dp(6));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2); params.rightMargin = a.dp(8); row.addView(button, params); }
        if (row.getChildCount() == 0) return; HorizontalScrollView strip = new HorizontalScrollView(a); strip.setHorizontalScrollBarEnabled(false); strip.addView(row); a.add(parent, strip, 12);
    }

    /** Its devices stay pending until the run has ended and the new readings are in. */
    void run(JSONObject scene) {
        MainActivity a = activity; List<String> dids = new ArrayList<>(); for (JSONObject action : DeviceModel.list(DeviceModel.array(scene, "actions"))) dids.add(action.optString("did"));
        running.addAll(dids); a.refreshViews();
        a.background(() -> { Exception failure = null; try { a.api.request("/api/mobile/scenes/run", Api.obj("home_id", scene.optString("home_id"), "scene_id", scene.optString("scene_id"))); } catch (Exception e) { failure = e; }
            Exception failed = failure; Runnable done = () -> { for (String did : dids) running.remove(did); a.refreshViews(); };
            a.runOnUiThread(() -> { if (failed == null) { a.toast("已执行「" + ScenePreferences.name(scene) + "」"); a.refresh(done); } else { done.run(); if (!a.expired(failed)) a.toast(MainActivity.message(failed)); } }); });
    }

    /** Power choices for devices with one main switch; every other action of the scene is kept. */
    void edit(JSONObject scene) {
        MainActivity a = activity; String home = scene.optString("home_id"); Map<String, Boolean> choices = new LinkedHashMap<>(); JSONArray kept = new JSONArray();
        for (JSONObject action : DeviceModel.list(DeviceModel.array(scene, "actions"))) { JSONObject power = DeviceControls.primaryPower(a.device(action.optString("did")), a.state);
            if (power != null && DeviceControls.key(power).equals(action.optInt("siid") + "." + action.optInt("piid")) && action.opt("value") instanceof Boolean) choices.put(action.optString("did"), (Boolean) action.opt("value"));
            else kept.put(action); }
        LinearLayout body = a.column(); EditText name = a.field("场景名称", InputType.TYPE_CLASS_TEXT); name.setText(ScenePreferences.name(scene)); body.addView(name);
        EditText search = a.field("搜索设备", InputType.TYPE_CLASS_TEXT); search.setCompoundDrawables(a.glyph("search", a.muted, 18), null, null, null); search.setCompoundDrawablePadding(a.dp(8)); a.add(body, search, 12);
        LinearLayout list = a.column(); body.addView(list); String[] labels = { "不变", "开启", "关闭" }; Boolean[] values = { null, true, false };
        Runnable[] render = new Runnable[1];
        render[0] = () -> { list.removeAllViews(); String query = search.getText().toString().trim();
            for (JSONObject device : a.homeDevices(home)) { String did = device.optString("did"); if (DeviceControls.primaryPower(device, a.state) == null || !device.optString("name").contains(query)) continue;
                LinearLayout row = a.row(); row.addView(a.strong(device.optString("name"), 15, a.textColor), new LinearLayout.LayoutParams(0, -2, 1));
                for (int i = 0; i < 3; i++) { Boolean value = values[i]; boolean selected = Objects.equals(choices.get(did), value);
                    TextView option = a.button(labels[i], false, () -> { if (value == null) choices.remove(did); else choices.put(did, value); render[0].run(); });
                    option.setSelected(selected); option.setTextColor(selected ? a.accent : a.muted); option.setBackground(a.rounded(a.mix(a.surface, selected ? a.accent : a.muted, selected ? .12f : .05f), 12));
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2); params.leftMargin = a.dp(6); row.addView(option, params); }
                a.add(list, row, 12); } };
        search.addTextChangedListener(new RenderWatcher(this, render[0])); render[0].run();
        ControlSheet[] sheet = new ControlSheet[1];
        a.add(body, a.button("保存", true, () -> { if (choices.isEmpty()) { a.toast("请至少为一个设备选择开启或关闭"); return; }
            JSONArray actions = new JSONArray(); for (JSONObject action : DeviceModel.list(kept)) actions.put(action);
            for (Map.Entry<String, Boolean> choice : choices.entrySet()) { JSONObject power = DeviceControls.primaryPower(a.device(choice.getKey()), a.state); if (power == null) continue;
                actions.put(Api.obj("did", choice.getKey(), "siid", power.optInt("siid"), "piid", power.optInt("piid"), "value", choice.getValue())); }
            JSONObject request = Api.obj("home_id", home, "scene_id", scene.optString("scene_id"), "name", name.getText().toString().trim(), "actions", actions);
            a.background(() -> { try { a.api.request("/api/mobile/scenes/save", request); a.runOnUiThread(() -> { sheet[0].dismiss(); a.toast("已保存"); a.refresh(null); }); }
                catch (Exception e) { a.runOnUiThread(() -> { if (!a.expired(e)) a.toast(MainActivity.message(e)); }); } }); }), 20);
        sheet[0] = new ControlSheet(a, "编辑智能场景", body);
    }
}
