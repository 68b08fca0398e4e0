package com.dd.catablackcardriver.support;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dd.catablackcardriver.MainActivity;
import com.dd.catablackcardriver.R;
import com.dd.catablackcardriver.common.AppController;
import com.dd.catablackcardriver.fragment.BaseFragment;
import com.dd.catablackcardriver.model.UserModel;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Base of the app's tests: a MockWebServer, reached through api.base.url, answers each request
 * by its action with the body given to on(), and records the fields the app sent.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected MockWebServer server;
    protected MainActivity activity;
    private final Map<String, String> replies = new ConcurrentHashMap<>();
    private final List<Map<String, String>> sent = new ArrayList<>();

    @Before
    public void startServer() throws IOException {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                Map<String, String> fields = new HashMap<>();
                parse(request.getRequestUrl().encodedQuery(), fields);
                parse(request.getBody().readUtf8(), fields);
                synchronized (sent) {
                    sent.add(fields);
                }
                String body = replies.get(String.valueOf(fields.get("action")));
                return body == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(body);
            }
        });
        server.start();
        System.setProperty("api.base.url", server.url("/").toString());
    }

    @After
    public void stopServer() throws IOException {
        System.clearProperty("api.base.url");
        server.shutdown();
    }

    /** Answers every later request with this action with the body; null answers it with 404. */
    protected void on(String action, String body) {
        if (body == null) replies.remove(action);
        else replies.put(action, body);
    }

    /** Waits until the app has sent the action, handling replies meanwhile; returns its fields. */
    protected Map<String, String> sent(String action) {
        Map<String, String>[] found = new Map[1];
        waitFor(() -> (found[0] = lastSent(action)) != null);
        return found[0];
    }

    /** The last request with this action, or null when none was sent. */
    protected Map<String, String> lastSent(String action) {
        synchronized (sent) {
            for (int i = sent.size() - 1; i >= 0; i--) {
                if (action.equals(sent.get(i).get("action"))) return sent.get(i);
            }
        }
        return null;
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
            idle();
            if (condition.getAsBoolean()) return;
            assertTrue("condition not reached in time", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fine location granted and the GPS provider on, as on a device where the driver allowed both. */
    protected static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    protected static UserModel signedInDriver() {
        try {
            UserModel driver = UserModel.fromJson(new JSONObject(
                    "{\"DriverId\":7,\"FirstName\":\"Dana\",\"LastName\":\"Reyes\",\"Phone\":\"+1-5551234567\"}"));
            AppController.setmLoginDriver(driver);
            return driver;
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Signs a driver in, grants location and starts MainActivity (set replies with on() first). */
    protected static MainActivity startMain() {
        signedInDriver();
        grantLocation();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** A view of the fragment that MainActivity shows. */
    protected View view(int id) {
        return activity.getCurrentFragment().getView().findViewById(id);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected void click(int id) {
        view(id).performClick();
        idle();
    }

    /** A view in the drawer's row at this position, laid out so that it can be tapped. */
    protected static View drawerRow(MainActivity activity, int position, int id) {
        RecyclerView rv = activity.findViewById(R.id.rv_drawer);
        rv.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 800, 2000);
        return rv.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    /** Opens the screen and taps its Cancel before any reply to it is handled. */
    protected void openThenCancel(BaseFragment fragment) {
        activity.replaceFragment(fragment, true);
        activity.getSupportFragmentManager().executePendingTransactions();
        view(R.id.cancel).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
    }

    /** Opens a fragment in MainActivity as the previous screen does. */
    protected static void open(MainActivity activity, BaseFragment fragment) {
        activity.replaceFragment(fragment, true);
        idle();
    }
}
