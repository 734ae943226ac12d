/*
 * Holds the map fragment and root view that a panel such as ArNavigationPanel reads through
 * protected fields.
 */
package com.galvetro.sdk;

import android.view.View;

/**
 * Basic panel state
 */
abstract class BasePanel {
    protected CustomMapFragment fragment;
    protected View view;

    public BasePanel(CustomMapFragment fragment, View view) {
        this.fragment = fragment;
        this.view = view;
    }
}
