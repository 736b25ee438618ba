package com.lorlalin.locker;

public interface ActivityStartingListener {

    /**
     * An activity with {@code packageName} and {@code className} has been
     * started.
     * 
     * @param packageName
     *            package name of the activity started
     * @param className
     *            class name of the activity started
     */
    void onActivityStarting(String packageName, String className);
    void onActivityStarting(String packageName, String className,boolean blockAllApps);
}
