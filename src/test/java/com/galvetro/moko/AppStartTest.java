/*
 * Drives the launch path through Robolectric: SplashActivity is built and set up, the intent it
 * starts is taken from the application's started-activity queue, and the matching activity is
 * built from that intent. The tests check where the splash and the tutorial's last page route,
 * depending on the "guide.showTutorial" and "guideActivity.shouldBeHidden" preferences. They also
 * check how the location guide counts each hint in its own integer preference: 0 when never shown,
 * 1 once closed, 2 once confirmed or skipped. All of this state is shared through the default
 * SharedPreferences and the SDK singleton, which AppTestSupport drops after each test.
 */
package com.galvetro.moko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import com.galvetro.sdk.DataApi;
import com.galvetro.sdk.SDK;
import com.galvetro.yoho.R;
import com.google.ar.core.ArCoreApk;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/**
 * From the launcher: splash and sync, the tutorial pages, the location-guide hints; then
 * the routing flags and the hint states.
 */
public class AppStartTest extends AppTestSupport {
    /**
     * Every preference key asserted below lives in this default file, so writes made here are what
     * the activities started afterwards read.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /**
     * Builds a fresh splash and returns the class name of the first activity it starts. It waits
     * through nextStartedActivity because the splash may start that activity only after work that
     * the main looper has to run.
     */
    private static String launch() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        return nextStartedActivity().getComponent().getClassName();
    }

    /**
     * Opens the guide directly rather than through the splash, so only the hint counters already
     * stored decide what it shows.
     */
    private static FindLocationGuideActivity openGuide() {
        return start(FindLocationGuideActivity.class, new Intent(app(), FindLocationGuideActivity.class));
    }

    @Test
    public void firstStartShowsTheTutorialWhoseLastPageLeadsToTheGuide() {
        // setup() runs create, start and resume, so the splash begins routing at once; with
        // nothing stored, start() asserts that the intent it started targets the tutorial.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TutorialActivity tutorial = start(TutorialActivity.class, nextStartedActivity());
        assertTrue(splash.isFinishing());

        ViewPager pager = tutorial.findViewById(R.id.tutorial_viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        // Landing on the middle page and idling a full second must start nothing, because only the
        // last page routes.
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(app()).getNextStartedActivity());

        pager.setCurrentItem(2);
        // The last page's routing runs on the main looper, so the looper is idled before the queue
        // is read; reading the queue directly keeps the wait to this 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Reaching the last page clears the tutorial flag, so later launches skip the tutorial.
        assertFalse(prefs().getBoolean("guide.showTutorial", true));
        assertEquals(FindLocationGuideActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void splashLeftBeforeItRoutesIsNotKeptByTheSdk() throws Exception {
        // create() followed by destroy() leaves the splash before it can route. The reflection
        // then reads DataApi's private "callbacks" list to check that the destroyed splash is not
        // still registered there.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().destroy().get();
        Field callbacks = DataApi.class.getDeclaredField("callbacks");
        callbacks.setAccessible(true);
        assertFalse(((List<?>) callbacks.get(SDK.getInstance().getDataApi())).contains(splash));
    }

    @Test
    public void guideStoresClosedAndConfirmedHintsAndIsSkippedOnceBothAreConfirmed() {
        // With the tutorial marked done, the splash routes straight to the guide.
        prefs().edit().putBoolean("guide.showTutorial", false).commit();
        FindLocationGuideActivity guide = start(FindLocationGuideActivity.class, nextStartedActivityAfterSplash());
        Button confirm = guide.findViewById(R.id.btnUnderstandAndDoNotShowAgain);
        View close = guide.findViewById(R.id.btnCloseGuideActivity);

        // Never shown before: no confirm button. Closing stores 1 and moves on to the AR hint
        // (AR is unsupported on the stand-in device).
        assertEquals(View.GONE, confirm.getVisibility());
        close.performClick();
        // The first close counts only the location hint; the AR counter stays 0 until its own hint
        // is closed.
        assertEquals(1, prefs().getInt("guideActivity.locationButton.appearanceTime", 0));
        assertEquals(0, prefs().getInt("guideActivity.arSupportMessage.appearanceTime", 0));
        // The AR hint is the last one, so closing it also starts MainActivity.
        close.performClick();
        assertEquals(1, prefs().getInt("guideActivity.arSupportMessage.appearanceTime", 0));
        assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        // Closing without confirming leaves the guide enabled, so it appears again on the next
        // open.
        assertFalse(prefs().getBoolean("guideActivity.shouldBeHidden", false));

        // Shown again, now with the confirm button; confirming both stores 2 and hides the guide.
        guide = openGuide();
        confirm = guide.findViewById(R.id.btnUnderstandAndDoNotShowAgain);
        assertEquals(View.VISIBLE, confirm.getVisibility());
        assertEquals("I understand, don't show again", confirm.getText().toString());
        // Confirming the location hint stores 2, and the button stays visible for the AR hint that
        // follows.
        confirm.performClick();
        assertEquals(2, prefs().getInt("guideActivity.locationButton.appearanceTime", 0));
        assertEquals(View.VISIBLE, confirm.getVisibility());
        confirm.performClick();
        assertEquals(2, prefs().getInt("guideActivity.arSupportMessage.appearanceTime", 0));
        // The guide is hidden only after both counters reach 2.
        assertTrue(prefs().getBoolean("guideActivity.shouldBeHidden", false));
        assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());

        // With the tutorial done and the guide hidden, a fresh launch goes straight to
        // MainActivity.
        assertEquals(MainActivity.class.getName(), launch());
    }

    /**
     * Same route as launch(), but returns the intent itself so the guide can be built from it.
     */
    private static Intent nextStartedActivityAfterSplash() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        return nextStartedActivity();
    }

    @Test
    public void routingFlags() {
        // The tutorial comes first whatever the guide flag says.
        prefs().edit().putBoolean("guideActivity.shouldBeHidden", true).commit();
        // The tutorial flag is absent here, and the splash treats that as the tutorial still to
        // show.
        assertEquals(TutorialActivity.class.getName(), launch());

        prefs().edit().putBoolean("guide.showTutorial", false).putBoolean("guideActivity.shouldBeHidden", false).commit();
        // Tutorial done and guide not hidden: the splash goes to the guide.
        assertEquals(FindLocationGuideActivity.class.getName(), launch());

        // The tutorial's last page routes by the guide flag too.
        prefs().edit().putBoolean("guide.showTutorial", true).putBoolean("guideActivity.shouldBeHidden", true).commit();
        // The tutorial is opened directly; because the guide is hidden, its last page must lead to
        // MainActivity instead of the guide.
        TutorialActivity tutorial = start(TutorialActivity.class, new Intent(app(), TutorialActivity.class));
        ((ViewPager) tutorial.findViewById(R.id.tutorial_viewpager)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void hintStates() {
        // Availability is process-wide, so the finally block restores the unsupported value the
        // other tests expect.
        ArCoreApk.getInstance().setAvailability(ArCoreApk.Availability.SUPPORTED_INSTALLED);
        try {
            // With AR available and nothing stored the AR hint is skipped (stored as 2).
            openGuide().findViewById(R.id.btnCloseGuideActivity).performClick();
            assertEquals(2, prefs().getInt("guideActivity.arSupportMessage.appearanceTime", 0));
            assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());

            // A stored state wins over the availability; a confirmed location hint starts at the
            // AR hint.
            prefs().edit()
                    .putInt("guideActivity.locationButton.appearanceTime", 2)
                    .putInt("guideActivity.arSupportMessage.appearanceTime", 1)
                    .commit();
            FindLocationGuideActivity guide = openGuide();
            assertEquals(View.VISIBLE, guide.findViewById(R.id.btnUnderstandAndDoNotShowAgain).getVisibility());
            // The AR hint was already shown once, so closing it again keeps its counter at 1
            // instead of counting up. The location counter stays at 2 and the guide stays enabled.
            guide.findViewById(R.id.btnCloseGuideActivity).performClick();
            assertEquals(2, prefs().getInt("guideActivity.locationButton.appearanceTime", 0));
            assertEquals(1, prefs().getInt("guideActivity.arSupportMessage.appearanceTime", 0));
            assertFalse(prefs().getBoolean("guideActivity.shouldBeHidden", false));
        } finally {
            ArCoreApk.getInstance().setAvailability(ArCoreApk.Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE);
        }
    }
}
