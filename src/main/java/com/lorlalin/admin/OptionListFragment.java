/*
 * Shows a fixed three-row menu (USERS, SETTINGS, APPS) in a list fragment and reports which row
 * was picked to the hosting activity. onAttach requires that activity to implement
 * OnItemSelectedListener. onActivityCreated builds the rows as JSON objects holding a label and a
 * drawable id and hands them to the inner Adapter. onStart simulates a tap on row 0 so a row is
 * selected from the start. Each tap on a different row rebuilds the rows with that row's pressed
 * icon, records the position that getView reads to mark the selected row, and notifies the
 * listener.
 */
package com.lorlalin.admin;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlalin.lockedlauncher.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OptionListFragment extends ListFragment {

	/**
	 * Set in onAttach and cleared in onDetach; onListItemClick calls it without a null check, so
	 * clicks are only expected while attached.
	 */
	private OnItemSelectedListener listener;
	Adapter listAdapter;
	/**
	 * The Adapter keeps this same list object as its data field, so setOptionListItemOnClick's
	 * clear-and-refill through listAdapter.data changes what this field holds too.
	 */
	List<JSONObject> listOfJsonObject;
	/**
	 * Null until the first click, which is how onListItemClick tells the first selection apart
	 * from a repeat; getView compares each row position against it.
	 */
	Integer currentSelectedPosition;
	
	public interface OnItemSelectedListener {
		public void onListItemSelected(int index);
	}

    TextView labelView = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The transparent cache hint and selector hide the list's built-in press highlight, so the
        // only visible selection is the setSelected state that getView applies.
        getListView().setDivider(getActivity().getResources().getDrawable(R.drawable.settings_divider));
        getListView().setDividerHeight(1); 
        getListView().setCacheColorHint(android.R.color.transparent);
        getListView().setSelector(android.R.color.transparent);
        /* Initilize list of options as JSON */
        listOfJsonObject = new ArrayList<JSONObject>();
        // Each row object has two keys: "name" (the label text) and "image" (a drawable resource
        // id). getView reads them back with getString and getInt.
        JSONObject jsonObjectForUsers = new JSONObject();
        JSONObject jsonObjectForGeneralSettings = new JSONObject();
        JSONObject jsonObjectForApps = new JSONObject();

        try {
            jsonObjectForUsers.put("name", "USERS");
            jsonObjectForUsers.put("image", R.drawable.ico_users_nor);
            jsonObjectForGeneralSettings.put("name", "SETTINGS");
            jsonObjectForGeneralSettings.put("image", R.drawable.ico_settings_nor);
            jsonObjectForApps.put("name", "APPS");
            jsonObjectForApps.put("image", R.drawable.ico_apps_nor);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The order of these additions fixes the positions: 0 is USERS, 1 is SETTINGS and 2 is
        // APPS. setOptionListItemOnClick and the listener's index both depend on this mapping.
        listOfJsonObject.add(jsonObjectForUsers);
        listOfJsonObject.add(jsonObjectForGeneralSettings);
        listOfJsonObject.add(jsonObjectForApps);

        /* Set adapter */
        listAdapter = new Adapter(getActivity(), R.layout.list_view, listOfJsonObject);
        setListAdapter(listAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();
//        Simulate a tap on the first item
        getListView().performItemClick(getListView(), 0, 0);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Both branches run the same three steps. A tap on the row that is already selected falls
        // through both and is ignored, so the listener hears each change only once.
        if (currentSelectedPosition == null) {
        	 currentSelectedPosition = position;   
        	 setOptionListItemOnClick(position);
        	 listener.onListItemSelected(position);
        } else if (currentSelectedPosition != position) {
        	currentSelectedPosition = position;
        	setOptionListItemOnClick(position);
        	listener.onListItemSelected(position); 
        }
    }

    /**
     * Rebuilds all three rows so that only the row at position uses its pressed icon. For example,
     * position 1 gives USERS normal, SETTINGS pressed and APPS normal. The adapter's list is
     * cleared and refilled in place, then notifyDataSetChanged redraws it. Positions other than 0
     * to 2 change nothing.
     */
    public void setOptionListItemOnClick (int position) {

    	if (position == 0) {
    		JSONObject jsonObjectForUsers = new JSONObject();
    		JSONObject jsonObjectForGeneralSettings = new JSONObject();
    		JSONObject jsonObjectForApps = new JSONObject();
    		try {
    			
    			
    			jsonObjectForUsers.put("name", "USERS");
    			jsonObjectForUsers.put("image", R.drawable.ico_users_pressed);
    			jsonObjectForGeneralSettings.put("name", "SETTINGS");
    			jsonObjectForGeneralSettings.put("image", R.drawable.ico_settings_nor);
    			jsonObjectForApps.put("name", "APPS");
    			jsonObjectForApps.put("image", R.drawable.ico_apps_nor);

    		} catch (JSONException e) {
    			e.printStackTrace();
    		}
    		listAdapter.data.clear();
    		listAdapter.data.add(jsonObjectForUsers);
    		listAdapter.data.add(jsonObjectForGeneralSettings);
    		listAdapter.data.add(jsonObjectForApps);
    		listAdapter.notifyDataSetChanged();    		
    	} else if (position == 1) {

    		JSONObject jsonObjectForUsers = new JSONObject();
    		JSONObject jsonObjectForGeneralSettings = new JSONObject();
    		JSONObject jsonObjectForApps = new JSONObject();
    		try {

    			jsonObjectForUsers.put("name", "USERS");
    			jsonObjectForUsers.put("image", R.drawable.ico_users_nor);
    			jsonObjectForGeneralSettings.put("name", "SETTINGS");
    			jsonObjectForGeneralSettings.put("image", R.drawable.ico_settings_pressed);
    			jsonObjectForApps.put("name", "APPS");
    			jsonObjectForApps.put("image", R.drawable.ico_apps_nor);

    		} catch (JSONException e) {
    			e.printStackTrace();
    		}
    		listAdapter.data.clear();
    		listAdapter.data.add(jsonObjectForUsers);
    		listAdapter.data.add(jsonObjectForGeneralSettings);
    		listAdapter.data.add(jsonObjectForApps);
    		listAdapter.notifyDataSetChanged();


    	} 
    	// Here the check is a separate if rather than an else-if. A position can match only one of
    	// the three values, so the outcome is the same.
    	if (position == 2) {
    		JSONObject jsonObjectForUsers = new JSONObject();
    		JSONObject jsonObjectForGeneralSettings = new JSONObject();
    		JSONObject jsonObjectForApps = new JSONObject();
    		try {

    			jsonObjectForUsers.put("name", "USERS");
    			jsonObjectForUsers.put("image", R.drawable.ico_users_nor);
    			jsonObjectForGeneralSettings.put("name", "SETTINGS");
    			jsonObjectForGeneralSettings.put("image", R.drawable.ico_settings_nor);
    			jsonObjectForApps.put("name", "APPS");
    			jsonObjectForApps.put("image", R.drawable.ico_apps_pressed);

    		} catch (JSONException e) {
    			e.printStackTrace();
    		}
    		listAdapter.data.clear();
    		listAdapter.data.add(jsonObjectForUsers);
    		listAdapter.data.add(jsonObjectForGeneralSettings);
    		listAdapter.data.add(jsonObjectForApps);
    		listAdapter.notifyDataSetChanged();

    	}  	

    }  

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Enforces the host contract at attach time. A host that does not implement the interface
        // fails right away with a ClassCastException carrying its own toString, instead of failing
        // on the first click.
        if (activity instanceof OnItemSelectedListener)
            listener = (OnItemSelectedListener) activity;
        else {
            throw new ClassCastException(activity.toString()
                    + " must implemenet MyListFragment.OnItemSelectedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference once detached, so the fragment does not keep the activity
        // alive.
        listener = null;
    }

    /**
     * Caches the child views looked up from one inflated row, stored as that row view's tag so a
     * recycled view skips findViewById.
     */
    static class ViewHolder {
        ImageView ivAppIcon;
        TextView tvAppName;
        View vSelectedTab;
        int position;
    }
    // Class for Adapter
    class Adapter extends BaseAdapter {

        int resId;
        List<JSONObject> data;
        Context mContext;

        /**
         * The int argument is inflated as the row layout in getView; the list is stored by
         * reference, not copied.
         */
        public Adapter(Context context, int textViewResourceId, List<JSONObject> objects) {
            resId = textViewResourceId;
            this.data = objects;
            mContext = context;
        }

        public int getCount() {
            return data.size();
        }

        public Object getItem(int position) {

            return data.get(position);
        }

        /**
         * Row ids are simply positions, since the three rows have no other identity.
         */
        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            final JSONObject jsonObject = data.get(position);
            final ViewHolder holder;
            // A new row view is inflated only when the list offers no recycled one. setTag
            // attaches the holder so that the else branch can recover it later.
            if (convertView == null) {
					convertView = LayoutInflater.from(mContext).inflate(resId, parent, false);
					holder = new ViewHolder();
					holder.ivAppIcon = (ImageView) convertView.findViewById(R.id.icon);
					holder.tvAppName = (TextView) convertView.findViewById(R.id.label);
					holder.vSelectedTab = (View) convertView.findViewById(R.id.selectedItemView);
					convertView.setTag(holder);
            } else {
            	 holder = (ViewHolder) convertView.getTag();
            }
            try {
                holder.tvAppName.setText(jsonObject.getString("name"));
                holder.ivAppIcon.setImageResource(jsonObject.getInt("image"));
                // Both branches set the selected state explicitly, because a recycled view may
                // still carry the selected state of the row it showed before.
                if (position == currentSelectedPosition) {
    				holder.tvAppName.setSelected(true);
    				holder.vSelectedTab.setSelected(true);
    			} else {
    				holder.tvAppName.setSelected(false);
    				holder.vSelectedTab.setSelected(false);
    			} 
            } catch (Exception e) {

                e.printStackTrace();
            }

            return convertView;
        }

    }

}
