package com.lorlalin.admin;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid cells for installed apps: each shows the app's icon above its label.
 */
public class AllAppsAdapter extends BaseAdapter {

	public List<ApplicationInfo> mListAppInfo = new ArrayList<ApplicationInfo>();
	private Context mContext;
	private PackageManager mPackageManager;
	private int mIconSize;

	public AllAppsAdapter(Context context, PackageManager pm) {
		mContext = context;
		mPackageManager = pm;
		mIconSize = (int) (48 * context.getResources().getDisplayMetrics().density);
	}

	@Override
	public int getCount() {
		return mListAppInfo.size();
	}

	@Override
	public Object getItem(int position) {
		return mListAppInfo.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView cell;
		if (convertView == null) {
			cell = new TextView(mContext);
			cell.setGravity(Gravity.CENTER_HORIZONTAL);
			cell.setMaxLines(2);
			cell.setPadding(4, 8, 4, 8);
			cell.setTextColor(0xFF333333);
		} else {
			cell = (TextView) convertView;
		}
		ApplicationInfo info = mListAppInfo.get(position);
		Drawable icon = info.loadIcon(mPackageManager);
		icon.setBounds(0, 0, mIconSize, mIconSize);
		cell.setCompoundDrawables(null, icon, null, null);
		cell.setText(info.loadLabel(mPackageManager));
		return cell;
	}
}
