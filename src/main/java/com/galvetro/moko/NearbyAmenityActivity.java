/*
 * Lists amenity POIs near a location passed in the launching intent, sorted into category tabs and
 * narrowed by a search box, and returns the picked POI's code as the activity result. onCreate
 * loads the amenities and keeps those within 60 metres, counting 12 metres per level apart, in
 * distance order; without a location it keeps them all. Each query change re-filters that list and
 * calls refreshAmenityList to rebuild categories and tabs. Tab 0 shows every filtered POI and tab
 * i shows category i-1. selectedSlug keeps the chosen category across rebuilds while it still
 * exists, and updatingTabs silences the tab listener during a rebuild.
 */
package com.galvetro.moko;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.widget.SearchView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.galvetro.sdk.LocaleHelper;
import com.galvetro.sdk.SDK;
import com.galvetro.sdk.data.db.realm.Category;
import com.galvetro.sdk.data.db.realm.Poi;
import com.galvetro.sdk.data.model.VenueLocation;
import com.galvetro.yoho.R;
import com.google.android.material.tabs.TabLayout;
import com.mapbox.geojson.Point;
import com.mapbox.turf.TurfMeasurement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NearbyAmenityActivity extends AppCompatActivity implements NearbyAmenityAdapter.OnPoiSelectedListener {
  RecyclerView recyclerViewAmenity;
  TabLayout tabBarAmenityCategory;
  SearchView searchBar;
  private NearbyAmenityAdapter amenityAdapter;
  /**
   * An empty string means the "All" tab is selected.
   */
  private String selectedSlug = "";
  /**
   * True while refreshAmenityList rebuilds and selects tabs, so onTabSelected ignores those
   * events.
   */
  private boolean updatingTabs = false;
  private List<Poi> filteredPois = new ArrayList<>();
  private List<Poi> allPois;
  private List<Category> categories = new ArrayList<>();
  /**
   * Maps each slug to the filtered POIs in that category; categories holds one entry per slug, in
   * tab order.
   */
  private Map<String, List<Poi>> poisBySlug = new HashMap<>();
  private Resources resources;

  /**
   * Pairs a POI with its computed distance so nearbyPois can sort by distance.
   */
  private class DistancedPoi {
    double distance;
    Poi poi;
  }

  /**
   * Returns null when there is no intent or any of the three extras is absent; NaN and -100000000
   * are the defaults that mark an absent extra.
   */
  private VenueLocation readVenueLocation() {
    Intent intent = getIntent();
    if (null == intent) {
      return null;
    }

    final double latitude = intent.getDoubleExtra("latitude", Double.NaN);
    final double longitude = intent.getDoubleExtra("longitude", Double.NaN);
    final int level = intent.getIntExtra("level", -100000000);
    if (Double.isNaN(latitude) || Double.isNaN(longitude) || level == -100000000) {
      return null;
    }

    return new VenueLocation(latitude, longitude, level, "");
  }

  /**
   * Groups the filtered POIs by category, sorts categories and groups, rebuilds the tabs, and then
   * restores the previous selection if its slug still exists.
   */
  private void refreshAmenityList() {
    updatingTabs = true;
    categories.clear();
    poisBySlug.clear();
    for (Poi poi : filteredPois) {
      for (Category category : poi.getAmenityCategories()) {
        String slug = category.getSlug();
        // The first POI seen with a slug adds that category. A POI with several categories is
        // added to each group.
        if (!poisBySlug.containsKey(slug)) {
          categories.add(category);
          poisBySlug.put(slug, new ArrayList<>());
        }
        poisBySlug.get(slug).add(poi);
      }
    }

    Collections.sort(categories, new Comparator<Category>() {
      @Override
      public int compare(Category a, Category b) {
        // Categories are ordered by their English name, ignoring case, so tab order is the same in
        // every language while the tab labels use the localized name.
        return a.getName().getEn().compareToIgnoreCase(b.getName().getEn());
      }
    });
    for (List<Poi> group : poisBySlug.values()) {
      Collections.sort(group, new PoiComparator());
    }

    // Update UI
    tabBarAmenityCategory.removeAllTabs();

    // "All" is always tab 0, so category index = tab position - 1 here and in onTabSelected.
    TabLayout.Tab tabAll = tabBarAmenityCategory.newTab();
    tabAll.setText(this.resources.getString(R.string.all));

    tabBarAmenityCategory.addTab(tabAll);
    for (Category category : categories) {
      TabLayout.Tab tab = tabBarAmenityCategory.newTab();
      tab.setText(LocaleHelper.getName(this, category.getName()));
      tabBarAmenityCategory.addTab(tab);
    }

    // Select the tab, if available
    String newSelectedSlug = "";
    int newTabIndex = 0;
    // Example: selectedSlug "food" with sorted categories [cafe, food] gives tab index 2. If no
    // filtered POI has "food", the slug falls back to "" and tab 0.
    for (int i = 0; i < categories.size(); ++i) {
      if (selectedSlug.equals(categories.get(i).getSlug())) {
        newSelectedSlug = categories.get(i).getSlug();
        newTabIndex = i + 1;
      }
    }
    selectedSlug = newSelectedSlug;

    if (selectedSlug.equals("")) {
      amenityAdapter.setPois(filteredPois);
    } else {
      amenityAdapter.setPois(poisBySlug.get(selectedSlug));
    }

    // Selecting while updatingTabs is still true means the listener skips this event; the adapter
    // was already updated just above.
    tabBarAmenityCategory.getTabAt(newTabIndex).select();
    updatingTabs = false;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_nearby_amenity);
    ButterKnife.bind(this);

    this.resources = LocaleHelper.getResources(this);

    amenityAdapter = new NearbyAmenityAdapter(this, this);
    recyclerViewAmenity.setLayoutManager(new LinearLayoutManager(this));
    recyclerViewAmenity.setHasFixedSize(true);
    recyclerViewAmenity.setAdapter(amenityAdapter);

    tabBarAmenityCategory.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
      @Override
      public void onTabSelected(TabLayout.Tab tab) {
        // Ignores selections made by refreshAmenityList, which sets the adapter itself.
        if (updatingTabs) return;

        if (tab.getPosition() == 0) {
          selectedSlug = "";
        } else {
          selectedSlug = categories.get(tab.getPosition() - 1).getSlug();
        }

        if (selectedSlug.equals("")) {
          amenityAdapter.setPois(filteredPois);
        } else {
          amenityAdapter.setPois(poisBySlug.get(selectedSlug));
        }
      }

      @Override
      public void onTabReselected(TabLayout.Tab tab) {

      }

      @Override
      public void onTabUnselected(TabLayout.Tab tab) {

      }
    });
    searchBar.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      @Override
      public boolean onQueryTextSubmit(String s) {
        return false;
      }

      @Override
      public boolean onQueryTextChange(String s) {
        // Filters from allPois each time, so a shorter query widens the results again.
        filteredPois = PoiSearchMatcher.filterPois(s, allPois);
        refreshAmenityList();
        return false;
      }
    });

    // readVenueLocation may return null, in which case every amenity is kept in the order the data
    // API returns them.
    allPois = nearbyPois(readVenueLocation(), SDK.getInstance().getDataApi().getAmenities());
    filteredPois = allPois;
    refreshAmenityList();
  }

  @Override
  public void onPoiSelected(Poi poi) {
    // Returns the chosen POI's code under "poiCode" with RESULT_OK and closes the screen.
    Intent resultIntent = new Intent();
    resultIntent.putExtra("poiCode", poi.getCode());
    setResult(Activity.RESULT_OK, resultIntent);
    finish();
  }

  private List<Poi> nearbyPois(VenueLocation location, List<Poi> amenities) {
    // With no location there is nothing to measure from, so the list is returned unchanged and
    // unsorted.
    if (null == location) {
      return amenities;
    }
    List<DistancedPoi> distancedPois = new ArrayList<>(amenities.size());

    for (Poi poi : amenities) {
      // Turf gives the great-circle distance in metres between the POI, built as longitude then
      // latitude, and the given location.
      double distance = TurfMeasurement.distance(
              Point.fromLngLat(poi.getLongitude(), poi.getLatitude()),
              location.getTurfPoint(),
              "meters");

      double levelOffset = 12.0;  // 12m per level different
      // Example: 30 m apart on the map and two levels apart gives 30 + 24 = 54 m, which is kept;
      // three levels apart gives 66 m, which is dropped by the 60 m cut below.
      distance += levelOffset * Math.abs(poi.getLevel() - location.level);
      Log.d("Amenity", String.valueOf(distance));

      if (distance > 60.0) {
        continue;
      }

      DistancedPoi distancedPoi = new DistancedPoi();
      distancedPoi.distance = distance;
      distancedPoi.poi = poi;
      distancedPois.add(distancedPoi);
    }

    // Taking signum before the int cast keeps small gaps in order: a difference of 0.4 m gives 1,
    // where a plain cast would give 0.
    Collections.sort(distancedPois, (p1, p2) -> (int) Math.signum(p1.distance - p2.distance));
    List<Poi> result = new ArrayList<>(distancedPois.size());
    for (DistancedPoi p : distancedPois) {
      result.add(p.poi);
    }
    return result;
  }

}
