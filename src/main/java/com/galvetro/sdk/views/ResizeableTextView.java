package com.galvetro.sdk.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

import com.galvetro.sdk.LocaleHelper;

/**
 * A TextView sized by the displayed text size preference (com.galvetro.sdk.displayedTextSize, in
 * the default shared preferences beside the language): a percentage of the size given in the
 * layout, 100 while unset. Changes of the preference resize the view while it is attached.
 */
public class ResizeableTextView extends AppCompatTextView implements SharedPreferences.OnSharedPreferenceChangeListener {
    public static final String KEY_TEXT_SIZE = "com.galvetro.sdk.displayedTextSize";

    private final float baseTextSize;

    public ResizeableTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public ResizeableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        baseTextSize = getTextSize();
        applyTextSize();
    }

    private void applyTextSize() {
        int percent = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt(KEY_TEXT_SIZE, 100);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * percent / 100f);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        LocaleHelper.registerPreferenceChangeListener(getContext(), this);
        applyTextSize();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        LocaleHelper.unregisterPreferenceChangeListener(getContext(), this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (KEY_TEXT_SIZE.equals(key)) {
            applyTextSize();
        }
    }
}
