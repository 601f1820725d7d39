package com.lanretro.joulebug;

import android.app.Application;

import com.lanretro.joulebug.pbj.carebug.R;

import app.account.AppManager;
import app.analytics.LocationHelper;

/**
 * The application: hands its context and the brand of this build to AppManager and starts the
 * location client before any screen starts.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppManager.appContext = this;
        AppManager.setActiveUserId(getString(R.string.brand_id));
        LocationHelper.initLocationClient();
    }
}
