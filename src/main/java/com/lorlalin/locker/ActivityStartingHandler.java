package com.lorlalin.locker;

import android.content.Context;
import android.content.Intent;

import com.lorlalin.account.AppBlockerActivity;
import com.lorlalin.account.UserAccountController;

import org.json.JSONArray;
import org.json.JSONException;

public class ActivityStartingHandler implements ActivityStartingListener { 
		
	    
	    private final Context mContext;

	    private JSONArray approvedApplications; 

	    public JSONArray getApprovedApplications() {
			return approvedApplications ;
		}

	    public void setApprovedApplications() {
	    	
			 approvedApplications = populateApprovedApps( mContext );
		}

	    private final String lockScreenActivityName ;
	    
	    public ActivityStartingHandler(final Context context) {
	        this.mContext = context;
	        lockScreenActivityName = ".AppBlockerActivity";
	    }

	    private JSONArray populateApprovedApps(Context CONTEXT) {
	    	 try {
		    	 String user = UserAccountController.getInstance().getLoggedInUser(CONTEXT);
			         approvedApplications=UserAccountController.getInstance().getUserApprovedApps(CONTEXT,user);  
		    } catch (JSONException e) {
				e.printStackTrace();
				// An unreadable list approves nothing, so the monitor keeps blocking.
				approvedApplications = new JSONArray();
		    }
	    	 return approvedApplications;
		}     

	    @Override
	    public void onActivityStarting(final String packageName, final String mClassName) {
	        synchronized (this) {
	            if (packageName.equals(mContext.getPackageName())) {
	                if (mClassName.equals(lockScreenActivityName)) {
	                    return;
	                } else {
	                	blockActivity(packageName, mClassName);
	                }
	            }

	            if (packageName.equals("com.android.settings")) {
	                if (mClassName.equals("com.android.settings.AppWidgetPickActivity")
	                        || mClassName.equals("com.android.settings.AllowBindAppWidgetActivity")) {
	                    return;
	                }

	            } else if (packageName.equals("com.google.android.googlequicksearchbox")
	                    || packageName.equals("com.android.quicksearchbox")) {
	                return;
	            } else if (packageName.equals("com.android.phone")) {
	                return;
	            } else if (packageName.equals("android")
	                    && mClassName.equals("com.android.internal.app.ResolverActivity")) {
	                return;
	            }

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
	                blockActivity(packageName, mClassName);
	            }
	        }
	    }
	    
	    
	    @Override
	    public void onActivityStarting(final String packageName, final String mClassName,final boolean blockAllApps) {
	        synchronized (this) {
	            if (packageName.equals(mContext.getPackageName())) {
	                if (mClassName.equals(lockScreenActivityName)) {
	                    return;
	                } else {
	                	blockActivity(packageName, mClassName,blockAllApps);
	                }
	            }
	           
	            
	            else if ((packageName.equals("com.android.phone")) ||(packageName.equals("com.google.android.gsf")) || (packageName.equals("android")
	                    && mClassName.equals("com.android.internal.app.ResolverActivity"))) {
	                return;
	            }
	            else {
	            	blockActivity(packageName, mClassName,blockAllApps);
	            }
	        }
	    }

	    private void blockActivity(final String lockedPackage, final String lockedClass,final boolean blockAllApps) {
	        Intent lockIntent = new Intent(mContext, AppBlockerActivity.class);
	        lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        lockIntent.putExtra("locked activity name", lockedClass).putExtra("locked package name",lockedPackage).putExtra("BLOCK_ALL_APPS",blockAllApps);;
	        
	        mContext.startActivity(lockIntent);
	        
	    }
	    private void blockActivity(final String lockedPackage, final String lockedClass) {
	        Intent lockIntent = new Intent(mContext, AppBlockerActivity.class);
	        lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        lockIntent.putExtra("locked activity name", lockedClass).putExtra("locked package name",lockedPackage);;
	        
	        mContext.startActivity(lockIntent);
	        
	    }

}
