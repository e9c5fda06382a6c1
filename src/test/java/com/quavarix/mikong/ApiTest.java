/*
 * Exercises Api and InventoryCache with the HomeServer that AppCase starts: a stale request token
 * on an ordinary call versus on login, a login cleared while a request is opening, the exact byte
 * cap of readLimited, and which owner and keys the cache hands back. Each test builds its own Api
 * from the Robolectric application.
 */
package com.quavarix.mikong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ApiTest extends AppCase {
    /**
     * Calls the session endpoint with no body, then logs in with the demo account; any failure
     * throws and fails the calling test.
     */
    Api signedInApi() throws Exception { Api api = new Api(RuntimeEnvironment.getApplication()); api.request("/api/mobile/session", null);
        api.request("/api/mobile/login", Api.obj("username", "demo", "password", "mikong-demo")); return api; }

    @Test public void staleTokenIsRefreshedAndRetriedExceptForLogin() throws Exception {
        // A wrong csrf makes the first attempt fail; the scene still reporting ok means Api got a
        // new token and sent the call again.
        Api api = signedInApi(); api.csrf = "stale";
        assertTrue(api.request("/api/mobile/scenes/run", Api.obj("home_id", "h2", "scene_id", "s4")).optBoolean("ok"));
        // Reading ceiling-1's 2.1 on the server confirms the scene really ran, not only that the
        // reply said ok.
        assertEquals(true, reading("ceiling-1", "2.1"));
        api.csrf = "stale";
        // Login is not retried: with a stale token it ends as an Api.Failure carrying
        // INVALID_REQUEST_TOKEN.
        try { api.request("/api/mobile/login", Api.obj("username", "demo", "password", "mikong-demo")); fail(); } catch (Api.Failure f) { assertEquals("INVALID_REQUEST_TOKEN", f.code); }
    }

    @Test public void clearingDuringARequestCancelsIt() throws Exception {
        // The override calls clear() just before the connection opens, so the request runs after
        // the login is gone and must end as LOGIN_CANCELED.
        Api api = new Api(RuntimeEnvironment.getApplication()) { @Override HttpURLConnection openConnection(String path) throws IOException { clear(); return super.openConnection(path); } };
        try { api.request("/api/mobile/session", null); fail(); } catch (Api.Failure f) { assertEquals("LOGIN_CANCELED", f.code); }
        assertFalse(api.hasSavedLogin());
    }

    @Test public void readLimitedAcceptsTheLimitAndRefusesOneByteMore() throws Exception {
        // A body of exactly the 10-byte limit is returned whole; 11 bytes throws IOException with
        // the oversize message.
        assertEquals(10, Api.readLimited(new ByteArrayInputStream(new byte[10]), 10).length);
        try { Api.readLimited(new ByteArrayInputStream(new byte[11]), 10); fail(); } catch (IOException e) { assertEquals("服务器响应过大", e.getMessage()); }
    }

    @Test public void cacheServesOnlyItsOwnerAndOnlyInventoryKeys() throws Exception {
        InventoryCache cache = new InventoryCache(RuntimeEnvironment.getApplication());
        // The encoded payload carries a csrf key, which load must not hand back.
        cache.save(InventoryCache.encode("owner-a", new JSONObject().put("devices", "x").put("csrf", "secret")));
        JSONObject loaded = cache.load("owner-a"); assertNotNull(loaded); assertFalse(loaded.has("csrf"));
        assertNull(cache.load("owner-b"));
        // A payload saved for an empty owner is still refused by load with an empty owner.
        cache.save(InventoryCache.encode("", new JSONObject().put("devices", "x"))); assertNull(cache.load(""));
    }
}
