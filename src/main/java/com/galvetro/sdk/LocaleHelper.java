package com.galvetro.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.galvetro.sdk.data.db.realm.Translatable;

import java.util.Locale;

/**
 * The language venue texts are shown in: en, zh_tw or zh_cn, kept in the default shared
 * preferences under com.galvetro.sdk.displayedLanguage (en while unset). The text size preference
 * com.galvetro.sdk.displayedTextSize lives in the same preferences, so a registered listener hears
 * both keys.
 */
public class LocaleHelper {
    private static final String KEY_DISPLAYED_LANGUAGE = "com.galvetro.sdk.displayedLanguage";

    /**
     * The chosen language as the venue data keys it (zh_tw) or, without underscore, as a language
     * tag (zh-tw).
     */
    public static String getLanguageCode(Context context, boolean underscore) {
        String code = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_DISPLAYED_LANGUAGE, "en");
        return underscore ? code : code.replace('_', '-');
    }

    /**
     * Resources for the chosen language.
     */
    public static Resources getResources(Context context) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(Locale.forLanguageTag(getLanguageCode(context, false)));
        return context.createConfigurationContext(configuration).getResources();
    }

    /**
     * The text of the chosen language; null when there is no text.
     */
    public static String getName(Context context, Translatable name) {
        if (name == null) {
            return null;
        }
        switch (getLanguageCode(context, true)) {
            case "zh_tw":
                return name.getZhTw();
            case "zh_cn":
                return name.getZhCn();
            default:
                return name.getEn();
        }
    }

    public static void registerPreferenceChangeListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(listener);
    }

    public static void unregisterPreferenceChangeListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        PreferenceManager.getDefaultSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(listener);
    }
}
