/*
 * Sign-in flows: empty input is refused before any session is made, a wrong password shows the
 * server's message, a saved login shows cached devices on create and replaces them once resumed,
 * and signing out or an expired session clears the saved login and the cache.
 */
package com.quavarix.mikong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SignInTest extends AppCase {
    @Test public void signInRefusesEmptyShowsServerMessageThenTheHome() {
        // The password field masks its text.
        launch(); assertTrue(views(android.widget.EditText.class).get(1).getTransformationMethod() instanceof android.text.method.PasswordTransformationMethod);
        signIn("demo", "");
        // sessionCount stays 0, so the empty password never reached the server.
        assertTrue(shows("请输入账号和密码")); assertEquals(0, server.sessionCount());
        signIn("demo", "wrong"); until(() -> shows("账号或密码错误"));
        signIn("demo", "mikong-demo"); until(() -> app.state.has("devices"));
        tab("设备"); assertNotNull(card("lamp-1")); assertTrue(shows("客厅台灯"));
    }

    @Test public void savedLoginShowsCachedDevicesAtOnceThenRefreshes() throws Exception {
        signedIn(); controller.pause().stop().destroy();
        serverDevice("lamp-1").put("name", "客厅落地灯");
        // Only create runs, so the devices shown come from the cache, still with the old name.
        controller = Robolectric.buildActivity(MainActivity.class).create(); app = controller.get();
        assertEquals("客厅台灯", app.device("lamp-1").optString("name"));
        // After start and resume the renamed device arrives from the server.
        controller.start().resume(); until(() -> app.device("lamp-1").optString("name").equals("客厅落地灯"));
        // The cache is rewritten with the refreshed list.
        assertEquals("客厅落地灯", app.cache.load(app.api.cacheIdentity()).getJSONArray("devices").getJSONObject(0).optString("name"));
    }

    @Test public void signOutShowsLoginClearsCacheAndEndsTheServerSession() {
        signedIn(); String owner = app.api.cacheIdentity(); assertNotNull(app.cache.load(owner));
        tab("我的"); click("退出登录"); click("退出");
        assertTrue(shows("登录")); assertFalse(app.api.hasSavedLogin()); assertNull(app.cache.load(owner));
        // The server session is polled because it may end after the UI already shows the login
        // screen.
        until(() -> server.sessionCount() == 0);
    }

    @Test public void expiredSessionSignsOutLocally() throws Exception {
        // After server.reset, refresh is expected to fail as an expired session and sign out
        // locally.
        signedIn(); String owner = app.api.cacheIdentity(); server.reset(); app.refresh(null);
        until(() -> shows("请重新登录")); assertFalse(app.api.hasSavedLogin()); assertNull(app.cache.load(owner));
    }
}
