/*
 * Binds NearbyAmenityActivity's search bar, category tabs and amenity list to their views, and
 * clears them again. The constructor looks up each view by ID and casts it to the field's type.
 * unbind nulls the fields and the stored target, so a second call throws.
 */
package com.galvetro.moko;

import android.view.View;
import android.widget.SearchView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galvetro.yoho.R;
import com.google.android.material.tabs.TabLayout;

public class NearbyAmenityActivity_ViewBinding implements Unbinder {
  private NearbyAmenityActivity target;

  public NearbyAmenityActivity_ViewBinding(NearbyAmenityActivity target, View source) {
    this.target = target;

    // Each lookup is required, so a layout without one of these IDs fails when binding.
    target.searchBar = Utils.findRequiredViewAsType(source, R.id.searchbar, "field 'searchBar'", SearchView.class);
    target.tabBarAmenityCategory = Utils.findRequiredViewAsType(source, R.id.tabBarAmenityCategory, "field 'tabBarAmenityCategory'", TabLayout.class);
    target.recyclerViewAmenity = Utils.findRequiredViewAsType(source, R.id.recycleViewAmenity, "field 'recyclerViewAmenity'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    NearbyAmenityActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.searchBar = null;
    target.tabBarAmenityCategory = null;
    target.recyclerViewAmenity = null;
  }
}
