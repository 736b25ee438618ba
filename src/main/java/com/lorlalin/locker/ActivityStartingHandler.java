/*
 * Decides, for each foreground activity reported by a monitor thread, whether to cover it with
 * AppBlockerActivity. The handler holds the logged-in user's approved-app list, loaded from
 * UserAccountController through setApprovedApplications(). The two-argument callback checks that
 * list. The three-argument callback ignores it and blocks everything outside a few system
 * packages. Both callbacks synchronize on the handler and block by starting AppBlockerActivity as
 * a new task, with the locked package and class passed as extras.
 */
package com.lorlalin.locker;

import android.content.Context;
import android.content.Intent;

import com.lorlalin.account.AppBlockerActivity;
import com.lorlalin.account.UserAccountController;

import org.json.JSONArray;
import org.json.JSONException;

public class ActivityStartingHandler implements ActivityStartingListener { 
		
	    
	    /**
	     * Used both to read this app's own package name and to start the blocker activity, so it
	     * must be able to start activities with FLAG_ACTIVITY_NEW_TASK.
	     */
	    private final Context mContext;

	    /**
	     * Stays null until setApprovedApplications() runs. The two-argument onActivityStarting
	     * loops over it, so that method must be called first.
	     */
	    private JSONArray approvedApplications; 

	    public JSONArray getApprovedApplications() {
			return approvedApplications ;
		}

	    /**
	     * Reloads the list from the account store on each call, so a change of logged-in user
	     * needs another call.
	     */
	    public void setApprovedApplications() {
	    	
			 approvedApplications = populateApprovedApps( mContext );
		}

	    /**
	     * Compared exactly against the reported class name, so the blocker itself only passes when
	     * the reported class is this exact string.
	     */
	    private final String lockScreenActivityName ;
	    
	    public ActivityStartingHandler(final Context context) {
	        this.mContext = context;
	        lockScreenActivityName = ".AppBlockerActivity";
	    }

	    /**
	     * Assigns the field as a side effect and also returns it. The setter then assigns the same
	     * array again.
	     */
	    private JSONArray populateApprovedApps(Context context) {
	    	 try {
		    	 String user = UserAccountController.getInstance().getLoggedInUser(context);
			         approvedApplications=UserAccountController.getInstance().getUserApprovedApps(context,user);  
		    } catch (JSONException e) {
				e.printStackTrace();
				// An unreadable list approves nothing, so the monitor keeps blocking.
				approvedApplications = new JSONArray();
		    }
	    	 return approvedApplications;
		}     

	    @Override
	    public void onActivityStarting(final String packageName, final String className) {
	        synchronized (this) {
	            // For this app's own package, every activity except the lock screen is blocked.
	            // Execution then continues into the checks below.
	            if (packageName.equals(mContext.getPackageName())) {
	                if (className.equals(lockScreenActivityName)) {
	                    return;
	                } else {
	                	blockActivity(packageName, className);
	                }
	            }

	            // Settings activities other than the two widget screens fall through to the
	            // approved-list check.
	            if (packageName.equals("com.android.settings")) {
	                if (className.equals("com.android.settings.AppWidgetPickActivity")
	                        || className.equals("com.android.settings.AllowBindAppWidgetActivity")) {
	                    return;
	                }

	            } else if (packageName.equals("com.google.android.googlequicksearchbox")
	                    || packageName.equals("com.android.quicksearchbox")) {
	                return;
	            } else if (packageName.equals("com.android.phone")) {
	                return;
	            } else if (packageName.equals("android")
	                    && className.equals("com.android.internal.app.ResolverActivity")) {
	                return;
	            }

	            // Matches on the exact package_name field of each entry. An entry that throws
	            // JSONException is logged and skipped, so one bad entry does not stop later
	            // matches.
	            boolean approved = false;
	            for (int i = 0; i < approvedApplications.length(); i++) {
					try {
						if (approvedApplications.getJSONObject(i).getString("package_name").equals(packageName)) {
	                        approved = true;
	                        break;
	                    }
					} catch (JSONException e) {
						e.printStackTrace();
					}
	            }
	            if (!approved) {
	                blockActivity(packageName, className);
	            }
	        }
	    }
	    
	    
	    @Override
	    public void onActivityStarting(final String packageName, final String className,final boolean blockAllApps) {
	        synchronized (this) {
	            // Unlike the two-argument callback, no approved list is consulted here. Only the
	            // phone app, the services package and the system app chooser are let through.
	            if (packageName.equals(mContext.getPackageName())) {
	                if (className.equals(lockScreenActivityName)) {
	                    return;
	                } else {
	                	blockActivity(packageName, className,blockAllApps);
	                }
	            }
	           
	            
	            else if ((packageName.equals("com.android.phone")) ||(packageName.equals("com.google.android.gsf")) || (packageName.equals("android")
	                    && className.equals("com.android.internal.app.ResolverActivity"))) {
	                return;
	            }
	            else {
	            	// Each other package is blocked, including every settings screen.
	            	blockActivity(packageName, className,blockAllApps);
	            }
	        }
	    }

	    /**
	     * Adds the BLOCK_ALL_APPS extra so the blocker knows which mode sent it.
	     */
	    private void blockActivity(final String lockedPackage, final String lockedClass,final boolean blockAllApps) {
	        Intent lockIntent = new Intent(mContext, AppBlockerActivity.class);
	        // Needed because mContext is a Service, which has no task to start an activity into.
	        lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        lockIntent.putExtra("locked activity name", lockedClass).putExtra("locked package name",lockedPackage).putExtra("BLOCK_ALL_APPS",blockAllApps);
	        
	        mContext.startActivity(lockIntent);
	        
	    }
	    private void blockActivity(final String lockedPackage, final String lockedClass) {
	        Intent lockIntent = new Intent(mContext, AppBlockerActivity.class);
	        lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        lockIntent.putExtra("locked activity name", lockedClass).putExtra("locked package name",lockedPackage);
	        
	        mContext.startActivity(lockIntent);
	        
	    }

}
