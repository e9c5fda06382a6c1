/*
 * Base class for Robolectric UI tests: before each test it installs DeviceKeyStore and starts a
 * HomeServer, then helpers launch MainActivity, sign in, and find or click views by text or
 * content description across the activity and any shown dialogs. idle advances main-looper time in
 * 20 ms steps, and until polls a condition with real sleeps between steps so work finishing on
 * other threads can post back. reading and serverDevice look into server data while holding the
 * server's monitor.
 */
package com.quavarix.mikong;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavarix.mikong.stub.DeviceKeyStore;
import com.quavarix.mikong.stub.HomeServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Starts the stand-in server and drives MainActivity as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    /**
     * server is set by startServer; controller and app are set by launch or by tests that build
     * the activity themselves.
     */
    HomeServer server; ActivityController<MainActivity> controller; MainActivity app;

    /**
     * Runs before every test body, so server is assigned before any helper uses it.
     */
    @Before public void startServer() throws Exception { DeviceKeyStore.install(); server = HomeServer.start(); }

    MainActivity launch() { controller = Robolectric.buildActivity(MainActivity.class).setup(); return app = controller.get(); }
    /**
     * Returns only once app.state has a devices key, so callers start after the device list has
     * arrived.
     */
    MainActivity signedIn() { launch(); signIn("demo", "mikong-demo"); until(() -> app.state.has("devices")); return app; }
    /**
     * Assumes the first two EditTexts on screen are the account and password fields, in that
     * order.
     */
    void signIn(String account, String password) { List<android.widget.EditText> fields = views(android.widget.EditText.class); fields.get(0).setText(account); fields.get(1).setText(password); click("登录"); }

    /**
     * Moves the main looper's clock 20 ms ahead, running tasks that fall due within it.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); }
    static void until(BooleanSupplier condition) {
        // Up to 400 rounds of idle plus a 20 ms sleep, about 8 seconds of real sleep, before
        // failing; the real sleep gives background threads time to finish and post back.
        for (int i = 0; i < 400; i++) { idle(); if (condition.getAsBoolean()) return; try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); } }
        fail("timed out");
    }

    List<View> roots() { List<View> roots = new ArrayList<>(); roots.add(app.getWindow().getDecorView());
        // Only dialogs still showing are added after the activity's decor view, so later entries
        // are newer windows.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.isShowing()) roots.add(dialog.getWindow().getDecorView()); return roots; }
    /** Every view on screen, the activity's first, then the open dialogs' in the order they opened. */
    <T extends View> List<T> views(Class<T> type) { List<T> found = new ArrayList<>(); for (View root : roots()) collect(root, type, found); return found; }
    /**
     * Depth-first with the parent before its children, so results follow the view tree order.
     */
    static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
    }
    /** The first shown view with this text or content description in the newest window that has one. */
    View find(String text) { List<View> roots = roots(); for (int r = roots.size() - 1; r >= 0; r--) { List<View> found = new ArrayList<>(); collect(roots.get(r), View.class, found);
        // Windows are searched newest first; a shown view matches if its text or its content
        // description equals the text, and a null description is compared as empty.
        for (View view : found) if (view.isShown() && (view instanceof TextView && text.contentEquals(((TextView) view).getText()) || text.contentEquals(view.getContentDescription() == null ? "" : view.getContentDescription()))) return view; }
        return null; }
    boolean shows(String text) { return find(text) != null; }
    /**
     * Fails the test when nothing matches, and idles after the click so work posted by the click
     * runs.
     */
    void click(String text) { View view = find(text); if (view == null) fail("no " + text); view.performClick(); idle(); }
    /**
     * Unlike find, matches content description only and walks windows oldest first in views order.
     */
    void tab(String name) { for (View view : views(View.class)) if (name.contentEquals(view.getContentDescription() == null ? "" : view.getContentDescription())) { view.performClick(); idle(); return; } fail("no tab " + name); }

    /** The card of a device in the grid on screen. */
    DeviceGridAdapter.Holder card(String did) {
        // Retries for up to 50 idle steps because the grid may not yet have its children; each
        // card is found through the Holder stored in its tag.
        for (int i = 0; i < 50; i++) { idle(); if (app.grid != null) for (int c = 0; c < app.grid.getChildCount(); c++) { Object tag = app.grid.getChildAt(c).getTag();
            if (tag instanceof DeviceGridAdapter.Holder && ((DeviceGridAdapter.Holder) tag).did.equals(did)) return (DeviceGridAdapter.Holder) tag; } }
        return null;
    }
    /**
     * Holds the server's monitor, the same lock ScenesTest takes to hold back a running scene,
     * while reading data.
     */
    Object reading(String did, String key) throws Exception { synchronized (server) { return server.data.getJSONObject("readings").getJSONObject(did).getJSONObject(key).opt("value"); } }
    JSONObject serverDevice(String did) throws Exception { synchronized (server) { for (JSONObject d : DeviceModel.list(server.data.getJSONArray("devices"))) if (d.optString("did").equals(did)) return d; } return null; }
}
