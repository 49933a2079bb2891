/*
 * Initializes the VK SDK once, when the application starts.
 */
package com.zentanix.player;

import android.app.Application;

import com.vk.sdk.VKSdk;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        VKSdk.initialize(this);
    }
}
