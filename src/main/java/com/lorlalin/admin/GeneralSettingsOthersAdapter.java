/*
 * Binds a list of JSONObjects to rows that each show an icon, a short description, a long
 * description and a switch, reusing inflated rows through a ViewHolder stored as the view tag.
 * Each object supplies the keys shortDiscription, image (a drawable resource id), longDiscription
 * and switchState, and item ids are list positions.
 */
package com.lorlalin.admin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.lorlalin.lockedlauncher.R;

import java.util.List;

import org.json.JSONObject;

public class GeneralSettingsOthersAdapter extends BaseAdapter {


	static class ViewHolder {
		ImageView image;
		TextView shortDiscription, longDiscription;
		Switch switchForSettings;
		int position;
	}

	int resourceId;
	Context mContext;
	List<JSONObject> data;

	public GeneralSettingsOthersAdapter(Context context, int textViewResourceId, List<JSONObject> data) {

		resourceId = textViewResourceId;
		this.data = data;
		mContext = context;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {

		return data.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;

		JSONObject jsonObject = data.get(position);

		ViewHolder viewHolder;

		// A new row is inflated without attaching and its child views are cached in the tag; a
		// recycled row reuses those cached views.
		if (convertView == null) {
			LayoutInflater layoutInflater = LayoutInflater.from(mContext);
			view = layoutInflater.inflate(resourceId, parent, false);

			viewHolder = new ViewHolder();

			viewHolder.image = (ImageView) view.findViewById(R.id.image);
			viewHolder.shortDiscription = (TextView) view
					.findViewById(R.id.shortDiscriptionTextView);
			viewHolder.longDiscription = (TextView) view
					.findViewById(R.id.longDiscriptionTextView);
			viewHolder.switchForSettings = (Switch) view.findViewById(R.id.switchForGeneralSettings);
			view.setTag(viewHolder);

		}

		else {

			view = convertView;
			viewHolder = (ViewHolder) view.getTag();
		}

		// Fields are filled in key order. A missing or mistyped key throws, the exception is
		// swallowed, and the fields after it are not set for this row.
		try {
			viewHolder.shortDiscription.setText(jsonObject
					.getString("shortDiscription"));

			viewHolder.image.setImageResource(jsonObject.getInt("image"));
			viewHolder.longDiscription.setText(jsonObject
					.getString("longDiscription"));
			viewHolder.switchForSettings.setChecked(jsonObject.getBoolean("switchState"));

		} catch (Exception e) {

		}

		return view;
	}

}
