package com.solrelix.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;
import android.widget.LinearLayout;

import com.solrelix.adlib.listeners.AdLibInterstitialListener;
import com.solrelix.adlib.listeners.AdLibListener;
import com.solrelix.adlib.utils.AdLibManager;
import com.solrelix.adlib.views.AdLibView;
import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs AdLib as an app does, in a visible Activity, against one MockWebServer for the whole run
 * that stands for the AdLib server, the tracker and the Maps API (ServerInfo reads its setting
 * once). Each test gets a fresh AdLibManager.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AdLibTestCase {
    static final String DEVICE_ID = "device-1";
    static final String APP_ID = "app-42";

    static final MockWebServer SERVER = startServer();

    /** What the server answers: the config, then the ads in turn (the last one repeats). */
    static volatile String config;
    static final List<String> bannerAds = new CopyOnWriteArrayList<>();
    static final List<String> interstitialAds = new CopyOnWriteArrayList<>();
    static volatile String mapsAnswer = "{\"results\":[]}";
    static final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    /** What was thrown and not caught on the library's other threads (OkHttp's, the Timer's). */
    static final List<Throwable> uncaught = new CopyOnWriteArrayList<>();

    static {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
    }

    protected Activity activity;
    protected LinearLayout root;
    protected final List<String> events = new CopyOnWriteArrayList<>();

    private static MockWebServer startServer() {
        MockWebServer server = new MockWebServer();
        try {
            server.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("adlib.server.url", "http://localhost:" + server.getPort());
        System.setProperty("adlib.maps.url", "http://localhost:" + server.getPort() + "/maps");
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request);
                String path = request.getPath();
                if (path.startsWith("/v1/ids/")) {
                    return new MockResponse().setBody(config);
                } else if (path.startsWith("/v1/ad/b/")) {
                    return next(bannerAds);
                } else if (path.startsWith("/v1/ad/i/")) {
                    return next(interstitialAds);
                } else if (path.startsWith("/maps")) {
                    return new MockResponse().setBody(mapsAnswer);
                }
                return new MockResponse();
            }
        });
        return server;
    }

    private static MockResponse next(List<String> answers) {
        if (answers.isEmpty()) {
            return new MockResponse();
        }
        return new MockResponse().setBody(answers.size() > 1 ? answers.remove(0) : answers.get(0));
    }

    @Before
    public void setUpAdLib() throws Exception {
        resetManager();
        uncaught.clear();
        bannerAds.clear();
        interstitialAds.clear();
        config = config(ids(), "[]");
        mapsAnswer = "{\"results\":[]}";
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        activity.setContentView(root);
    }

    @After
    public void stopAdLib() {
        AdLibManager.getInstance().stop();
        assertEquals(List.of(), uncaught);
    }

    /** Stops the manager's views and starts over with a new AdLibManager and no requests. */
    static void resetManager() throws ReflectiveOperationException {
        AdLibManager.getInstance().stop();
        Field instance = AdLibManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        requests.clear();
    }

    static AdLibManager manager() {
        return AdLibManager.getInstance();
    }

    /** The config body: values.ids with adlib|app_id and the given ids, and the units. */
    static String config(String ids, String units) {
        return "{\"values\":{\"ids\":{\"adlib|app_id\":\"" + APP_ID + "\"" + ids + "},\"units\":" + units + "}}";
    }

    /** Extra ids for values.ids, as "key", "value" pairs. */
    static String ids(String... pairs) {
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            ids.append(",\"").append(pairs[i]).append("\":\"").append(pairs[i + 1]).append('"');
        }
        return ids.toString();
    }

    static String unit(int id, int refreshSeconds, String campaigns) {
        return "{\"id\":" + id + ",\"refresh\":" + refreshSeconds + ",\"strict\":false,\"campaigns\":[" + campaigns + "]}";
    }

    static String campaign(int id, long timeoutMillis, boolean active, String... targets) {
        return "{\"id\":" + id + ",\"name\":\"c" + id + "\",\"timeout\":" + timeoutMillis + ",\"targets\":["
                + String.join(",", targets) + "],\"active\":" + active + "}";
    }

    static String target(int priority, int ageFrom, int ageTo, String network, String geo, String gender) {
        return "{\"priority\":" + priority + ",\"age_from\":" + ageFrom + ",\"age_to\":" + ageTo + ",\"network\":\""
                + network + "\",\"geo\":\"" + geo + "\",\"gender\":\"" + gender + "\"}";
    }

    static String ad(boolean force, String network, int width, int height, String adUrl) {
        return "{\"force\":" + force + ",\"network\":\"" + network + "\",\"ad\":{\"height\":" + height
                + ",\"width\":" + width + ",\"adUrl\":\"" + adUrl + "\",\"clickUrl\":\"http://click.test/" + network
                + "\",\"extra\":{\"beacon\":{\"url\":\"" + SERVER.url("/beacon") + "\"}}}}";
    }

    /** Tells an ad's events to events, for banners and interstitials alike. */
    class Recorder implements AdLibListener, AdLibInterstitialListener {
        @Override
        public void onLoad() {
            events.add("onLoad");
        }

        @Override
        public void onClick() {
            events.add("onClick");
        }

        @Override
        public void onError() {
            events.add("onError");
        }

        @Override
        public void onShow() {
            events.add("onShow");
        }

        @Override
        public void onDismiss() {
            events.add("onDismiss");
        }
    }

    /** Starts the manager as an app does and waits for the config to arrive. */
    void initAndWait() {
        manager().init(activity, "init-id");
        idleUntil(() -> APP_ID.equals(manager().getAppId()));
    }

    /** An AdLibView with the ad unit in the Activity's layout, telling its events to events. */
    AdLibView bannerView(String adUnit) {
        AdLibView view = new AdLibView(activity);
        view.setAdUnit(adUnit);
        root.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        manager().setListener(view, new Recorder());
        return view;
    }

    /** Requests whose path, less its query, is the given one or starts with a given prefix ending in '/'. */
    static List<RecordedRequest> requests(String path) {
        List<RecordedRequest> found = new ArrayList<>();
        for (RecordedRequest request : requests) {
            String bare = request.getPath().split("\\?")[0];
            if (bare.equals(path) || (path.endsWith("/") && bare.startsWith(path))) {
                found.add(request);
            }
        }
        return found;
    }

    static String query(RecordedRequest request, String name) {
        return SERVER.url(request.getPath()).queryParameter(name);
    }

    static Map<String, String> form(RecordedRequest request) {
        Map<String, String> form = new HashMap<>();
        for (String pair : request.getBody().clone().readUtf8().split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return form;
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            idleFor(0);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs the main looper for half a second of real time, for work that should not happen. */
    static void settle() {
        long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) {
            idleFor(0);
        }
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
