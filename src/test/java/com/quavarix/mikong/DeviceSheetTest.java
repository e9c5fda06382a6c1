/*
 * Drives the device detail sheet against the server: switches, mode and step buttons and the
 * brightness slider write values, the value editor checks its input, a failed write stays shown on
 * card and sheet until a later write succeeds, and the details view lists writable properties and
 * allowed actions. A write is judged done once app.writing is empty or the server has changed,
 * then confirmed by reading server data.
 */
package com.quavarix.mikong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.SeekBar;

import org.junit.Test;

public class DeviceSheetTest extends AppCase {
    /**
     * Dialog fields come after the activity's in views order, so the last EditText belongs to the
     * newest dialog.
     */
    EditText lastField() { java.util.List<EditText> fields = views(EditText.class); return fields.get(fields.size() - 1); }

    @Test public void sheetControlsWriteToTheDevice() throws Exception {
        signedIn(); tab("设备"); card("ac-1").box.performClick(); idle(); assertTrue(shows("卧室空调"));
        // Waits until the app's own value for the first listed property reads true before checking
        // the server.
        app.detailSwitches.get("2.1").performClick(); until(() -> Boolean.TRUE.equals(app.controlValue(app.device("ac-1"), DeviceModel.list(DeviceModel.array(DeviceModel.spec(app.device("ac-1"), app.state), "properties")).get(0))));
        assertEquals(true, reading("ac-1", "2.1")); assertTrue(app.detailSwitches.get("2.1").isChecked());
        // writing holds values still being sent, so it becoming empty marks the mode write as
        // finished.
        click("制热"); until(() -> app.writing.isEmpty()); assertEquals(4, reading("ac-1", "2.2")); assertTrue(find("制热").isSelected());
        click("提高温度"); until(() -> shows("26.5°C")); assertEquals(26.5, reading("ac-1", "2.3"));
        app.closeDevice(); app.openDevice("lamp-1"); idle(); SeekBar bar = views(SeekBar.class).get(0); SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        // Simulates a drag: start tracking, set progress, stop tracking; progress 49 ends as the
        // value 50 on screen and on the server.
        listener.onStartTrackingTouch(bar); bar.setProgress(49); listener.onStopTrackingTouch(bar); until(() -> app.writing.isEmpty() && shows("50%"));
        assertEquals(50, reading("lamp-1", "2.2"));
    }

    @Test public void valueEditorRefusesEmptyAndUnparsableInput() throws Exception {
        signedIn(); app.openDevice("ac-1"); idle(); click("详细信息"); click("定时关机（分钟）  ›");
        // Confirming an empty field puts an error on that field.
        click("确定"); assertEquals("请输入内容", lastField().getError().toString());
        // Unparsable text also sets an error and starts no write.
        lastField().setText("half"); click("确定"); assertEquals("格式不正确", lastField().getError().toString()); assertTrue(app.writing.isEmpty());
        lastField().setText("30"); click("确定"); until(() -> app.writing.isEmpty()); assertEquals(30, reading("ac-1", "2.4"));
    }

    @Test public void failedWriteStaysOnCardAndSheetUntilTheNextGoodOne() throws Exception {
        // Marking the device offline on the server makes the next write fail.
        signedIn(); tab("设备"); serverDevice("lamp-1").put("online", false);
        card("lamp-1").power.performClick(); until(() -> app.deviceErrors.containsKey("lamp-1"));
        assertEquals("操作未完成 · 查看详情", card("lamp-1").status.getText().toString());
        card("lamp-1").box.performClick(); idle(); assertTrue(shows("操作未完成：设备离线，暂时无法控制"));
        // With the device online again, a good write through the sheet clears the stored error.
        serverDevice("lamp-1").put("online", true); app.detailSwitches.get("2.1").performClick(); until(() -> app.writing.isEmpty() && !app.deviceErrors.containsKey("lamp-1"));
        // The switch turned the lamp off, and the card status no longer shows the error.
        assertEquals(false, reading("lamp-1", "2.1")); assertEquals("已关闭", card("lamp-1").status.getText().toString());
    }

    @Test public void detailsListEveryWritablePropertyAndTheAllowedActions() throws Exception {
        // Calibration is hidden in the main view but listed under details.
        signedIn(); app.openDevice("curtain-1"); idle(); assertFalse(shows("行程校准")); click("详细信息");
        // One action stays hidden even in details.
        assertTrue(shows("行程校准")); assertTrue(shows("移动到指定位置")); assertFalse(shows("恢复出厂设置"));
        click("移动到指定位置"); lastField().setText("40"); click("确定"); until(() -> server.lastAction != null);
        // The entered 40 reaches the server as the first element of the action's in array.
        assertEquals(40, server.lastAction.getJSONArray("in").get(0));
        app.closeDevice(); app.openDevice("ac-1"); idle(); click("详细信息"); click("滤网复位"); assertTrue(shows("确定执行「滤网复位」？"));
        // An action with no input asks for confirmation first and is sent with an empty in array.
        click("确定"); until(() -> "ac-1".equals(server.lastAction.optString("did"))); assertEquals(0, server.lastAction.getJSONArray("in").length());
    }
}
