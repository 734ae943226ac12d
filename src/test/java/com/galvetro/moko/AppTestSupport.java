/*
 * Base class for the Robolectric app tests. A venue server on port 8765 serves each test class,
 * and each test's application initialises the SDK against it. After every test, the SDK's static
 * instance and config are cleared by reflection, with its location engine stopped first. The
 * static helpers drive the UI from the test thread: waitUntil alternates main-looper idling with
 * real sleeps so background work can finish. nextStartedActivity and start turn the started-intent
 * queue into built activities, and openMainScreen chains splash, sync and map loading. find,
 * shownTexts and clickText walk view trees by type or by visible text.
 */
package com.galvetro.moko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvetro.sdk.CustomMapFragment;
import com.galvetro.sdk.LocationEngine;
import com.galvetro.sdk.SDK;
import com.galvetro.sdk.data.db.realm.Poi;
import com.galvetro.yoho.R;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import venueserver.VenueServer;

/**
 * The app as its host starts it: MainApplication (the manifest's application) initialises the SDK
 * from the string resources, which point at the venue server stand-in started here on their port.
 * Each test starts the app afresh: the SDK is dropped after it, so the next test's application
 * builds and syncs a new one.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    /**
     * One server per test class, shared by all of its tests.
     */
    private static VenueServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        // Before the first test's application is created; base_host_url names port 8765.
        server = VenueServer.start(8765, new File("stubs/venue-server/data"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void installPicassoProvider() {
        // Robolectric installs no content providers of the manifest; Picasso.get() needs this one.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @After
    public void dropSdk() throws Exception {
        // Both are private static fields looked up by name; if either is renamed, teardown fails
        // with NoSuchFieldException.
        Field instance = SDK.class.getDeclaredField("instance");
        Field config = SDK.class.getDeclaredField("config");
        instance.setAccessible(true);
        config.setAccessible(true);
        SDK sdk = (SDK) instance.get(null);
        // Null when no application created an SDK during the test.
        if (sdk != null) {
            // stopImmediately is private; the old engine is stopped so it is not left running once
            // its SDK is dropped.
            Method stop = LocationEngine.class.getDeclaredMethod("stopImmediately");
            stop.setAccessible(true);
            stop.invoke(sdk.getLocationEngine());
        }
        // Static fields take a null receiver; clearing both lets the next test's application build
        // its SDK from scratch.
        instance.set(null, null);
        config.set(null, null);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper, giving the app's background work (sync, filters) real time, until
     * the condition holds.
     */
    static void waitUntil(BooleanSupplier condition) {
        // Bounded to 400 rounds: the sleeps alone add up to 400 × 25 ms = 10 s of real time before
        // the test fails.
        for (int i = 0; i < 400; i++) {
            // idleFor advances the virtual clock and runs posted and delayed main-thread work,
            // while the sleep gives background threads real time. The condition is checked after
            // idling, so waitUntil(() -> true) simply runs the looper for 20 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                // An interrupt is turned into a test failure rather than ignored.
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /**
     * The next activity the app started, waited for.
     */
    static Intent nextStartedActivity() {
        AtomicReference<Intent> next = new AtomicReference<>();
        waitUntil(() -> {
            // getNextStartedActivity removes the intent from the queue, so each started intent is
            // returned once; polling keeps the first one that appears.
            next.set(shadowOf(app()).getNextStartedActivity());
            return next.get() != null;
        });
        return next.get();
    }

    static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        // Fails right away if the app routed somewhere other than the test expects, before the
        // activity is built.
        assertEquals(activityClass.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    /**
     * From the launcher with the tutorial and the guide done: splash, sync, then the main screen
     * with its map loaded.
     */
    static MainActivity openMainScreen() {
        // commit() writes before returning, so the splash built next already reads both flags.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putBoolean("guide.showTutorial", false)
                .putBoolean("guideActivity.shouldBeHidden", true)
                .commit();
        Robolectric.buildActivity(SplashActivity.class).setup();
        MainActivity main = start(MainActivity.class, nextStartedActivity());
        // A one-element array lets the anonymous listener set the flag. onFailed does nothing, so
        // a failed map load ends in waitUntil's timeout.
        boolean[] loaded = {false};
        mapFragment(main).setOnMapInitializationDoneListener(new CustomMapFragment.OnMapInitializationDoneListener() {
            @Override
            public void onSuccess() {
                loaded[0] = true;
            }

            @Override
            public void onFailed() {
            }
        });
        waitUntil(() -> loaded[0]);
        return main;
    }

    static CustomMapFragment mapFragment(MainActivity main) {
        return (CustomMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.mapContainer);
    }

    /**
     * getMapAsync delivers the map through the main looper, so the wait idles until the callback
     * has stored it.
     */
    static MapboxMap mapboxMap(MainActivity main) {
        MapView mapView = find(mapFragment(main).getView(), MapView.class);
        AtomicReference<MapboxMap> map = new AtomicReference<>();
        mapView.getMapAsync(map::set);
        waitUntil(() -> map.get() != null);
        return map.get();
    }

    /**
     * A tap on the map view where the POI is drawn.
     */
    static void tapOnMap(MainActivity main, Poi poi) {
        MapboxMap map = mapboxMap(main);
        MapView mapView = find(mapFragment(main).getView(), MapView.class);
        // The projection turns the POI's coordinates into the pixel position inside the map view.
        android.graphics.PointF at = map.getProjection().toScreenLocation(new LatLng(poi.getLatitude(), poi.getLongitude()));
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, form a tap; the final 0 is the meta
        // state.
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at.x, at.y, 0));
        // One looper round lets the click handling posted by the tap run.
        waitUntil(() -> true);
    }

    /**
     * Depth-first and pre-order, starting with the root itself; returns the first match, or null
     * when none is found.
     */
    static <V> V find(View root, Class<V> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                V found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The texts shown under the view, in layout order.
     */
    static List<String> shownTexts(View root) {
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        return texts;
    }

    /**
     * isShown() is false when the view or any ancestor is not visible, so hidden subtrees are
     * skipped entirely. Empty TextViews are left out.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * Clicks the nearest clickable view holding the shown text.
     */
    static void clickText(View root, String text) {
        View view = findText(root, text);
        if (view == null) {
            fail("not shown: " + text + " in " + shownTexts(root));
        }
        // A text inside a list row is often not clickable itself, so the click goes to its nearest
        // ancestor that has a listener.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        waitUntil(() -> true);
    }

    private static View findText(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        // contentEquals compares characters with the CharSequence directly, so styled text still
        // matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
