/*
 * Builds the category-grouped POI list for one search tab and shows it through a CategoryAdapter.
 * newInstance stores the tab's PoiCategoryFilter in the arguments. onCreateView reads it back,
 * groups the SDK's POIs by sub-category with buildCategoryGroups, and wires the adapter to the
 * host's SearchResultClickListener. Search text from outside reaches the adapter's filter through
 * getFilter. EmptyStateObserver shows the not-found text in place of the list whenever there are
 * no groups.
 */
package com.galvetro.moko;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.galvetro.sdk.DataApi;
import com.galvetro.sdk.LocaleHelper;
import com.galvetro.sdk.SDK;
import com.galvetro.sdk.data.db.realm.Category;
import com.galvetro.sdk.data.db.realm.Poi;
import com.galvetro.yoho.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TabSearchFragment extends Fragment implements Filterable {
  /**
   * Argument key that carries the tab's PoiCategoryFilter from newInstance to onCreateView.
   */
  private static final String POI_CATEGORY = "poiCategory";
  private DataApi dataApi;
  private SearchResultClickListener listener;
  private Unbinder unbinder;
  private CategoryAdapter adapter;

  RecyclerView recyclerView;
  TextView notFoundTextview;

  public interface SearchResultClickListener {
    void onResultClicked(Poi poi);
  }

  /**
   * Chooses which POIs a tab lists, tested against each POI's top category or type in
   * buildCategoryGroups.
   */
  public enum PoiCategoryFilter {
    ALL,
    SHOPPING,
    DINING,
    FACILITIES
  }

  /**
   * Shows the not-found text instead of the list whenever the adapter's count from getItemCount() is zero.
   */
  private class EmptyStateObserver extends RecyclerView.AdapterDataObserver {
    /**
     * Both the first load and each published filter result arrive here through
     * notifyDataSetChanged.
     */
    @Override
    public void onChanged() {
      updateEmptyState();
    }

    private void updateEmptyState() {
      boolean hasItems = TabSearchFragment.this.adapter.getItemCount() != 0;
      TabSearchFragment.this.notFoundTextview.setVisibility(hasItems ? View.GONE : View.VISIBLE);
      TabSearchFragment.this.recyclerView.setVisibility(hasItems ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Groups the POIs that pass the tab filter under each of their sub-categories, keyed by slug. A
   * POI with two sub-categories appears in both groups, and the first Category object seen for a
   * slug stands for the whole group. Groups are sorted by English category name and the POIs in
   * each by PoiComparator. If no POI matches, the list is empty.
   */
  private List<CategoryGroup> buildCategoryGroups(PoiCategoryFilter poiCategory) {
    Map<String, Category> categoryMap = new HashMap<String, Category>();
    Map<String, List<Poi>> poiMap = new HashMap<String, List<Poi>>();

    List<Poi> pois = dataApi.getPois();
    for(Poi poi : pois) {
      String topCategory = poi.getCategory();
      String type = poi.getType();

      boolean isCategoryMatch = false;

      switch (poiCategory) {
        case ALL:
          isCategoryMatch = true;
          break;
        case SHOPPING:
          isCategoryMatch = topCategory.equalsIgnoreCase("shopping");
          break;
        case DINING:
          isCategoryMatch = topCategory.equalsIgnoreCase("restaurant");
          break;
        // Facilities are amenity-type POIs other than stairs, escalators and elevators, compared
        // without regard to case.
        case FACILITIES:
          isCategoryMatch = type.equals("amenity") && !topCategory.equalsIgnoreCase("stairs") && !topCategory.equalsIgnoreCase("escalator") && !topCategory.equalsIgnoreCase("elevator");
      }

      if (!isCategoryMatch) {
        continue;
      }

      // Occupant POIs use their occupant categories; every other type uses its amenity categories.
      List<Category> subCategories = (type.equals("occupant") ? poi.getOccupantCategories() : poi.getAmenityCategories());
      for(Category cat : subCategories) {
        String slug = cat.getSlug();

        if (!categoryMap.containsKey(slug)) {
          categoryMap.put(slug, cat);
        }

        if (!poiMap.containsKey(slug)) {
          poiMap.put(slug, new ArrayList<Poi>());
        }

        poiMap.get(slug).add(poi);
      }
    }

    List<CategoryGroup> result = new ArrayList<>();

    for(Map.Entry<String, List<Poi>> entry : poiMap.entrySet()) {
      CategoryGroup group = new CategoryGroup();

      group.category = categoryMap.get(entry.getKey());
      group.pois = entry.getValue();

      Collections.sort(group.pois, new PoiComparator());

      result.add(group);
    }

    Collections.sort(result, new Comparator<CategoryGroup>() {
      @Override
      public int compare(CategoryGroup group1, CategoryGroup group2) {
        return group1.category.getName().getEn().compareTo(group2.category.getName().getEn());
      }
    });

    return result;
  }

  @Override
  public Filter getFilter() {
    return adapter.getFilter();
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The host activity must implement SearchResultClickListener; any other host fails at attach.
    if (context instanceof SearchResultClickListener) {
      listener = (SearchResultClickListener) context;
    } else {
      throw new RuntimeException(context.toString()
              + " must implement SearchResultItemClickedListener");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    dataApi = SDK.getInstance().getDataApi();

    View view = inflater.inflate(R.layout.fragment_search, container, false);

    // Fills recyclerView and notFoundTextview, so it must run before either is used below.
    unbinder = ButterKnife.bind(this, view);

    Resources resources = LocaleHelper.getResources(getContext());
    notFoundTextview.setText(resources.getString(R.string.poi_not_found));

    // Relies on the arguments set by newInstance.
    List<CategoryGroup> categoryGroups = buildCategoryGroups((PoiCategoryFilter)getArguments().getSerializable(POI_CATEGORY));

    Map<String, File> categoryIconFileMap = dataApi.getAllCategoryIconFile();
    adapter = new CategoryAdapter(getContext(), categoryGroups, categoryIconFileMap, listener);

    // Registered before the notifyDataSetChanged below, so the empty state is already correct on
    // first display.
    adapter.registerAdapterDataObserver(new TabSearchFragment.EmptyStateObserver());

    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    recyclerView.setHasFixedSize(true);
    recyclerView.setAdapter(adapter);
    // Fires EmptyStateObserver once, so a tab with no POIs shows the not-found text from the
    // start.
    adapter.notifyDataSetChanged();

    return view;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Clears the bound views once the fragment's view is gone.
    unbinder.unbind();
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Cleared on detach; an adapter built earlier still holds its own reference.
    listener = null;
  }

  /**
   * Factory pattern creator
   */
  public static final TabSearchFragment newInstance(PoiCategoryFilter poiCategory) {
    Bundle args = new Bundle();
    args.putSerializable(POI_CATEGORY, poiCategory);
    TabSearchFragment fragment = new TabSearchFragment();
    fragment.setArguments(args);
    return fragment;
  }
}
