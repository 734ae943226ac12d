/*
 * Runs the venue app's main screen. The map fragment reports POI taps, which fill and show a
 * bottom sheet, and the search view opens a four-tab pager whose pages all receive each typed
 * query. The sheet's navigate button places a NavigationFragment, whose callbacks close it and
 * hand the route to the map. The drawer writes the language and text size into the default shared
 * preferences, and a change to the language key comes back through preferenceListener to
 * updateTexts, which relabels the screen, the tabs and any open sheet.
 */
package com.galvetro.moko;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.ButterKnife;

import com.galvetro.moko.notification.NotificationHelper;
import com.galvetro.sdk.CustomMapFragment;
import com.galvetro.sdk.LocaleHelper;
import com.galvetro.sdk.SDK;
import com.galvetro.sdk.data.db.realm.Category;
import com.galvetro.sdk.data.db.realm.Poi;
import com.galvetro.sdk.data.model.VenueLocation;
import com.galvetro.sdk.views.ResizeableTextView;
import com.galvetro.yoho.R;
import com.google.android.material.tabs.TabLayout;
import com.squareup.picasso.Picasso;

import java.util.Arrays;
import java.util.List;

/**
 * The main screen: the venue map, the search pages over it, the sheet of the selected POI, the
 * route planner and the drawer with the language, the text size and the links.
 */
public class MainActivity extends AppCompatActivity implements TabSearchFragment.SearchResultClickListener, NavigationFragment.NavigationListener {
    /**
     * Request code for NearbyAmenityActivity; onActivityResult checks for it before it reads a
     * "poiCode" extra and marks that POI on the map.
     */
    private static final int REQUEST_NEARBY_AMENITY = 1;
    // The language codes of the drawer's tabs, in their order.
    private static final String[] LANGUAGES = {"en", "zh_tw", "zh_cn"};

    DrawerLayout drawerLayout;
    Toolbar toolbarHeader;
    SearchView searchViewMain;
    ConstraintLayout bottomSheet;
    TextView txtSheetPoiName;
    TextView txtSheetPoiCategory;
    TextView txtPoiSheetPoiAddress;
    TextView txtVersionName;
    ImageView imgSheetPoiImg;
    Button btnSheetNavigate;
    TabLayout tabLayoutDrawerLanguage;
    TabLayout tabLayoutSearch;
    SeekBar seekBarTextSize;
    ViewPager viewPagerSearchResults;
    ImageView btnCallSupport;
    ImageView btnGotoShkpApp;
    TextView txtDrawerCallSupport;
    TextView txtDrawerShkpMall;
    ResizeableTextView btnCloseBottomSheet;
    ImageButton btnShare;
    ImageButton btnNearbyAmenities;

    /**
     * The panel holding the search tabs. It is switched only between VISIBLE and INVISIBLE, never
     * GONE, so the pager and its pages stay laid out.
     */
    private View layoutSearch;
    private CustomMapFragment mapFragment;
    /**
     * The POI shown on the sheet, or null while the sheet is hidden. The navigate button reads its
     * code, and updateTexts redraws the sheet from it.
     */
    private Poi sheetPoi;

    // Held in a field: SharedPreferences keeps its listeners only weakly.
    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = (sharedPreferences, key) -> {
        // The same key as LocaleHelper's language preference. The text size key also reaches this
        // listener and is ignored here.
        if ("com.galvetro.sdk.displayedLanguage".equals(key)) {
            updateTexts();
        }
    };

    /**
     * The four search pages, one per PoiCategoryFilter, titled in the displayed language.
     */
    private class SearchPagerAdapter extends FragmentPagerAdapter {
        /**
         * The order must match PoiCategoryFilter.values(), because getItem indexes that enum by
         * page position. For example, position 2 gives the dining title and the third filter.
         */
        private final int[] titles = {R.string.all, R.string.shopping, R.string.dining, R.string.facilities};

        SearchPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public Fragment getItem(int position) {
            // A new page is created only when the pager asks for one. Pages already in the
            // fragment manager are reused by FragmentPagerAdapter.
            return TabSearchFragment.newInstance(TabSearchFragment.PoiCategoryFilter.values()[position]);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Read through LocaleHelper rather than the activity's own resources, so
            // notifyDataSetChanged in updateTexts renames the tabs after a language switch.
            return LocaleHelper.getResources(MainActivity.this).getString(titles[position]);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        layoutSearch = findViewById(R.id.layoutSearch);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After the activity is recreated, the fragment manager restores the map fragment. A new
        // one is added only when none is found, so there is never a second map.
        mapFragment = (CustomMapFragment) fragmentManager.findFragmentById(R.id.mapContainer);
        if (mapFragment == null) {
            mapFragment = new CustomMapFragment();
            fragmentManager.beginTransaction().add(R.id.mapContainer, mapFragment).commit();
        }
        // Set on every onCreate, because the listener captures this activity instance.
        mapFragment.setOnPoiClickListener(new CustomMapFragment.OnPoiClickListener() {
            @Override
            public void onPoiClick(Poi poi) {
                showPoiSheet(poi);
            }

            @Override
            public void onPoiUnclick() {
                hidePoiSheet();
            }
        });

        // All four pages are kept, so a query filters every tab. The closed search panel is
        // invisible, not gone: it is still laid out, so the pages exist before the first query.
        viewPagerSearchResults.setOffscreenPageLimit(3);
        viewPagerSearchResults.setAdapter(new SearchPagerAdapter(fragmentManager));
        tabLayoutSearch.setupWithViewPager(viewPagerSearchResults);
        searchViewMain.setOnQueryTextFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                layoutSearch.setVisibility(View.VISIBLE);
            }
        });
        // Returning false leaves SearchView's own close handling in place after the panel is
        // hidden.
        searchViewMain.setOnCloseListener(() -> {
            layoutSearch.setVisibility(View.INVISIBLE);
            return false;
        });
        searchViewMain.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to SearchView; filtering has already run on each
                // change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing reopens the panel even after the close button hid it.
                layoutSearch.setVisibility(View.VISIBLE);
                filterSearchPages(newText);
                return true;
            }
        });

        btnCloseBottomSheet.setOnClickListener(v -> {
            // Unlike onPoiUnclick, which only hides the sheet, the close button also clears the
            // marker on the map.
            hidePoiSheet();
            mapFragment.removeCurrentPoiMarker();
        });
        // sheetPoi is set whenever the sheet, and so this button, is visible.
        btnSheetNavigate.setOnClickListener(v -> openNavigation(sheetPoi.getCode()));
        btnShare.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // Shares the name and address exactly as the sheet shows them, so in the displayed
            // language.
            intent.putExtra(Intent.EXTRA_TEXT, txtSheetPoiName.getText() + "\n" + txtPoiSheetPoiAddress.getText());
            startActivity(Intent.createChooser(intent, null));
        });
        btnNearbyAmenities.setOnClickListener(v -> {
            Intent intent = new Intent(this, NearbyAmenityActivity.class);
            // With no known location, NearbyAmenityActivity is started without position extras.
            VenueLocation location = SDK.getInstance().getLocationEngine().getLastKnownLocation();
            if (location != null) {
                intent.putExtra("latitude", location.latitude);
                intent.putExtra("longitude", location.longitude);
                intent.putExtra("level", location.level);
            }
            startActivityForResult(intent, REQUEST_NEARBY_AMENITY);
        });

        toolbarHeader.setNavigationOnClickListener(v -> drawerLayout.openDrawer(GravityCompat.START));
        btnCallSupport.setOnClickListener(v -> callSupport());
        txtDrawerCallSupport.setOnClickListener(v -> callSupport());
        btnGotoShkpApp.setOnClickListener(v -> openMallApp());
        txtDrawerShkpMall.setOnClickListener(v -> openMallApp());

        // The stored choices are shown before the listeners that store them are added. Both live
        // in the preferences LocaleHelper and the resizeable texts listen to.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The stored choice is selected before the tab listener exists, so this selection is not
        // written back to the preferences.
        tabLayoutDrawerLanguage.getTabAt(Arrays.asList(LANGUAGES).indexOf(LocaleHelper.getLanguageCode(this, true))).select();
        tabLayoutDrawerLanguage.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // This write triggers preferenceListener, which calls updateTexts; the tab itself
                // does not relabel anything.
                preferences.edit().putString("com.galvetro.sdk.displayedLanguage", LANGUAGES[tab.getPosition()]).apply();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // Each step is 20% of the layouts' text sizes: 80% to 160%, 100% at step 1.
        seekBarTextSize.setMax(4);
        // Maps the stored percentage to a step. For example, 120 gives (120 - 80) / 20 = 2, and
        // the unset default of 100 gives step 1.
        seekBarTextSize.setProgress((preferences.getInt(ResizeableTextView.KEY_TEXT_SIZE, 100) - 80) / 20);
        seekBarTextSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Stores the percentage, for example step 4 gives 80 + 80 = 160.
                preferences.edit().putInt(ResizeableTextView.KEY_TEXT_SIZE, 80 + 20 * progress).apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Registered after the initial tab and slider values are set. updateTexts is then called
        // once directly for the first labels.
        LocaleHelper.registerPreferenceChangeListener(this, preferenceListener);
        updateTexts();

        NotificationHelper.INSTANCE.showNotifications(this);
    }

    @Override
    protected void onDestroy() {
        // Removes the same field instance registered in onCreate.
        LocaleHelper.unregisterPreferenceChangeListener(this, preferenceListener);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a missing result intent leaves the map unchanged.
        if (requestCode == REQUEST_NEARBY_AMENITY && resultCode == Activity.RESULT_OK && data != null) {
            mapFragment.addMarkerToPoi(data.getStringExtra("poiCode"));
        }
    }

    /**
     * A POI picked in a list is selected on the map, which then opens its sheet.
     */
    @Override
    public void onResultClicked(Poi poi) {
        // Dropping focus closes the keyboard. Hiding the panel shows the map where the marker is
        // placed.
        searchViewMain.clearFocus();
        layoutSearch.setVisibility(View.INVISIBLE);
        mapFragment.addMarkerToPoi(poi.getCode());
    }

    @Override
    public void onStartNavigation(Poi origin, Poi destination) {
        // Removes the planner, the sheet and the selection marker before the map draws the
        // demonstration from origin to destination.
        closeNavigation();
        hidePoiSheet();
        mapFragment.removeCurrentPoiMarker();
        mapFragment.demonstrateNavigation(origin, destination);
    }

    @Override
    public void onNavigateToDestination(Poi destination) {
        closeNavigation();
        hidePoiSheet();
        mapFragment.removeCurrentPoiMarker();
        // Clears the same screen state as onStartNavigation, but routes from the user's current
        // location.
        mapFragment.navigateFromCurrentLocation(destination);
    }

    /**
     * Also overrides Activity.onNavigateUp, which shares the name; this screen has no action bar
     * that would call it.
     */
    @Override
    public boolean onNavigateUp() {
        // Only removes the planner fragment; returning true reports the event as handled.
        closeNavigation();
        return true;
    }

    private void filterSearchPages(CharSequence query) {
        // The pager adds its pages to this activity's fragment manager; a page without a view has
        // no list to filter yet.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            // The manager also holds the map and planner fragments, which the type check skips.
            if (fragment instanceof TabSearchFragment && fragment.getView() != null) {
                ((TabSearchFragment) fragment).getFilter().filter(query);
            }
        }
    }

    private void showPoiSheet(Poi poi) {
        sheetPoi = poi;
        txtSheetPoiName.setText(LocaleHelper.getName(this, poi.getName()));
        // Occupant POIs use their occupant categories and all others use their amenity categories.
        // Only the first category is shown, and an empty list leaves the line blank.
        List<Category> categories = Poi.TYPE_OCCUPANT.equals(poi.getType()) ? poi.getOccupantCategories() : poi.getAmenityCategories();
        txtSheetPoiCategory.setText(categories.isEmpty() ? "" : LocaleHelper.getName(this, categories.get(0).getName()));
        txtPoiSheetPoiAddress.setText(LocaleHelper.getName(this, poi.getDisplayAddress()));
        String imageUrl = poi.getImageUrl();
        // An empty URL is turned into null so that Picasso makes no request and shows the
        // placeholder.
        Picasso.get()
                .load(TextUtils.isEmpty(imageUrl) ? null : imageUrl)
                .placeholder(R.drawable.poi_image_placeholder)
                .into(imgSheetPoiImg);
        bottomSheet.setVisibility(View.VISIBLE);
    }

    private void hidePoiSheet() {
        // Clearing the field marks the sheet as closed, so updateTexts will not reopen it.
        sheetPoi = null;
        bottomSheet.setVisibility(View.GONE);
    }

    private void openNavigation(String destinationPoiCode) {
        Bundle args = new Bundle();
        args.putString("destinationPoiCode", destinationPoiCode);
        NavigationFragment fragment = new NavigationFragment();
        fragment.setArguments(args);
        // replace keeps at most one planner in the container, even if navigate is pressed again.
        getSupportFragmentManager().beginTransaction().replace(R.id.navigationContainer, fragment).commit();
    }

    private void closeNavigation() {
        // Does nothing when no planner is open.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.navigationContainer);
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        }
    }

    private void callSupport() {
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getString(R.string.support_phone_number))));
    }

    /**
     * Opens the mall's app when it is installed, else its store page.
     */
    private void openMallApp() {
        // Null when that package is not installed, which leads to the store link below.
        Intent intent = getPackageManager().getLaunchIntentForPackage(getString(R.string.mall_app_package));
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.mall_app_store_url)));
        }
        startActivity(intent);
    }

    /**
     * Writes the screen's own labels in the displayed language and relabels the search pages and
     * the sheet.
     */
    private void updateTexts() {
        Resources resources = LocaleHelper.getResources(this);
        searchViewMain.setQueryHint(resources.getString(R.string.search_hint));
        btnSheetNavigate.setText(resources.getString(R.string.navigate));
        btnCloseBottomSheet.setText(resources.getString(R.string.close));
        ((TextView) findViewById(R.id.txtDrawerLanguage)).setText(resources.getString(R.string.language));
        ((TextView) findViewById(R.id.txtDrawerTextSize)).setText(resources.getString(R.string.text_size));
        txtDrawerCallSupport.setText(resources.getString(R.string.call_support));
        txtDrawerShkpMall.setText(resources.getString(R.string.mall_app));
        try {
            // Formats the app's version name into the localized label; if the lookup fails, the
            // label is left blank.
            txtVersionName.setText(resources.getString(R.string.version_name, getPackageManager().getPackageInfo(getPackageName(), 0).versionName));
        } catch (PackageManager.NameNotFoundException e) {
            txtVersionName.setText("");
        }

        // Rereads the page titles in the new language.
        viewPagerSearchResults.getAdapter().notifyDataSetChanged();
        // Runs the query still in the search box again on every page that has a view.
        filterSearchPages(searchViewMain.getQuery());
        if (sheetPoi != null) {
            // Refills an open sheet so its name, category and address switch language.
            showPoiSheet(sheetPoi);
        }
    }
}
