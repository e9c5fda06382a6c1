/*
 * Backs a grid of device cards that an activity shows from its device JSON. submit keeps only each
 * device's "did" string: a changed id list triggers a full refresh through notifyDataSetChanged,
 * while an unchanged one rebinds the cards already on screen. getView reuses Holder objects stored
 * as view tags and fetches the current device from the activity by did. bind builds a signature
 * string so that unchanged cards are skipped. Each Holder builds its card layout and wires taps to
 * open the device, long presses to toggle favourite, and power taps to flip the primary power
 * property.
 */
package com.quavarix.mikong;

import android.content.res.ColorStateList;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

final class DeviceGridAdapter extends BaseAdapter {
  final MainActivity activity;
  /**
   * Grid order of device ids; submit compares it with equals, so a pure reorder such as [a, b] to
   * [b, a] also counts as a change.
   */
  final List<String> ids = new ArrayList<>();
  /**
   * Incremented once per Holder constructor, so it counts card views built rather than rebinds of
   * recycled ones.
   */
  int created;

  DeviceGridAdapter(MainActivity a) { activity = a; }

  void submit(List<JSONObject> devices) {
    List<String> nextIds = new ArrayList<>();
    // optString turns a missing "did" into an empty string, which still takes a grid slot.
    for (JSONObject device : devices) nextIds.add(device.optString("did"));
    if (!nextIds.equals(ids)) {
      ids.clear();
      ids.addAll(nextIds);
      notifyDataSetChanged();
    } else {
      // Same ids in the same order: the existing views stay and only their contents are refreshed.
      updateVisible();
    }
  }

  @Override public int getCount() { return ids.size(); }
  @Override public String getItem(int position) { return ids.get(position); }
  // 64-bit FNV-1a hash of the device id, kept non-negative.
  @Override public long getItemId(int position) {
    long hash = 0xcbf29ce484222325L;
    for (char c : getItem(position).toCharArray()) hash = (hash ^ c) * 0x100000001b3L;
    // Masking with Long.MAX_VALUE clears the sign bit, and the same did always yields the same
    // value, which hasStableIds relies on.
    return hash & Long.MAX_VALUE;
  }
  @Override public boolean hasStableIds() { return true; }

  /**
   * Rebinds the grid's current child views directly instead of invalidating the adapter, using the
   * latest device JSON for each card's did; children whose tag is not a Holder are left alone.
   */
  void updateVisible() {
    if (activity.grid == null) return;
    for (int i = 0; i < activity.grid.getChildCount(); i++) {
      View child = activity.grid.getChildAt(i);
      Object tag = child.getTag();
      if (tag instanceof Holder) {
        Holder h = (Holder) tag;
        bind(h, activity.device(h.did));
      }
    }
  }

  @Override public View getView(int position, View convert, ViewGroup parent) {
    // A recycled view is expected to carry its Holder as its tag, which the Holder constructor
    // sets.
    Holder h = convert == null ? new Holder() : (Holder) convert.getTag();
    // The did is reassigned before bind, so the click handlers, which read did when tapped, follow
    // the new position.
    h.did = ids.get(position);
    bind(h, activity.device(h.did));
    return h.box;
  }

