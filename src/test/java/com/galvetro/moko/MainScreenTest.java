/*
 * UI tests of the main screen, pressing its buttons and reading its labels through MainActivity's
 * and NavigationFragment's fields. Each assertion checks values from the venue data the server
 * returns, such as POI codes like G02 with their names, categories and addresses. Most tests start
 * from openMainScreen. select picks a POI by code, searchPage finds a search tab's fragment by its
 * "poiCategory" argument, and expectShown waits until a tab's visible texts equal an exact list.
 * addresses reduces the nearby-amenity list to its address texts, so order and filtering can be
 * asserted.
 */
package com.galvetro.moko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.galvetro.sdk.DataApi;
import com.galvetro.sdk.LocaleHelper;
import com.galvetro.sdk.NavigationInfo;
import com.galvetro.sdk.SDK;
import com.galvetro.sdk.SDKConfig;
import com.galvetro.sdk.data.model.VenueLocation;
import com.galvetro.sdk.views.ResizeableTextView;
import com.galvetro.yoho.R;
import com.google.android.material.tabs.TabLayout;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The main screen with the map loaded from the made-up venue: the POI sheet and the drawer links,
 * the search tabs, the route planner, the nearby amenities, language and text size. A tall screen,
 * so every search group is laid out.
 */
@Config(qualifiers = "w400dp-h900dp")
public class MainScreenTest extends AppTestSupport {
    /**
     * Selects by code through the map fragment instead of a tap, then waits for the sheet that the
     * selection opens.
     */
    private static void select(MainActivity main, String code) {
        mapFragment(main).addMarkerToPoi(code);
        waitUntil(() -> main.bottomSheet.getVisibility() == View.VISIBLE);
    }

