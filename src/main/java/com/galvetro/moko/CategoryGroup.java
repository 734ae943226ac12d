/*
 * Pairs a category with its POIs and the expanded state of its row.
 */
package com.galvetro.moko;

import com.galvetro.sdk.data.db.realm.Category;
import com.galvetro.sdk.data.db.realm.Poi;

import java.util.List;

public class CategoryGroup {
  public Category category;
  public List<Poi> pois;
  public boolean expanded = false;
}
