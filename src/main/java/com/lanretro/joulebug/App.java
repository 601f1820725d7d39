package com.lanretro.joulebug;

import android.app.Application;

import app.account.AppManager;

/**
 * The application: hands its context to AppManager before any screen starts.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppManager.appContext = this;
    }
}
