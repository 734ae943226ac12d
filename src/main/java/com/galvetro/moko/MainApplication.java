/*
 * Initializes the SDK when the application process starts, building its configuration from string
 * resources: host URL, venue code and four credential values, with mock location disabled.
 */
package com.galvetro.moko;

import android.app.Application;

import com.galvetro.sdk.SDK;
import com.galvetro.sdk.SDKConfig;
import com.galvetro.yoho.R;

public class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        // Application.onCreate runs before any activity starts, so later SDK.getInstance() calls
        // in the screens find the SDK already configured.
        SDK.initialize(this, new SDKConfig.Builder()
                .withBaseHostUrl(getString(R.string.base_host_url))
                .withVenueCode(getString(R.string.venue_code))
                .withCredentials(
                        getString(R.string.username),
                        getString(R.string.password),
                        getString(R.string.client_id),
                        getString(R.string.client_secret))
                .withMockLocationMode(SDKConfig.MockLocationMode.Disabled)
                .build());
    }
}
