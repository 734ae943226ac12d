/*
 * Connects TabSearchFragment's list and not-found text to the views of its inflated layout.
 * ButterKnife.bind in the fragment creates this binding, and onDestroyView unbinds it.
 */
package com.galvetro.moko;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galvetro.yoho.R;

/**
 * View fields are set once in the constructor and cleared once in unbind(). Clearing twice throws.
 */
public class TabSearchFragment_ViewBinding implements Unbinder {
  private TabSearchFragment target;

  public TabSearchFragment_ViewBinding(TabSearchFragment target, View source) {
    this.target = target;

    // Both views are required, so a layout missing either ID fails at bind time.
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
    target.notFoundTextview = Utils.findRequiredViewAsType(source, R.id.not_found_text, "field 'notFoundTextview'", TextView.class);
  }

  @Override
  public void unbind() {
    TabSearchFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.notFoundTextview = null;
  }
}
