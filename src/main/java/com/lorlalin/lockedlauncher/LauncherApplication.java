/*
 * Registers the two time-limit receivers at runtime when the process starts, and holds the
 * provider that LauncherProvider hands over from its own onCreate.
 */
package com.lorlalin.lockedlauncher;

import android.app.Application;
import android.content.IntentFilter;

import com.lorlalin.admin.PreSetTimeReceiver;
import com.lorlalin.admin.SetTimeReceiver;

public class LauncherApplication extends Application {
    private LauncherProvider mLauncherProvider;

    @Override
    public void onCreate() {
        super.onCreate();
        // The daily time limit's actions hold a space, which a manifest's intent filter may not.
        registerReceiver(new SetTimeReceiver(), new IntentFilter("Set Time"));
        registerReceiver(new PreSetTimeReceiver(), new IntentFilter("Pre Set Time"));
    }

    void setLauncherProvider(LauncherProvider provider) {
        mLauncherProvider = provider;
    }

    /**
     * Null until setLauncherProvider is called, which LauncherProvider does in its onCreate.
     */
    public LauncherProvider getLauncherProvider() {
        return mLauncherProvider;
    }
}
