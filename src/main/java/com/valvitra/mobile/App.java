/*
 * Hands this Application to ChannelAvatars.init each time the app is created, after the
 * framework's own setup.
 */
package com.valvitra.mobile;

import android.app.Application;

import com.valvitra.mobile.ui.common.ChannelAvatars;

public final class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ChannelAvatars.init(this);
    }
}
