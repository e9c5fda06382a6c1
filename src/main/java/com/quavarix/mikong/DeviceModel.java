/*
 * Interprets device JSON records against a shared state object to decide whether a device may be
 * controlled, whether a cached reading is recent, how a property value is displayed, what status
 * line a device gets and which kind and category it falls in. The helpers object, array and list
 * turn missing or wrong-typed JSON fields into empty containers, so the other methods chain
 * lookups without null checks. State is keyed by device did: specs hold each device's property
 * list, and readings are keyed by did and then "siid.piid". status ties these together by pulling
 * properties from spec, looking up each one's reading and accepting it only when fresh passes.
 */
package com.quavarix.mikong;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class DeviceModel {
    /**
     * Returns a new empty object when source is null or the field is absent or not an object, so
     * lookups can keep chaining; anything put into that fallback is not stored back in source.
     */
    static JSONObject object(JSONObject source, String name) { JSONObject value = source == null ? null : source.optJSONObject(name); return value == null ? new JSONObject() : value; }
    static JSONArray array(JSONObject source, String name) { JSONArray value = source == null ? null : source.optJSONArray(name); return value == null ? new JSONArray() : value; }
    /**
     * Keeps only entries that are JSON objects, in their original order, and drops other values
     * such as strings or nulls; source itself must not be null, which array guarantees.
     */
    static List<JSONObject> list(JSONArray source) { List<JSONObject> result = new ArrayList<>(); for (int i = 0; i < source.length(); i++) if (source.optJSONObject(i) != null) result.add(source.optJSONObject(i)); return result; }

    /**
     * Control needs the global control_enabled flag plus an authorized_devices entry under the
     * device's did whose value equals its model; the "!" default means a device with an empty
     * model does not match an absent entry.
     */
    static boolean authorized(JSONObject device, JSONObject settings) {
        return settings.optBoolean("control_enabled")
                && device.optString("model").equals(object(settings, "authorized_devices").optString(device.optString("did"), "!"));
    }

    static JSONObject spec(JSONObject device, JSONObject state) { return object(object(state, "specs"), device.optString("did")); }

    /**
     * Readings are nested as state.readings[did]["siid.piid"], e.g. siid 2 and piid 1 give key
     * "2.1"; a missing level yields an empty object, which fresh then rejects.
     */
    static JSONObject reading(JSONObject device, JSONObject property, JSONObject state) {
        return object(object(object(state, "readings"), device.optString("did")),
                property.optInt("siid") + "." + property.optInt("piid"));
    }

    static boolean fresh(JSONObject property, JSONObject reading) {
        try {
            long age = System.currentTimeMillis() - Instant.parse(reading.optString("observed_at")).toEpochMilli();
            // The allowed age is poll_interval × 3000 ms, floored at 90 s, or 5 minutes without
            // poll_interval; e.g. 60 gives max(90000, 180000) = 180000 ms, while 20 gives 60000,
            // raised to 90000.
            long maximum = property.has("poll_interval") ? Math.max(90_000, property.optLong("poll_interval") * 3_000) : 300_000;
            // A reading counts only with code 0 (a missing code defaults to -1) and an observed_at
            // no more than 10 s ahead of this clock.
            return reading.optInt("code", -1) == 0 && age >= -10_000 && age <= maximum;
        } catch (Exception error) {
            return false;
        }
    }

    static String propertyValue(JSONObject property, Object value) {
        if (value == null || value == JSONObject.NULL) return "—";
        // Values are compared as strings, so a number and its string spelling match (1 and "1");
        // the Chinese description is preferred over description.
        for (JSONObject item : list(array(property, "value_list")))
            if (String.valueOf(item.opt("value")).equals(String.valueOf(value))) return item.optString("desc_zh_cn", item.optString("description"));
        if (value instanceof Boolean) return (Boolean) value ? "开启" : "关闭";
        // Order matters: color-temperature is tested before temperature, so a name containing
        // color-temperature with value 4000 shows "4000 K" rather than "4000°C".
        String type = property.optString("name"), unit = type.contains("color-temperature") ? " K"
                : type.contains("temperature") ? "°C"
                : type.contains("humidity") || type.contains("position") || type.contains("battery") || type.contains("brightness") ? "%"
                : type.contains("pm2.5") ? " μg/m³" : type.contains("illumination") ? " lx" : "";
        return value + unit;
    }

    /**
     * Display line for a device card plus a flag saying whether the device counts as on, open or
     * triggered.
     */
    static final class Status {
        final String text; final boolean active;
        Status(String text, boolean active) { this.text = text; this.active = active; }
    }

    /**
     * Offline devices short-circuit. If any property has state_role power, those properties alone
     * decide the result; otherwise the first role in the roles list that some property carries
     * decides it.
     */
    static Status status(JSONObject device, JSONObject state) {
        if (!device.optBoolean("online")) return new Status("设备离线", false);
        List<JSONObject> properties = list(array(spec(device, state), "properties"));
        List<JSONObject> power = new ArrayList<>();
        for (JSONObject property : properties) if (property.optString("state_role").equals("power")) power.add(property);
        if (!power.isEmpty()) {
            boolean on = false, all = true;
            for (JSONObject property : power) {
                JSONObject reading = reading(device, property, state);
                // Any stale power reading ends the check; an empty reading means nothing has been
                // read yet, so it gets the waiting text instead.
                if (!fresh(property, reading)) return new Status(reading.length() == 0 ? "等待读取" : "状态待更新", false);
                if (!(reading.opt("value") instanceof Boolean)) return new Status("状态未知", false);
                boolean value = reading.optBoolean("value");
                // on records whether any power property is on and all whether every one is;
                // readings true and false give on=true, all=false, hence "部分开启" and active.
                on |= value;
                all &= value;
            }
            return new Status(on ? all ? "已开启" : "部分开启" : "已关闭", on);
        }
        // The outer loop runs over roles, not properties, so a position property wins over a
        // battery one whatever their order in the spec.
        String[] roles = { "position", "playback", "motion", "contact", "status", "guard", "measurement", "battery", "target" };
        for (String role : roles) for (JSONObject property : properties) {
            if (!role.equals(property.optString("state_role"))) continue;
            JSONObject reading = reading(device, property, state);
            // Unlike the power branch, the first property with the role returns at once, stale or
            // not, so later properties of that role are never read.
            if (!fresh(property, reading)) return new Status("状态待更新", false);
            String value = propertyValue(property, reading.opt("value"));
            // optDouble on a non-numeric value yields NaN, and NaN > 0 is false, so such a
            // position counts as inactive.
            if (role.equals("position")) return new Status("开合度 " + value, reading.optDouble("value") > 0);
            if (role.equals("motion")) return new Status(reading.optBoolean("value") ? "感应到移动" : "未上报移动", reading.optBoolean("value"));
            if (role.equals("contact")) return new Status(reading.optBoolean("value") ? "门磁信号 · 有" : "门磁信号 · 无", reading.optBoolean("value"));
            if (role.equals("battery")) return new Status("电量 " + value, false);
            if (role.equals("target")) return new Status("实际开合度未提供", false);
            // playback, status, guard and measurement show only the formatted value and are never
            // active.
            return new Status(value, false);
        }
        // No property carried a listed role; the spec's auto_status flag picks which placeholder
        // is shown.
        return new Status(spec(device, state).optBoolean("auto_status") ? "未提供状态接口" : "等待读取", false);
    }

    /**
     * Substring tests on model run in a fixed order and the first match wins, e.g. "sensor_switch"
     * is a button, not a switch. Lights are also detected by 灯 in the name unless it contains 开关,
     * and anything unmatched becomes switch.
     */
    static String kind(JSONObject device) {
        String model = device.optString("model"), name = device.optString("name");
        if (model.contains("acpartner") || model.contains("aircondition")) return "ac";
        if (model.contains("curtain")) return "curtain";
        if (model.contains("airpurifier")) return "purifier";
        if (model.contains("humidifier")) return "humidifier";
        if (model.contains("sensor_ht")) return "climate";
        if (model.contains("sensor_motion")) return "sensor";
        if (model.contains("sensor_magnet")) return "door";
        if (model.contains("sensor_switch") || model.contains("remote")) return "button";
        if (model.contains("lock")) return "lock";
        if (model.contains("cateye")) return "doorbell";
        if (model.contains("camera")) return "camera";
        if (model.contains("vacuum")) return "vacuum";
        if (model.contains("fridge")) return "fridge";
        if (model.contains("microwave")) return "microwave";
        if (model.contains("projector")) return "projector";
        if (model.contains(".tv.")) return "tv";
        if (model.contains("speaker")) return "speaker";
        if (model.contains("gateway")) return "gateway";
        if (model.contains(".ir.")) return "remote";
        if (model.contains("plug")) return "plug";
        if (model.contains("light") || model.contains("lamp") || (name.contains("灯") && !name.contains("开关"))) {
            if (name.contains("灯带")) return "strip";
            // Within lights, 灯带 in the name takes precedence over the ceiling keywords.
            if (name.matches(".*(吸顶|卧|餐厅|厨房|客厅灯|儿童).*")) return "ceiling";
            return "lamp";
        }
        return "switch";
    }

    static String category(JSONObject device) { return category(device, null); }

    /**
     * A non-empty name stored under device_categories for the did overrides the kind mapping, and
     * the one-argument overload skips that lookup; kinds not listed, such as tv or vacuum, fall to
     * 家电.
     */
    static String category(JSONObject device, JSONObject state) {
        if (state != null) {
            JSONObject saved = object(state, "device_categories").optJSONObject(device.optString("did"));
            if (saved != null && !saved.optString("name").isEmpty()) return saved.optString("name");
        }
        String kind = kind(device);
        if (Arrays.asList("lamp", "ceiling", "strip").contains(kind)) return "灯光";
        if (Arrays.asList("ac", "purifier", "humidifier").contains(kind)) return "环境";
        if (kind.equals("curtain")) return "窗帘";
        if (Arrays.asList("climate", "sensor", "door", "lock", "doorbell", "camera", "gateway").contains(kind)) return "安防";
        if (Arrays.asList("button", "plug", "switch").contains(kind)) return "开关";
        return "家电";
    }

}
