package com.dd.catablackcardriver.support;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.dd.catablackcardriver.common.AppController;
import com.dd.catablackcardriver.model.UserModel;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Base of the app's tests: a MockWebServer answers the app's requests through api.base.url.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected MockWebServer server;

    @Before
    public void startServer() throws IOException {
        server = new MockWebServer();
        server.start();
        System.setProperty("api.base.url", server.url("/").toString());
    }

    @After
    public void stopServer() throws IOException {
        System.clearProperty("api.base.url");
        server.shutdown();
    }

    protected void reply(String body) {
        server.enqueue(new MockResponse().setBody(body));
    }

    /** Takes the next request and returns its form (and query) fields. */
    protected Map<String, String> request() throws InterruptedException {
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertTrue("no request arrived", request != null);
        Map<String, String> fields = new HashMap<>();
        String query = request.getRequestUrl().encodedQuery();
        parse(query, fields);
        parse(request.getBody().readUtf8(), fields);
        return fields;
    }

    private static void parse(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** Idles the main looper until the condition holds, as replies arrive on OkHttp's threads. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("condition not reached in time", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    protected static UserModel signedInDriver() {
        UserModel driver = new UserModel();
        driver.setDriverId(7);
        driver.setFirstName("Dana");
        driver.setLastName("Reyes");
        driver.setDriverPhone("+1-5551234567");
        AppController.setmLoginDriver(driver);
        return driver;
    }
}
