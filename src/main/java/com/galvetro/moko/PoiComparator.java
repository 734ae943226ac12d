/*
 * Orders POIs by English name, then zone code, then level, then code. For example, two POIs with
 * the same name in one zone, on levels 1 and 3, sort with level 1 first.
 */
package com.galvetro.moko;

import com.galvetro.sdk.data.db.realm.Poi;

import java.util.Comparator;

public class PoiComparator implements Comparator<Poi> {
  @Override
  public int compare(Poi poi1, Poi poi2) {
    int comp = 0;

    comp = poi1.getName().getEn().compareTo(poi2.getName().getEn());

    if (comp != 0) {
      return comp;
    }

    comp = poi1.getZoneCode().compareTo(poi2.getZoneCode());

    if (comp != 0) {
      return comp;
    }

    comp = poi1.getLevel() - poi2.getLevel();

    if (comp != 0) {
      return comp;
    }

    return poi1.getCode().compareTo(poi2.getCode());
  }
}
