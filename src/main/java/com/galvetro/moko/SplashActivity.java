/*
 * Keeps the splash screen up until the SDK reports that its data update has finished, then opens
 * the first screen and closes itself. onCreate registers this activity as a DataApi callback.
 * onFinished removes the callback and picks the next activity from two saved preferences.
 * onDestroy removes the callback again, in case it is still registered.
 */
package com.galvetro.moko;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.galvetro.sdk.DataApi;
import com.galvetro.sdk.SDK;
import com.galvetro.yoho.R;

public class SplashActivity extends AppCompatActivity implements DataApi.DataUpdateCallback {

    private DataApi dataApi;
    private View frameLayout;

    @SuppressLint("CheckResult")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        frameLayout = findViewById(R.id.frameLayout);

        dataApi = SDK.getInstance().getDataApi();
        dataApi.addDataUpdateCallback(this);
    }

    @Override
    protected void onDestroy() {
        // Also when the update failed or was not over yet, so the SDK keeps no destroyed splash.
        dataApi.removeDataUpdateCallback(this);
        super.onDestroy();
    }

    @Override
    public void onFailed() {
    }

    @Override
    public void onFinished() {

        // Posting through the view runs the navigation on the UI thread.
        frameLayout.post(() -> {

            dataApi.removeDataUpdateCallback(this);

            Intent intent;

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            boolean showGuide = sharedPreferences.getBoolean("guide.showTutorial", true);
            boolean hideActivity = sharedPreferences.getBoolean("guideActivity.shouldBeHidden", false);

            // guide.showTutorial defaults to true, so the tutorial opens until TutorialActivity
            // clears the flag. After that, the main screen opens if the guide is to be hidden, and
            // the location guide otherwise.
            if (showGuide) {
                intent = new Intent(this, TutorialActivity.class);
            }
            else if (hideActivity) {
                intent = new Intent(this, MainActivity.class);
            }
            else {
                intent = new Intent(this, FindLocationGuideActivity.class);
            }

            startActivity(intent);
            finish();
            // Called after finish so the switch fades instead of using the default transition.
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        });
    }

    @Override
    public void onProgress(int percentage) {
    }
}
