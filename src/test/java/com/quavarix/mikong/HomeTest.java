/*
 * UI checks of the device grid: the card's power button switches the device on the server, a long
 * press toggles a favourite that the home tab then lists, the category chip filters the grid, and
 * choosing another home from the home dialog swaps the device list.
 */
package com.quavarix.mikong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class HomeTest extends AppCase {
    @Test public void powerButtonOnTheCardSwitchesTheDevice() throws Exception {
        signedIn(); tab("设备"); DeviceGridAdapter.Holder ac = card("ac-1"); assertEquals("已关闭", ac.status.getText().toString());
        // The card is looked up again on each poll because the grid may bind or recreate its
        // cards.
        ac.power.performClick(); until(() -> "已开启".contentEquals(card("ac-1").status.getText()));
        assertEquals(true, reading("ac-1", "2.1")); assertTrue(card("ac-1").power.isSelected());
    }

    @Test public void longPressMarksAndUnmarksAFavourite() {
        signedIn(); tab("设备"); card("lamp-1").box.performLongClick(); idle();
        assertTrue(card("lamp-1").location.getText().toString().endsWith("· 常用"));
        // The home tab's grid holds only favourites, here exactly one card.
        tab("首页"); assertNotNull(card("lamp-1")); assertEquals(1, app.grid.getCount());
        // A second long press removes the favourite, leaving the home grid empty.
        card("lamp-1").box.performLongClick(); idle(); assertEquals(0, app.grid.getCount());
        // Back on the devices tab the location text loses the favourite suffix.
        tab("设备"); assertEquals("客厅", card("lamp-1").location.getText().toString());
    }

    @Test public void categoryFilterAndOtherHome() {
        signedIn(); tab("设备"); click("灯光");
        assertEquals(Arrays.asList("lamp-1", "lamp-2"), ((DeviceGridAdapter) app.grid.getAdapter()).ids);
        // Item 1 of the latest alert dialog is the second home; the grid then holds that home's
        // devices.
        click("我的家"); AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog(); shadowOf(dialog).clickOnItem(1); idle();
        assertEquals(Arrays.asList("ceiling-1", "plug-2"), ((DeviceGridAdapter) app.grid.getAdapter()).ids); assertTrue(shows("父母家"));
    }
}