    private static View searchPage(MainActivity main, TabSearchFragment.PoiCategoryFilter filter) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            // Pages are told apart only by their "poiCategory" argument, compared by enum
            // identity; no match ends the test with an error.
            if (fragment instanceof TabSearchFragment && fragment.getArguments().getSerializable("poiCategory") == filter) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no page " + filter);
    }

    @Test
    public void poiTappedOnTheMapOpensItsSheetAndCloseRemovesTheMarker() {
        MainActivity main = openMainScreen();
        // Unlike select, this goes through a real tap where the POI is drawn, exercising the map's
        // own click path.
        tapOnMap(main, SDK.getInstance().getDataApi().getPoiByCode("G02"));
        waitUntil(() -> main.bottomSheet.getVisibility() == View.VISIBLE);
        assertEquals("Gadget Hub", main.txtSheetPoiName.getText().toString());
        assertEquals("Electronics", main.txtSheetPoiCategory.getText().toString());
        assertEquals("G02, G/F", main.txtPoiSheetPoiAddress.getText().toString());

        main.btnCloseBottomSheet.performClick();
        waitUntil(() -> true);
        assertEquals(View.GONE, main.bottomSheet.getVisibility());
        // Closing the sheet also clears the clicked POI, not just the view.
        assertNull(mapFragment(main).getClickedPoi());
    }

    @Test
    public void shareDialAndMallAppStartTheirIntents() throws Exception {
        MainActivity main = openMainScreen();
        select(main, "G03");
        main.btnShare.performClick();
        // The share button wraps ACTION_SEND in a chooser, so the real share intent is read from
        // EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The shared text is the POI name, a newline, then its address.
        assertEquals("Harbour Noodles\nG03, G/F", share.getStringExtra(Intent.EXTRA_TEXT));

        main.btnCallSupport.performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+85200000000", dial.getDataString());

        // Not installed: its store page. Installed: the app itself.
        main.txtDrawerShkpMall.performClick();
        // The mall package is unknown to the package manager, so the drawer link falls back to a
        // store page.
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.mallapp", store.getDataString());
        ComponentName mall = new ComponentName("com.example.mallapp", "com.example.mallapp.Home");
        ShadowPackageManager packages = shadowOf(main.getPackageManager());
        // Registering an activity with a MAIN/LAUNCHER filter makes the package count as
        // installed, so the button launches it directly.
        packages.addActivityIfNotPresent(mall);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(mall, launcher);
        main.btnGotoShkpApp.performClick();
        assertEquals(mall, shadowOf(main).getNextStartedActivity().getComponent());

        assertEquals("Version 1.0", main.txtVersionName.getText().toString());
    }

    @Test
    public void searchTextNarrowsTheShoppingTabAndATapOpensTheSheet() {
        MainActivity main = openMainScreen();
        // With submit false, only the query text changes; the tabs filter as the text changes.
        main.searchViewMain.setQuery("sport", false);
        View shopping = searchPage(main, TabSearchFragment.PoiCategoryFilter.SHOPPING);
        // The only group left opens by itself.
        expectShown(main, TabSearchFragment.PoiCategoryFilter.SHOPPING, "Sportswear", "Sportify", "F02, 1/F");

        // Tapping the name in the results selects the POI, and the search layout becomes INVISIBLE
        // rather than GONE.
        clickText(shopping, "Sportify");
        waitUntil(() -> main.bottomSheet.getVisibility() == View.VISIBLE);
        assertEquals("Sportify", main.txtSheetPoiName.getText().toString());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.layoutSearch).getVisibility());
    }

    @Test
    public void eachTabListsTheGroupsOfItsFilterAndAnEmptyResultSaysSo() {
        MainActivity main = openMainScreen();
        // Setting and then clearing the query makes the tabs filter with an empty text, so every
        // group is listed.
        main.searchViewMain.setQuery("a", false);
        main.searchViewMain.setQuery("", false);
        // With several groups left, only their titles show, in alphabetical order; a group opens
        // only when it is the last one left.
        expectShown(main, TabSearchFragment.PoiCategoryFilter.ALL, "Books", "Cafe", "Chinese Cuisine", "Electronics",
                "Fashion", "Japanese Cuisine", "Lift", "Sportswear", "Stairs", "Toilets");
        expectShown(main, TabSearchFragment.PoiCategoryFilter.SHOPPING, "Books", "Electronics", "Fashion", "Sportswear");
        expectShown(main, TabSearchFragment.PoiCategoryFilter.DINING, "Cafe", "Chinese Cuisine", "Japanese Cuisine");
        // Stairs and lifts are no facilities.
        expectShown(main, TabSearchFragment.PoiCategoryFilter.FACILITIES, "Toilets");

        main.searchViewMain.setQuery("noodles", false);
        // "noodles" matches no shopping POI, so the tab shows its empty message rather than an
        // empty list.
        expectShown(main, TabSearchFragment.PoiCategoryFilter.SHOPPING, "No matching place found");
    }

    private static void expectShown(MainActivity main, TabSearchFragment.PoiCategoryFilter filter, String... texts) {
        // The whole list is compared, order included, so any missing or extra text keeps the wait
        // going until it times out.
        waitUntil(() -> shownTexts(searchPage(main, filter)).equals(Arrays.asList(texts)));
    }

    @Test
    public void plannerFromTheSheetRoutesBetweenThePickedPoisAfterASwap() {
        MainActivity main = openMainScreen();
        select(main, "F02");
        main.btnSheetNavigate.performClick();
        // The planner fragment is added asynchronously, and its view later still, hence the two
        // waits; its destination is filled from the selected POI.
        waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.navigationContainer) != null);
        NavigationFragment planner = (NavigationFragment) main.getSupportFragmentManager().findFragmentById(R.id.navigationContainer);
        waitUntil(() -> planner.getView() != null);
        assertEquals("Sportify", planner.editNavDestination.getText().toString());

        // Focusing the origin field first makes the typed text search for the origin; each result
        // shows a name followed by its address.
        planner.editNavOrigin.requestFocus();
        planner.editNavOrigin.setText("book");
        waitUntil(() -> shownTexts(planner.viewSearchResultForOrigin).equals(Arrays.asList("Book Nook", "F01, 1/F")));
        clickText(planner.viewSearchResultForOrigin, "Book Nook");
        assertEquals("Book Nook", planner.editNavOrigin.getText().toString());

        planner.imgSwapOriginDestination.performClick();
        assertEquals("Sportify", planner.editNavOrigin.getText().toString());
        assertEquals("Book Nook", planner.editNavDestination.getText().toString());

        planner.btnStartNavigation.performClick();
        // Starting navigation removes the planner; the route is drawn into the "nav-line-source"
        // GeoJSON source, which is polled until it has features.
        waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.navigationContainer) == null);
        GeoJsonSource line = (GeoJsonSource) mapboxMap(main).getStyle().getSource("nav-line-source");
        waitUntil(() -> !line.querySourceFeatures(null).isEmpty());
        // After the swap the route runs from F02 (Sportify) to F01 (Book Nook).
        NavigationInfo route = mapFragment(main).getOngoingNavigationDemonstrationInfo();
        assertEquals("F02", route.origin.getCode());
        assertEquals("F01", route.destination.getCode());

        // Starting the route cleared the selection with the sheet, so a tap on the same POI opens it again.
        main.findViewById(R.id.btnEndNavigation).performClick();
        tapOnMap(main, SDK.getInstance().getDataApi().getPoiByCode("F02"));
        waitUntil(() -> main.bottomSheet.getVisibility() == View.VISIBLE);
        assertEquals("Sportify", main.txtSheetPoiName.getText().toString());
    }

    @Test
    public void nearbyAmenitiesOfAManualLocationNearestFirstAndTheMapButtonShowsThePoi() {
        // Initialised with manual mock location mode, from the same string resources, so a
        // location can be injected below.
        SDK.initialize(app(), new SDKConfig.Builder()
                .withBaseHostUrl(app().getString(R.string.base_host_url))
                .withVenueCode(app().getString(R.string.venue_code))
                .withCredentials(app().getString(R.string.username), app().getString(R.string.password),
                        app().getString(R.string.client_id), app().getString(R.string.client_secret))
                .withMockLocationMode(SDKConfig.MockLocationMode.Manual)
                .build());
        MainActivity main = openMainScreen();
        // At Book Nook on 1/F: the G/F toilets are 53.7 m away plus 12 m for the level.
        SDK.getInstance().getLocationEngine().injectMockLocation(new VenueLocation(22.3002878, 114.1700583, 1, "MAIN"));
        select(main, "F01");
        main.btnNearbyAmenities.performClick();
        Intent request = shadowOf(main).getNextStartedActivity();
        NearbyAmenityActivity nearby = start(NearbyAmenityActivity.class, request);
        waitUntil(() -> true);

        // Nearest first, where a level difference adds 12 m; FT1 sits last, after both G/F
        // amenities.
        assertEquals(Arrays.asList("FS1, 1/F", "FL1, 1/F", "GS1, G/F", "GL1, G/F", "FT1, 1/F"), addresses(nearby));
        TabLayout tabs = nearby.findViewById(R.id.tabBarAmenityCategory);
        // "All" followed by one tab for each amenity category found.
        assertEquals(Arrays.asList("All", "Lift", "Stairs", "Toilets"), tabTexts(tabs));

        // The first row's Map button finishes the activity with that row's POI code as its result.
        clickText(nearby.findViewById(R.id.recycleViewAmenity), "Map");
        assertTrue(nearby.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(nearby).getResultCode());
        assertEquals("FS1", shadowOf(nearby).getResultIntent().getStringExtra("poiCode"));
        // Robolectric does not pass results back by itself, so the result is handed to the main
        // screen, which then selects FS1 and opens its sheet.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(nearby).getResultIntent());
        waitUntil(() -> "FS1, 1/F".contentEquals(main.txtPoiSheetPoiAddress.getText()));
    }

    @Test
    public void nearbyKeepsAmenitiesWithin60MetresCounting12PerLevel() {
        // No main screen here: the test waits only for the application's SDK sync before starting
        // the amenity list directly.
        AtomicBoolean synced = new AtomicBoolean();
        SDK.getInstance().getDataApi().addDataUpdateCallback(new DataApi.DataUpdateCallback() {
            @Override
            public void onFinished() {
                synced.set(true);
            }

            @Override
            public void onFailed() {
            }

            @Override
            public void onProgress(int percentage) {
            }
        });
        waitUntil(synced::get);
        // At the G/F toilets, seen from 3/F: the G/F stairs are 27.5 + 36 m away.
        Intent at = new Intent(app(), NearbyAmenityActivity.class).putExtra("latitude", 22.3000719).putExtra("longitude", 114.1705249);
        // From 3/F the G/F stairs count 27.5 + 3 × 12 = 63.5 m, over the 60 m limit, so GS1 is
        // missing and only five remain.
        assertEquals(Arrays.asList("FT1, 1/F", "GT1, G/F", "FL1, 1/F", "FS1, 1/F", "GL1, G/F"),
                addresses(start(NearbyAmenityActivity.class, new Intent(at).putExtra("level", 3))));
        // Without a level there is no location: every amenity.
        assertEquals(6, addresses(start(NearbyAmenityActivity.class, at)).size());
    }

    /**
     * Addresses are recognised by "/F", which leaves out names, categories and the Map label.
     */
    private static List<String> addresses(NearbyAmenityActivity nearby) {
        waitUntil(() -> true);
        List<String> addresses = new ArrayList<>();
        for (String text : shownTexts(nearby.findViewById(R.id.recycleViewAmenity))) {
            if (text.contains("/F")) {
                addresses.add(text);
            }
        }
        return addresses;
    }

    private static List<String> tabTexts(TabLayout tabs) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            texts.add(tabs.getTabAt(i).getText().toString());
        }
        return texts;
    }

    @Test
    public void drawerLanguageRelabelsListsAndSheetAndTheSeekBarResizesTexts() {
        MainActivity main = openMainScreen();
        select(main, "G01");
        // The second language tab switches to "zh_tw"; the sheet, the search tabs and the search
        // results are relabelled without reopening the screen.
        main.tabLayoutDrawerLanguage.getTabAt(1).select();
        assertEquals("zh_tw", LocaleHelper.getLanguageCode(main, true));
        assertEquals("城市衣櫥", main.txtSheetPoiName.getText().toString());
        assertEquals("時裝", main.txtSheetPoiCategory.getText().toString());
        assertEquals("購物", main.tabLayoutSearch.getTabAt(1).getText().toString());
        main.searchViewMain.setQuery("城市", false);
        expectShown(main, TabSearchFragment.PoiCategoryFilter.SHOPPING, "時裝", "城市衣櫥", "地下 G01");

        ResizeableTextView name = (ResizeableTextView) main.txtSheetPoiName;
        float size = name.getTextSize();
        // Progress 3 scales the text to 1.4 times its size in pixels, within 0.01.
        main.seekBarTextSize.setProgress(3);
        assertEquals(size * 1.4f, name.getTextSize(), 0.01f);
    }
}
