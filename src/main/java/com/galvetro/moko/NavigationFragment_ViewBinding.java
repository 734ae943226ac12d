/*
 * Binds NavigationFragment's seven view fields to views found by ID in the fragment's inflated
 * layout, and clears them on unbind. It is created through ButterKnife.bind(this, view) in the
 * fragment's onCreateView, so the fields are set before any listener there uses them. unbind nulls
 * the target first, so a second call throws IllegalStateException.
 */
package com.galvetro.moko;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galvetro.yoho.R;

public class NavigationFragment_ViewBinding implements Unbinder {
  private NavigationFragment target;

  public NavigationFragment_ViewBinding(NavigationFragment target, View source) {
    this.target = target;

    // Each lookup fails if the ID is missing from fragment_navigation or the view has another
    // type, so that layout must contain all seven views.
    target.toolbarHeader = Utils.findRequiredViewAsType(source, R.id.toolbarHeader, "field 'toolbarHeader'", Toolbar.class);
    target.btnStartNavigation = Utils.findRequiredViewAsType(source, R.id.btnStartNavigation, "field 'btnStartNavigation'", Button.class);
    target.editNavOrigin = Utils.findRequiredViewAsType(source, R.id.editNavOrigin, "field 'editNavOrigin'", EditText.class);
    target.editNavDestination = Utils.findRequiredViewAsType(source, R.id.editNavDestination, "field 'editNavDestination'", EditText.class);
    target.imgSwapOriginDestination = Utils.findRequiredViewAsType(source, R.id.imgSwapOriginDestination, "field 'imgSwapOriginDestination'", ImageButton.class);
    target.viewSearchResultForOrigin = Utils.findRequiredViewAsType(source, R.id.viewSearchResultForOrigin, "field 'viewSearchResultForOrigin'", RecyclerView.class);
    target.viewSearchResultForDestination = Utils.findRequiredViewAsType(source, R.id.viewSearchResultForDestination, "field 'viewSearchResultForDestination'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    // Taking a local copy and nulling the field first means a repeated unbind hits the null check.
    NavigationFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // From here until the next bind, the fragment's view fields are null.
    target.toolbarHeader = null;
    target.btnStartNavigation = null;
    target.editNavOrigin = null;
    target.editNavDestination = null;
    target.imgSwapOriginDestination = null;
    target.viewSearchResultForOrigin = null;
    target.viewSearchResultForDestination = null;
  }
}