  void bind(Holder h, JSONObject device) {
    // An empty device object leaves the card's views as they were until real data arrives; getView
    // has already pointed the did at this position's device, so a tap never reaches the previous one.
    if (device.length() == 0) return;
    DeviceModel.Status status = DeviceModel.status(device, activity.state);
    JSONObject power = DeviceControls.primaryPower(device, activity.state);
    Object powerValue = power == null ? null : activity.controlValue(device, power);
    boolean on = Boolean.TRUE.equals(powerValue);
    boolean writable = DeviceModel.authorized(device, activity.state);
    // The button is enabled only when the activity allows control and the current value is a
    // Boolean; a missing or non-boolean value disables it.
    boolean controllablePower = activity.canControl(device) && powerValue instanceof Boolean;
    // Skip rebinding when nothing shown on the card has changed.
    String signature = device.toString() + "/"
        + (power == null ? "none" : DeviceControls.key(power)) + "/" + status.text + "/"
        + status.active + "/" + powerValue + "/" + writable + "/" + controllablePower + "/"
        + activity.favorite(h.did) + "/" + activity.deviceErrors.get(h.did) + "/"
        + activity.scenePending(h.did);
    // The signature holds the full device JSON plus every derived flag shown on the card, so any
    // visible difference forces a rebind.
    if (signature.equals(h.signature)) return;
    h.signature = signature;
    h.name.setText(device.optString("name"));
    h.location.setText(device.optString("room_name", "未分配")
        + (activity.favorite(h.did) ? " · 常用" : ""));
    String error = activity.deviceErrors.get(h.did);
    boolean scenePending = activity.scenePending(h.did);
    h.power.setPending(scenePending);
    h.status.setText(error != null ? "操作未完成 · 查看详情"
        : scenePending ? "正在执行…" : status.text);
    h.status.setTextColor(error != null ? activity.red
        : status.active ? activity.accent : activity.muted);
    activity.setDeviceImage(h.art, device, status.active);
    // The power button and the badge are mutually exclusive: without a power property or write
    // access, the badge shows instead.
    h.power.setVisibility(power == null || !writable ? View.GONE : View.VISIBLE);
    h.badge.setVisibility(power == null || !writable ? View.VISIBLE : View.GONE);
    h.badge.setText(writable ? "详情 ›" : "只读");
    h.power.setIconColor(on ? activity.onAccent : activity.muted);
    h.power.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22555555),
        activity.rounded(on ? activity.accent : activity.mix(activity.surface, activity.accent, .09f), 24), null));
    h.power.setEnabled(controllablePower);
    h.power.setAlpha(controllablePower ? 1f : .38f);
    h.power.setSelected(on);
    h.power.setContentDescription(device.optString("name") + "电源，"
        + (powerValue instanceof Boolean ? on ? "开启" : "关闭" : "状态待更新"));
    // setStateDescription exists only from API level 30.
    if (Build.VERSION.SDK_INT >= 30) h.power.setStateDescription(on ? "开启" : "关闭");
    h.box.setContentDescription(device.optString("name") + "，" + device.optString("room_name")
        + "，" + status.text + "，查看详情");
    h.box.setBackground(activity.outlined(status.active ? activity.mix(activity.surface, activity.accent, .055f) : activity.surface, 24));
  }

  final class Holder {
    final LinearLayout box = activity.column();
    final TextView name = activity.strong("", 16, activity.textColor);
    final TextView location = activity.label("", 12, activity.muted);
    final TextView status = activity.label("", 12, activity.muted);
    final TextView badge = activity.label("", 13, activity.muted);
    final ImageView art = new ImageView(activity);
    final PowerButton power = new PowerButton(activity);
    String did = "", signature = "";

    Holder() {
      // Runs once per new card, so adapter churn can be measured without counting reuse.
      created++;
      box.setTag(this);
      box.setPadding(activity.dp(16), activity.dp(10), activity.dp(16), activity.dp(16));
      float fontScale = activity.getResources().getConfiguration().fontScale;
      // Width -1 fills the column; height grows only above normal font scale, e.g. 1.0 gives 196dp
      // and 1.5 gives 196 + 47 = 243dp.
      box.setLayoutParams(new AbsListView.LayoutParams(-1,
          activity.dp(196 + 94 * Math.max(0, fontScale - 1))));
      LinearLayout header = activity.row();
      art.setScaleType(ImageView.ScaleType.FIT_CENTER);
      art.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      header.addView(art, new LinearLayout.LayoutParams(0, activity.dp(86), 1));
      header.addView(power, new LinearLayout.LayoutParams(activity.dp(48), activity.dp(48)));
      header.addView(badge);
      box.addView(header);
      activity.gap(box, 4);
      name.setMaxLines(2);
      name.setEllipsize(TextUtils.TruncateAt.END);
      box.addView(name);
      activity.gap(box, 6);
      location.setSingleLine();
      location.setEllipsize(TextUtils.TruncateAt.END);
      box.addView(location);
      activity.gap(box, 9);
      status.setSingleLine();
      status.setEllipsize(TextUtils.TruncateAt.END);
      box.addView(status);
      box.setFocusable(true);
      // The listeners are attached once and read the current did when fired, so recycling needs no
      // new listeners.
      box.setOnClickListener(v -> {
        activity.pressFeedback(v);
        activity.openDevice(did);
      });
      box.setOnLongClickListener(v -> {
        activity.toggleFavorite(did);
        return true;
      });
      power.setOnClickListener(v -> {
        activity.pressFeedback(v);
        // The device and its value are looked up again at tap time, so the toggle inverts the
        // latest Boolean rather than the one shown at bind time.
        JSONObject device = activity.device(did);
        JSONObject prop = DeviceControls.primaryPower(device, activity.state);
        if (prop == null) return;
        Object value = activity.controlValue(device, prop);
        if (value instanceof Boolean) activity.setProperty(device, prop, !(Boolean) value);
      });
    }
  }
}
