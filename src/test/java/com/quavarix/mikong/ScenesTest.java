/*
 * UI checks of scenes: running one marks its devices pending until the server finishes, pins and
 * manual order survive a refresh, and the scene editor filters devices by search, refuses to save
 * with no on or off choice, and stores the new scene on the server.
 */
package com.quavarix.mikong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ScenesTest extends AppCase {
    /**
     * Scene names in the order app.scenes currently holds.
     */
    List<String> sceneNames() { List<String> names = new ArrayList<>(); for (JSONObject scene : app.scenes.scenes()) names.add(scene.optString("name")); return names; }
    /** The button with this text in the row that names the device. */
    void choose(String device, String option) { ViewGroup row = (ViewGroup) find(device).getParent();
        // Assumes every child of the device's row is a TextView; clicks each child whose text
        // matches, then idles once.
        for (int i = 0; i < row.getChildCount(); i++) if (option.contentEquals(((TextView) row.getChildAt(i)).getText())) row.getChildAt(i).performClick(); idle(); }

    @Test public void runningASceneShowsItsDevicesPendingUntilDone() throws Exception {
        signedIn(); tab("智能");
        // Holding the server's monitor keeps the run from finishing, so the pending state can be
        // seen before the lock is released.
        synchronized (server) { click("执行"); tab("设备");
            assertTrue(app.scenePending("ac-1")); assertEquals("正在执行…", card("ac-1").status.getText().toString()); assertTrue(card("ac-1").power.pending); }
        // Once released, pending clears and the server shows the scene's effects on ac-1 and
        // curtain-1.
        until(() -> !app.scenePending("ac-1")); assertEquals(true, reading("ac-1", "2.1")); assertEquals(100, reading("curtain-1", "2.2"));
        assertEquals("已开启", card("ac-1").status.getText().toString()); assertFalse(card("ac-1").power.pending);
    }

    @Test public void pinAndOrderStayAfterRefresh() {
        // Pinning puts the scene on the home tab, and unpinning takes it off again.
        signedIn(); tab("智能"); View pin = find("置顶到首页"); pin.performClick(); idle();
        tab("首页"); assertTrue(shows("回家模式"));
        tab("智能"); click("取消置顶"); tab("首页"); assertFalse(shows("回家模式"));
        // Moving the first scene down swaps the first two.
        tab("智能"); click("下移"); assertEquals(List.of("离家模式", "回家模式", "观影模式"), sceneNames());
        // refresh runs the callback when done; the order must be the same after reloading from the
        // server.
        boolean[] done = new boolean[1]; app.refresh(() -> done[0] = true); until(() -> done[0]);
        assertEquals(List.of("离家模式", "回家模式", "观影模式"), sceneNames()); assertTrue(shows("离家模式"));
    }

    @Test public void editorFiltersRefusesNoChoiceAndSaves() throws Exception {
        signedIn(); tab("智能"); click("编辑场景"); assertTrue(shows("编辑智能场景"));
        // EditText 0 is the scene name and 1 the device search.
        EditText search = views(EditText.class).get(1); search.setText("空调"); idle();
        assertTrue(shows("卧室空调")); assertFalse(shows("客厅台灯")); search.setText(""); idle();
        // Setting both preset devices to unchanged leaves no on or off choice, so saving is
        // refused with a toast.
        choose("客厅台灯", "不变"); choose("卧室空调", "不变"); click("保存");
        assertEquals("请至少为一个设备选择开启或关闭", ShadowToast.getTextOfLatestToast());
        // After choosing off for one device and naming the scene, saving closes the editor and the
        // new name is shown.
        choose("书房插座", "关闭"); views(EditText.class).get(0).setText("晚归模式"); click("保存"); until(() -> !shows("编辑智能场景") && shows("晚归模式"));
        JSONObject saved = server.data.getJSONArray("scenes").getJSONObject(0);
        // The new scene is first on the server with two actions: curtain-1 first, then the device
        // chosen off with value false.
        assertEquals("晚归模式", saved.getString("name")); assertEquals(2, saved.getJSONArray("actions").length());
        assertEquals("curtain-1", saved.getJSONArray("actions").getJSONObject(0).getString("did")); assertEquals(false, saved.getJSONArray("actions").getJSONObject(1).get("value"));
    }
}
