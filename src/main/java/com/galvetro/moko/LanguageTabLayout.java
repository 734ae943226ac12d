/*
 * A TabLayout whose tabs each show their title in a custom text view, coloured one way for the
 * selected tab and another way for the rest. After inflation every tab gets that view and its
 * colours, and a tab-selection listener recolours the old and new tab on each change. The view
 * also listens to shared preference changes through LocaleHelper and rebuilds the tab texts and
 * colours when the displayed text size key changes; both listeners are dropped on detach and added
 * back on attach.
 */
package com.galvetro.moko;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.widget.TextView;

import com.galvetro.sdk.LocaleHelper;
import com.galvetro.yoho.R;
import com.google.android.material.tabs.TabLayout;

/**
 * Class for improving the language switch UI.
 */

public class LanguageTabLayout extends TabLayout implements SharedPreferences.OnSharedPreferenceChangeListener {


    // recolours the tab text when the selected tab changes
    final OnTabSelectedListener tabSelectedListener = new OnTabSelectedListener () {

        // Scratch reference only: each callback looks the view up afresh, so nothing carries over
        // between calls.
        TextView textView;

        // onTabUnselected and onTabSelected assume each tab already holds the tab_text_view view,
        // which updateTabTextColors sets up before this listener is added.
        @Override
        public void onTabUnselected (Tab tab) {
            textView = tab.getCustomView().findViewById(R.id.tab_text_view);
            textView.setTextColor(normalTextColor);
        }

        @Override
        public void onTabSelected (final Tab tab) {
            textView = tab.getCustomView().findViewById(R.id.tab_text_view);
            textView.setTextColor(selectedTextColor);
        }

        @Override
        public void onTabReselected (Tab tab) {

        }
    };
    /**
     * Resolved colour values, read once from resources in each constructor.
     */
    int selectedTextColor;
    int normalTextColor;

    public LanguageTabLayout (Context context) {
        super(context);
        loadTextColors();
    }

    public LanguageTabLayout (Context context, AttributeSet attrs) {
        super(context, attrs);
        loadTextColors();
    }

    public LanguageTabLayout (Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadTextColors();
    }

    /**
     * Gives every tab the language_tab_text layout if it has none, copies the tab title into its
     * text view with the normal colour, then paints the selected tab with the selected colour.
     * Running it again only refreshes the texts and colours.
     */
    private void updateTabTextColors () {
        final int tabCount = getTabCount();
        for (int i = 0; i < tabCount; ++i) {
            Tab tab = getTabAt(i);
            if (tab.getCustomView() == null) {
                tab.setCustomView(R.layout.language_tab_text);
            }
            TextView textView = tab.getCustomView().findViewById(R.id.tab_text_view);
            textView.setText(tab.getText());
            textView.setTextColor(normalTextColor);
        }

        TextView textView = getTabAt(getSelectedTabPosition()).getCustomView().findViewById(R.id.tab_text_view);
        textView.setTextColor(selectedTextColor);
    }

    /**
     * Called from every constructor, so the preference listener is registered from creation,
     * before any attach.
     */
    private void loadTextColors () {
        LocaleHelper.registerPreferenceChangeListener(getContext(), this);
        selectedTextColor = getResources().getColor(R.color.language_tab_text_selected);
        normalTextColor = getResources().getColor(R.color.language_tab_text_normal);
    }

    @Override
    protected void onAttachedToWindow () {
        super.onAttachedToWindow();
        // Takes back the listeners that a detach removed; adding either again is a no-op.
        addOnTabSelectedListener(tabSelectedListener);
        LocaleHelper.registerPreferenceChangeListener(getContext(), this);
    }

    @Override
    protected void onDetachedFromWindow () {
        super.onDetachedFromWindow();
        removeOnTabSelectedListener(tabSelectedListener);
        LocaleHelper.unregisterPreferenceChangeListener(getContext(), this);
    }

    @Override
    protected void onFinishInflate () {
        super.onFinishInflate();
        updateTabTextColors();
        addOnTabSelectedListener(tabSelectedListener);
    }

    @Override
    public void onSharedPreferenceChanged (SharedPreferences sharedPreferences, String key) {
        // Any other preference key is ignored; the key is matched without regard to case.
        if (key.equalsIgnoreCase("com.galvetro.sdk.displayedTextSize")) {
            updateTabTextColors();
        }
    }
}
