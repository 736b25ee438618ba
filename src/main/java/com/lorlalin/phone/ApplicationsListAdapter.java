package com.lorlalin.phone;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlalin.lockedlauncher.R;

import java.util.ArrayList;
import java.util.List;

/**
 * This class holds all the necessary attributes and operations. It provides all
 * the relevant data to the list view.
 * 
 */
public class ApplicationsListAdapter extends BaseAdapter {

    /**
     * Rows shown by the adapter; after changing this list, call notifyDataSetChanged() so the view
     * redraws.
     */
    public List<ApplicationInfo> mApplicationInfoList;

    private Context mContext;

    /**
     * Package names of approved apps; a row shows as selected when its packageName is in this
     * list.
     */
    public List<String>          mApprovedAppsList;

    private PackageManager       mPackageManager;

    public ApplicationsListAdapter(Context c) {

        mContext = c;
        mPackageManager = c.getPackageManager();

        mApplicationInfoList = new ArrayList<ApplicationInfo>();

        mApprovedAppsList = new ArrayList<String>();
    }

    /**
     * @return true if all the icons in the view are selected else returns false
     */
    public boolean isAllSelected() {

        int selected = 0;

        for (ApplicationInfo info : mApplicationInfoList) {
            if (mApprovedAppsList.contains(info.packageName)) {
                selected++;
            }

        }

        // An empty application list returns true (0 == 0); duplicate package names in the approved
        // list don't inflate the count.
        return (mApplicationInfoList.size() == selected ? true : false);
    }

    @Override
    public int getCount() {

        return mApplicationInfoList.size();
    }

    @Override
    public Object getItem(int position) {

        return mApplicationInfoList.get(position);
    }

    @Override
    public long getItemId(int position) {

        // The position doubles as the id, so ids don't stay with an app when the list changes.
        return position;
    }

    // This is called for every new icon added to the view
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ApplicationInfo entry = mApplicationInfoList.get(position);
        ViewHolder holder;

        // Reuse the recycled view when one is available
        if (convertView == null) {
            // set up the grid item
            convertView = LayoutInflater.from(mContext).inflate(R.layout.mobile_apps_item_layout, null);

            // set view holder pattern
            holder = new ViewHolder();

            holder.mAppIcon = (ImageView) convertView.findViewById(R.id.appIcon);
            holder.mAppName = (TextView) convertView.findViewById(R.id.appName);

            convertView.setTag(holder);
        } else {
            // Only views inflated above carry a ViewHolder tag, so recycled views can be cast
            // safely.
            holder = (ViewHolder) convertView.getTag();
        }

        // Check if already present in the approved apps list
        if (mApprovedAppsList.contains(entry.packageName)) {
            // If yes set the selector background
            holder.mAppIcon.setBackgroundResource(R.drawable.mobile_apps_selector);

            // Both branches reset background and selected state, because a recycled view keeps
            // whatever the previous row set.
            convertView.setSelected(true);
        } else {
            // remove the background, if not in approved apps list
            holder.mAppIcon.setBackgroundColor(Color.TRANSPARENT);
            convertView.setSelected(false);
        }

        // Icon and label are loaded from the PackageManager on every bind, not cached.
        holder.mAppIcon.setImageDrawable(entry.loadIcon(mPackageManager));
        holder.mAppName.setText(entry.loadLabel(mPackageManager));

        return convertView;
    }

    // holder pattern to hold the icon and text view
    static class ViewHolder {

        ImageView mAppIcon;

        TextView  mAppName;
    }

}
