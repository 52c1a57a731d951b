/*
 * Application subclass that leaves startup to its base class and adds a static call that starts
 * the Mobile Ads SDK.
 */
package com.beltavan.boomerangmaker;

import app.BaseApplication;

import android.util.Log;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;

public class MyApplication extends BaseApplication {

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * onCreate does not call this, so the caller chooses when ads start; the completion status is
     * only logged.
     */
    public static void initializeAds(MyApplication application) {
        MobileAds.initialize(application, status -> logInitStatus(status));
    }

    private static void logInitStatus(InitializationStatus initializationStatus) {
        Log.d("MyApplication", "MobileAds initialized: " + initializationStatus);
    }
}
