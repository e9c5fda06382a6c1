/*
 * Checks DeviceControls: picking a single primary power property from a device's spec, trimming
 * numeric suffixes from property names, and the rounding, integer conversion and bounded stepping
 * of numeric values used by the detail sheet of a signed-in app.
 */
package com.quavarix.mikong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class DeviceControlsTest extends AppCase {
    /**
     * A writable boolean property with piid 1 and the power state role, so only siid and name vary
     * between calls.
     */
    static JSONObject power(int siid, String name) throws Exception { return new JSONObject().put("siid", siid).put("piid", 1).put("name", name).put("type", "bool").put("access", "rw").put("state_role", "power"); }
    /**
     * Puts the properties under specs.d, matching the device with did d in the test below.
     */
    static JSONObject withProperties(JSONArray properties) throws Exception { return new JSONObject().put("specs", new JSONObject().put("d", new JSONObject().put("properties", properties))); }

    @Test public void primaryPowerOnlyWhenThereIsExactlyOne() throws Exception {
        JSONObject device = new JSONObject().put("did", "d");
        assertEquals(2, DeviceControls.primaryPower(device, withProperties(new JSONArray().put(power(2, "on")))).optInt("siid"));
        // Two power properties make the choice ambiguous, so primaryPower returns null instead of
        // picking one.
        assertNull(DeviceControls.primaryPower(device, withProperties(new JSONArray().put(power(2, "on-1")).put(power(3, "on-2")))));
        // Dash-number suffixes are stripped from names, while a non-numeric part such as level is
        // kept.
        assertEquals("on", DeviceControls.name(power(2, "on-1-3"))); assertEquals("fan-level", DeviceControls.name(power(2, "fan-level")));
    }

    @Test public void motorControlMainViewOrderAndRoundingAndClamping() throws Exception {
        signedIn(); app.openDevice("curtain-1"); idle();
        // Collects the motor options shown in the main view; calibration must not be among them,
        // and the other three keep this order.
        List<String> options = new ArrayList<>(); for (TextView view : views(TextView.class)) if (view.getText().toString().matches("打开|停止|关闭|行程校准")) options.add(view.getText().toString());
        assertEquals(List.of("打开", "停止", "关闭"), options);
        JSONObject temperature = DeviceModel.list(DeviceModel.array(DeviceModel.spec(app.device("ac-1"), app.state), "properties")).get(2);
        // 0.1 + 0.2 is 0.30000000000000004 as a double and comes back as 0.3; for the integer type
        // uint8, 2.5 becomes the Long 3, so a half rounds up.
        assertEquals(0.3, app.controls.numeric(temperature, 0.1 + 0.2)); assertEquals(3L, app.controls.numeric(new JSONObject().put("type", "uint8"), 2.5));
        app.closeDevice(); app.openDevice("ac-1"); idle(); app.writing.put("ac-1/2.3", 29.8);
        // A step up from 29.8 lands on 30.0, and a step down from 16.2 lands on 16.0, instead of
        // going past those values, which shows stepping is held at the property's limits.
        app.controls.step(temperature, 1); assertEquals(30.0, app.writing.get("ac-1/2.3"));
        app.writing.put("ac-1/2.3", 16.2); app.controls.step(temperature, -1); assertEquals(16.0, app.writing.get("ac-1/2.3"));
    }
}
