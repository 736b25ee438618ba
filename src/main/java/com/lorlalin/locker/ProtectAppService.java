/*
 * Runs a background thread that polls the top running task, tracks how long each package stays in
 * front, and passes each foreground activity to an ActivityStartingHandler. The mode comes from
 * the BLOCK_ALL_APPS extra of the start intent and is kept in a static field read by the thread.
 * Each onStartCommand interrupts the previous thread and builds a new handler. Only when
 * BLOCK_ALL_APPS is false does the new handler load the approved list. Time spent in front is
 * stored in seconds through UserAccountController.
 */
package com.lorlalin.locker;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.lorlalin.account.UserAccountController;

import java.util.HashMap;
import java.util.Map;

public class ProtectAppService extends Service {

    private static String TAG = "ProtectAppService";
    /**
     * The package whose time is currently being counted. Counting starts with the launcher.
     */
    private String currentAppName ="com.lorlalin.lockedlauncher";
    private long startTime;
    private long endTime =0;
    /**
     * Static, so the value from the latest start intent also reaches a thread started by an
     * earlier instance.
     */
    private static boolean BLOCK_ALL_APPS=false;
    /**
     * Only ever receives the launcher's initial zero entry. Durations are stored in
     * UserAccountController instead.
     */
    private Map<String, Long> mAppVsDurationMap =new HashMap<String,Long>();
    private final long NANO_VAL=1000000000;
    
    private UserAccountController mUAC=null;
    
    @Override
    public IBinder onBind(final Intent arg0) {
        return null;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Stoping PROTECTOR");
        if (mThread != null) {
            mThread.interrupt();
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        Log.i(TAG, "Starting PROTECTOR");
        mUAC=UserAccountController.getInstance();
        // A null intent keeps the previous mode instead of resetting it to false.
        if (intent!=null) {
        	BLOCK_ALL_APPS=intent.getBooleanExtra("BLOCK_ALL_APPS", false);
        }
        
        startMonitorThread((ActivityManager) getSystemService(ACTIVITY_SERVICE));
               
        
        // Asks the system to restart the service with the last intent, so the mode survives a
        // process kill.
        return START_REDELIVER_INTENT;
    }

    /**
     * Static, so a later service instance can still interrupt the thread started by an earlier
     * one.
     */
    private static Thread mThread;

    private void startMonitorThread(final ActivityManager am) {
        if (mThread != null) {
            mThread.interrupt();
        }
        ActivityStartingHandler activityListener = new ActivityStartingHandler(this);
        // With blocking of all apps on, the list stays null. The thread then only calls the
        // three-argument callback, which never reads it.
        if(!BLOCK_ALL_APPS)
        	activityListener.setApprovedApplications();
 
        mThread=new MonitorLogThread(activityListener, am);
        mThread.start();
    }

    private class MonitorLogThread extends Thread {
        /**
         * The interface back into the top level class that receives information
         * about activities being started
         */
        ActivityStartingListener mListener;

        /** The activity manager that is queried for the top activity */
        ActivityManager activityManager;

        public MonitorLogThread(final ActivityStartingListener listener, final ActivityManager am) {
            super();
            this.mListener = listener;
            this.activityManager = am;
        }
       
        @Override
        public void run() {
            try {
            	startTime=System.nanoTime();
            	mAppVsDurationMap.put("com.lorlalin.lockedlauncher" , 0L);
                while (!isInterrupted()) {
                    @SuppressWarnings("deprecation")
                    ComponentName componentInfo = activityManager.getRunningTasks(1).get(0).topActivity;
                    
                    // foreground app changed
                    if(!currentAppName.equals(componentInfo.getPackageName())) {                    

                    	
                    	// Nanoseconds spent in the previous package since startTime.
                    	endTime=(System.nanoTime()-startTime);
                    	// On the first switch away from an unseen package, only a zero entry is
                    	// written. currentAppName and startTime stay the same, so the next poll
                    	// sees the switch again and adds the full elapsed time.
                    	if(!mUAC.isAppEntryAvailable(currentAppName)){
                    		mUAC.addToStatistics(currentAppName,0L);// insert first entry for the current app.
                    	}
                    	else {
                    		// Example: a stored 30 s plus 4.5e9 ns elapsed gives 34.5e9 ns.
                    		// Integer division then stores 34 s, dropping the fraction.
                    		endTime+=mUAC.getAppDuration(currentAppName)*NANO_VAL;
                    		mUAC.addToStatistics(currentAppName,(endTime/NANO_VAL));//convert to seconds.
                    		startTime=System.nanoTime();	
                    		currentAppName=componentInfo.getPackageName();                    		
                    	}
                    	                    	

                    }
                    
                    // Packages containing "com.lorlalin" are never passed to the handler in either
                    // mode.
                    if (mListener != null && BLOCK_ALL_APPS) {
                    	//check if currently running app is our approved one, then not to dispatch the call to blocker. 
                    	if(!componentInfo.getPackageName().contains("com.lorlalin"))
                    		mListener.onActivityStarting(componentInfo.getPackageName(), componentInfo.getClassName(),BLOCK_ALL_APPS);
                    } 
                    else {
                    	if(mListener != null && !componentInfo.getPackageName().contains("com.lorlalin")) {
                    		mListener.onActivityStarting(componentInfo.getPackageName(), componentInfo.getClassName());
                    	}
                    }

                }
            } catch (Exception e) {
                // Any exception, such as an empty task list from get(0), ends the loop. Polling
                // resumes only on the next onStartCommand.
                e.printStackTrace();
            }
        }
    }
}
