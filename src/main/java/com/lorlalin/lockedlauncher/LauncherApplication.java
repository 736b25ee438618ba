package com.lorlalin.lockedlauncher;

import android.app.Application;

public class LauncherApplication extends Application {
    private LauncherProvider mLauncherProvider;

    void setLauncherProvider(LauncherProvider provider) {
        mLauncherProvider = provider;
    }

    public LauncherProvider getLauncherProvider() {
        return mLauncherProvider;
    }
}
