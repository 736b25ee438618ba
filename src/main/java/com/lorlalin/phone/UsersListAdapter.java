/*
 * Adapts a JSONArray of user objects to list rows for UsersListActivity, which replaces the array
 * through setUsersArray. Each object is read for role_id, display_name and an icon stored as raw
 * image bytes. Row views are reused through a ViewHolder kept in the view tag, and a null array
 * shows as an empty list.
 */
package com.lorlalin.phone;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorlalin.libs.CircularImageView;
import com.lorlalin.lockedlauncher.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsersListAdapter extends BaseAdapter {

    private JSONArray mUsersArray = null;
    private Context mContext = null;
    private LayoutInflater mInflater = null;

    public UsersListAdapter(Context context, JSONArray usersArray) {
        mContext = context;
        mUsersArray = usersArray;
        mInflater = (LayoutInflater) mContext.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setUsersArray(JSONArray usersArray) {
        mUsersArray = usersArray;
        notifyDataSetChanged();
    }

    /**
     * Returns -1 when the row has no readable role_id, so callers that compare with 1 treat it as
     * a non-admin.
     */
    public int getRoleId(int position) {
        int role_id = -1;
        try {
            role_id = mUsersArray.getJSONObject(position).getInt("role_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return role_id;
    }

    /**
     * Reads display_name despite the method name, and returns an empty string on a JSON error.
     */
    public String getRoleName(int position) {
        String user_name = "";
        try {
            user_name = mUsersArray.getJSONObject(position).getString("display_name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return user_name;

    }

    @Override
    public int getCount() {
        // A null array, as passed by UsersListActivity before the first load, counts as zero rows.
        int count = 0;
        if (mUsersArray != null) {
            count = mUsersArray.length();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {

        Object returnValue = null;
        try {
            returnValue = mUsersArray.get(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return returnValue;
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id names a different user after setUsersArray reorders
        // the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Holder lookups happen only when a new row is inflated; reused views carry their holder
        // in the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.mobile_user_list_item, null);
            final ViewHolder holder = new ViewHolder();
            holder.mUserImage = (CircularImageView) convertView.findViewById(R.id.user_circular_image_view);
            holder.mUserName = (TextView) convertView.findViewById(R.id.user_name);
            holder.mIsUserAdmin = (TextView) convertView.findViewById(R.id.user_is_admin);
            convertView.setTag(holder);
        }

        try {
            JSONObject user_info = mUsersArray.getJSONObject(position);
            ViewHolder holder = (ViewHolder) convertView.getTag();
            // icon must be a byte[] held directly in the JSONObject, not a string; it is decoded
            // again on every bind.
            Bitmap user_image = BitmapFactory.decodeByteArray((byte[]) user_info.get("icon"), 0, ((byte[]) user_info.get("icon")).length);
            holder.mUserImage.setImageBitmap(user_image);

            String user_name = user_info.getString("display_name");
            holder.mUserName.setText(user_name);
            int role_id = user_info.getInt("role_id");
            // Role 1 shows the admin label; INVISIBLE keeps its space so rows stay aligned.
            if (1 == role_id) {
                holder.mIsUserAdmin.setVisibility(View.VISIBLE);
            } else {
                holder.mIsUserAdmin.setVisibility(View.INVISIBLE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return convertView;
    }

    private class ViewHolder {
        CircularImageView mUserImage;
        TextView mUserName;
        TextView mIsUserAdmin;
    }
}
