/*
 * Shows up to two overlay hints in turn, first about the location button and then about missing AR
 * support, and remembers in default shared preferences how each was dismissed. onCreate reads both
 * hint states, shows the first hint still at state 0 or 1, and wires two buttons. Either button
 * records a state through saveHintStates, then moves on to the AR hint or leaves through
 * finishGuide to MainActivity. hintStep tells the two listeners which hint is on screen.
 */
package com.galvetro.moko;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;

import com.galvetro.sdk.ArAvailability;
import com.galvetro.sdk.LocaleHelper;
import com.galvetro.yoho.R;

public class FindLocationGuideActivity extends AppCompatActivity {


    /**
     * Per hint: 0 before any dismissal, 1 after the close icon, 2 after the understand button. The
     * understand button is visible only at state 1, so it is offered from the second showing on,
     * and a hint at 2 is skipped.
     */
    private int arHintState;
    private int locationHintState;
    /**
     * 1 while the location hint is shown and 2 while the AR hint is shown; it stays 1 when neither
     * hint is pending.
     */
    private int hintStep;

    Button btnUnderstandAndNotShowAgain;

    ImageView btnCloseGuideActivity;

    ImageView imgOverlay;

    /**
     * Marks the whole guide hidden only once both hints are at 2, e.g. location pressed through to
     * 2 on a device with AR, where the AR hint defaults to 2; otherwise it only goes to
     * MainActivity, fading between screens.
     */
    private void finishGuide() {
        if (arHintState == 2 && locationHintState == 2) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("guideActivity.shouldBeHidden", true).commit();
        }
        startActivity(new Intent(this, MainActivity.class));
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * commit() writes synchronously, so both states are stored before finishGuide can start the
     * next activity.
     */
    private void saveHintStates() {
        PreferenceManager
                .getDefaultSharedPreferences(this)
                .edit()
                .putInt("guideActivity.locationButton.appearanceTime", locationHintState)
                .putInt("guideActivity.arSupportMessage.appearanceTime", arHintState)
                .commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_location_guide);
        ButterKnife.bind(this);
        final Resources resources = LocaleHelper.getResources(this);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        btnUnderstandAndNotShowAgain.setText(resources.getString(R.string.msg_I_understand));


        locationHintState = prefs.getInt("guideActivity.locationButton.appearanceTime", 0);
        // On devices with AR the AR hint defaults to 2, so it counts as done unless a stored value
        // says otherwise.
        arHintState = prefs.getInt("guideActivity.arSupportMessage.appearanceTime", ArAvailability.isAvailable(this) ? 2 : 0);
        hintStep = 1;

        // The location hint takes priority; the AR hint is shown first only when the location hint
        // is already at 2.
        if (locationHintState <= 1) {
            imgOverlay.setImageDrawable(resources.getDrawable(R.drawable.press_location_overlay, null));
            btnUnderstandAndNotShowAgain.setVisibility(locationHintState == 1 ? View.VISIBLE : View.GONE);
        } else if (arHintState <= 1) {
            hintStep = 2;
            imgOverlay.setImageDrawable(resources.getDrawable(R.drawable.no_ar_support_overlay, null));
            btnUnderstandAndNotShowAgain.setVisibility(arHintState == 1 ? View.VISIBLE : View.GONE);

        }

        // Understand sets the current hint to 2. Example, second launch without AR: location goes
        // 1 → 2, AR at 1 brings up the AR hint, and a second press sets AR to 2 so finishGuide
        // stores the hidden flag.
        btnUnderstandAndNotShowAgain.setOnClickListener(v -> {
            if (hintStep == 1) {
                locationHintState = 2;
            } else {
                arHintState = 2;
            }
            saveHintStates();

            // Move to the AR hint only from the location hint and only while AR is still pending;
            // in every other case the guide ends.
            if (hintStep == 1 && arHintState <= 1) {
                hintStep = 2;
                imgOverlay.setImageDrawable(resources.getDrawable(R.drawable.no_ar_support_overlay, null));
                btnUnderstandAndNotShowAgain.setVisibility(arHintState == 1 ? View.VISIBLE : View.GONE);
            } else {
                finishGuide();
            }
        });
        // Closing sets the current hint to 1 and then takes the same step logic, so on a first
        // launch without AR two closes leave both hints at 1 and the understand button visible on
        // the next run.
        btnCloseGuideActivity.setOnClickListener(v -> {
            if (hintStep == 1) {
                locationHintState = 1;
            } else {
                arHintState = 1;
            }
            saveHintStates();

            if (hintStep == 1 && arHintState <= 1) {
                hintStep = 2;
                imgOverlay.setImageDrawable(resources.getDrawable(R.drawable.no_ar_support_overlay, null));
                btnUnderstandAndNotShowAgain.setVisibility(arHintState == 1 ? View.VISIBLE : View.GONE);
            } else {
                finishGuide();
            }
        });

    }



}
