/*
 * Shows POIs grouped under category headers, where each header row holds its own nested POI list
 * that opens and closes on tap. The full group list stays in categories. CategoryFilter runs
 * PoiSearchMatcher over every group, keeps the groups with at least one match, and publishResults
 * swaps in filteredCategories and redraws. onBindViewHolder reads only filteredCategories, and
 * each group's expanded flag lives on its CategoryGroup, so a rebound row keeps its open or closed
 * state. POI clicks reach the listener passed in, through a PoiListAdapter built for each bound
 * row.
 */
package com.galvetro.moko;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvetro.sdk.LocaleHelper;
import com.galvetro.sdk.data.db.realm.Category;
import com.galvetro.sdk.data.db.realm.Poi;
import com.galvetro.yoho.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {

  private List<CategoryGroup> categories;
  /**
   * Starts as the same list as categories, so before any filtering every group is shown.
   */
  private List<CategoryGroup> filteredCategories;
  private Map<String, File> categoryIconFiles;
  private TabSearchFragment.SearchResultClickListener listener;
  private Context context;
  private CategoryFilter filter;
  private Drawable expandIcon, collapseIcon;
  /**
   * Empty until a filter result is published; onBindViewHolder opens groups by itself only while
   * it is non-empty.
   */
  private String filterText = "";

  public Filter getFilter() {
    return filter;
  }

  public class CategoryViewHolder extends RecyclerView.ViewHolder {
    public TextView titleText;
    ImageView iconView, expanderView;
    RecyclerView poisList;

    public CategoryViewHolder(View view) {
      super(view);
      titleText = view.findViewById(R.id.txtHeaderTitle);
      iconView = view.findViewById(R.id.imgHeaderIcon);
      expanderView = view.findViewById(R.id.imgHeaderExpander);
      poisList = view.findViewById(R.id.rvPois);

      view.setTag(this);
    }
  }

  /**
   * Each run builds new groups instead of trimming the old ones, so the groups in categories are
   * never changed. The new groups start with expanded false.
   */
  public class CategoryFilter extends Filter {

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {

      List<CategoryGroup> filtered = new ArrayList<>();

      for(CategoryGroup group : categories) {
        List<Poi> filteredPois = PoiSearchMatcher.filterPois(constraint, group.pois);

        // A group with no matching POI is left out of the result entirely.
        if (filteredPois.size() != 0) {
          CategoryGroup filteredGroup = new CategoryGroup();

          filteredGroup.category = group.category;
          filteredGroup.pois = filteredPois;

          filtered.add(filteredGroup);
        }
      }

      FilterResults results = new FilterResults();
      results.values = filtered;
      results.count = filtered.size();

      return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
      // filterText only records whether a search is active. Removing whitespace makes "   " count
      // as no search. It is set here, on the UI thread with the list it applies to.
      filterText = constraint.toString().replaceAll("\\s+", "");
      filteredCategories = (List<CategoryGroup>) results.values;

      notifyDataSetChanged();
    }
  }

  public CategoryAdapter(Context context, List<CategoryGroup> categories, Map<String, File> categoryIconFiles, TabSearchFragment.SearchResultClickListener listener) {
    this.context = context;
    this.categories = categories;
    this.filteredCategories = categories;
    this.categoryIconFiles = categoryIconFiles;
    this.listener = listener;
    this.filter = new CategoryFilter();
    // Both arrow drawables are loaded once here and shared by every row.
    this.expandIcon = context.getResources().getDrawable(R.drawable.ic_expand);
    this.collapseIcon = context.getResources().getDrawable(R.drawable.ic_expand_less);
  }

  @Override
  public CategoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
    View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_search, viewGroup, false);

    return new CategoryViewHolder(view);
  }

  @Override
  public void onBindViewHolder(CategoryViewHolder viewHolder, int position) {

    CategoryGroup group = this.filteredCategories.get(position);
    Category category = group.category;
    List<Poi> pois = group.pois;

    viewHolder.titleText.setText(LocaleHelper.getName(this.context, category.getName()));

    // During a search, a group opens by itself when it has exactly one match or is the only group
    // left. For example, three groups with 1, 4 and 6 matches open only the first. The flag is
    // never cleared here, so the group stays open until it is tapped closed.
    if (!TextUtils.isEmpty(filterText) && (pois.size() == 1 || this.filteredCategories.size() == 1)) {
      group.expanded = true;
    }

    if (group.expanded) {
      viewHolder.expanderView.setImageDrawable(collapseIcon);
    }
    else {
      viewHolder.expanderView.setImageDrawable(expandIcon);
    }

    viewHolder.poisList.setVisibility(group.expanded ? View.VISIBLE : View.GONE);

    // Tapping the header flips the flag and updates this row directly, without a rebind.
    viewHolder.itemView.setOnClickListener(view -> {
      if (group.expanded) {
        group.expanded = false;
        viewHolder.poisList.setVisibility(View.GONE);
        viewHolder.expanderView.setImageDrawable(expandIcon);
      }
      else {
        group.expanded = true;
        viewHolder.poisList.setVisibility(View.VISIBLE);
        viewHolder.expanderView.setImageDrawable(collapseIcon);
      }
    } );

    // The arrow gets the same toggle, so a tap on it also opens or closes the row.
    viewHolder.expanderView.setOnClickListener(view -> {
      if (group.expanded) {
        group.expanded = false;
        viewHolder.poisList.setVisibility(View.GONE);
        viewHolder.expanderView.setImageDrawable(expandIcon);
      }
      else {
        group.expanded = true;
        viewHolder.poisList.setVisibility(View.VISIBLE);
        viewHolder.expanderView.setImageDrawable(collapseIcon);
      }
    } );

    // Icons are keyed by category slug. A category with no icon file shows none, also in a
    // recycled row.
    File iconFile = categoryIconFiles.get(category.getSlug());
    if (iconFile != null) {
      Picasso.get().load(iconFile).into(viewHolder.iconView);
    }
    else {
      Picasso.get().cancelRequest(viewHolder.iconView);
      viewHolder.iconView.setImageDrawable(null);
    }

    // A fresh layout manager and adapter are set on every bind, so a recycled row always shows
    // this group's POIs. With nested scrolling off, scroll gestures are left to the outer list.
    viewHolder.poisList.setLayoutManager(new LinearLayoutManager(this.context));
    viewHolder.poisList.setNestedScrollingEnabled(false);
    viewHolder.poisList.setAdapter(new PoiListAdapter(this.context, pois, listener));
  }


  @Override
  public int getItemCount()
  {
    // A null group list counts as zero rows.
    if (this.filteredCategories == null)
      return 0;
    return this.filteredCategories.size();
  }
}
