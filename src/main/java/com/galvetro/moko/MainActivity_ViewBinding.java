/*
 * Binds MainActivity's view fields to views found by ID in a given view tree, and clears them
 * again on unbind. The constructor looks up each view with Utils.findRequiredViewAsType, which
 * fails when the ID is absent or the view has another type, and stores it in the activity's
 * matching field. unbind drops the target reference first and then nulls every bound field, so a
 * second call throws IllegalStateException. The constructor must run before the activity reads
 * these fields, and the fields are null again after unbind.
 */
package com.galvetro.moko;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galvetro.sdk.views.ResizeableTextView;
import com.galvetro.yoho.R;
import com.google.android.material.tabs.TabLayout;

public class MainActivity_ViewBinding implements Unbinder {
  /**
   * Held only between construction and unbind; null here is the sign that the bindings were
   * already cleared.
   */
  private MainActivity target;

  /**
   * source is the view tree searched for every ID below; each lookup is required, so a layout
   * missing any one of these IDs fails here rather than later at first use.
   */
  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    target.drawerLayout = Utils.findRequiredViewAsType(source, R.id.drawerLayout, "field 'drawerLayout'", DrawerLayout.class);
    target.toolbarHeader = Utils.findRequiredViewAsType(source, R.id.toolbarHeader, "field 'toolbarHeader'", Toolbar.class);
    target.searchViewMain = Utils.findRequiredViewAsType(source, R.id.searchviewMain, "field 'searchViewMain'", SearchView.class);
    target.bottomSheet = Utils.findRequiredViewAsType(source, R.id.bottomsheetPoi, "field 'bottomSheet'", ConstraintLayout.class);
    target.txtSheetPoiName = Utils.findRequiredViewAsType(source, R.id.txtSheetPoiName, "field 'txtSheetPoiName'", TextView.class);
    target.txtSheetPoiCategory = Utils.findRequiredViewAsType(source, R.id.txtSheetPoiCategory, "field 'txtSheetPoiCategory'", TextView.class);
    // The field name and the resource ID differ here (txtPoiSheetPoiAddress versus
    // txtSheetPoiAddress), so renaming either one must keep this pairing.
    target.txtPoiSheetPoiAddress = Utils.findRequiredViewAsType(source, R.id.txtSheetPoiAddress, "field 'txtPoiSheetPoiAddress'", TextView.class);
    target.txtVersionName = Utils.findRequiredViewAsType(source, R.id.txtVersionName, "field 'txtVersionName'", TextView.class);
    target.imgSheetPoiImg = Utils.findRequiredViewAsType(source, R.id.imgSheetPoiImg, "field 'imgSheetPoiImg'", ImageView.class);
    target.btnSheetNavigate = Utils.findRequiredViewAsType(source, R.id.btnSheetNavigate, "field 'btnSheetNavigate'", Button.class);
    target.tabLayoutDrawerLanguage = Utils.findRequiredViewAsType(source, R.id.tablayoutDrawerLanguage, "field 'tabLayoutDrawerLanguage'", TabLayout.class);
    target.tabLayoutSearch = Utils.findRequiredViewAsType(source, R.id.tablayoutSearch, "field 'tabLayoutSearch'", TabLayout.class);
    target.seekBarTextSize = Utils.findRequiredViewAsType(source, R.id.seekbarTextSize, "field 'seekBarTextSize'", SeekBar.class);
    target.viewPagerSearchResults = Utils.findRequiredViewAsType(source, R.id.viewpagerSearchResult, "field 'viewPagerSearchResults'", ViewPager.class);
    // The class argument must match the field's declared type: these two support controls are
    // ImageView, not Button, and the lookup checks against that type.
    target.btnCallSupport = Utils.findRequiredViewAsType(source, R.id.btnCallSupport, "field 'btnCallSupport'", ImageView.class);
    target.btnGotoShkpApp = Utils.findRequiredViewAsType(source, R.id.btnGotoShkpApp, "field 'btnGotoShkpApp'", ImageView.class);
    target.txtDrawerCallSupport = Utils.findRequiredViewAsType(source, R.id.txtDrawerCallSupport, "field 'txtDrawerCallSupport'", TextView.class);
    target.txtDrawerShkpMall = Utils.findRequiredViewAsType(source, R.id.txtDrawerShkpMall, "field 'txtDrawerShkpMall'", TextView.class);
    // The close control is a ResizeableTextView, so the layout must declare that exact view class
    // for this cast to succeed.
    target.btnCloseBottomSheet = Utils.findRequiredViewAsType(source, R.id.btnCloseBottomSheet, "field 'btnCloseBottomSheet'", ResizeableTextView.class);
    target.btnShare = Utils.findRequiredViewAsType(source, R.id.btnShare, "field 'btnShare'", ImageButton.class);
    target.btnNearbyAmenities = Utils.findRequiredViewAsType(source, R.id.btnNearbyAmenities, "field 'btnNearbyAmenities'", ImageButton.class);
  }

  @Override
  public void unbind() {
    // Copies the target into a local and nulls the field before clearing, so an unbind that is
    // repeated hits the null check instead of clearing fields twice.
    MainActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling each field lets the activity drop its references to the old views.
    target.drawerLayout = null;
    target.toolbarHeader = null;
    target.searchViewMain = null;
    target.bottomSheet = null;
    target.txtSheetPoiName = null;
    target.txtSheetPoiCategory = null;
    target.txtPoiSheetPoiAddress = null;
    target.txtVersionName = null;
    target.imgSheetPoiImg = null;
    target.btnSheetNavigate = null;
    target.tabLayoutDrawerLanguage = null;
    target.tabLayoutSearch = null;
    target.seekBarTextSize = null;
    target.viewPagerSearchResults = null;
    target.btnCallSupport = null;
    target.btnGotoShkpApp = null;
    target.txtDrawerCallSupport = null;
    target.txtDrawerShkpMall = null;
    target.btnCloseBottomSheet = null;
    target.btnShare = null;
    target.btnNearbyAmenities = null;
  }
}
