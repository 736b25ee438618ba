package com.lorlalin.admin;

/**
 * The role that the admin screens edit: its id and its name (role_type).
 */
public class RoleModel {

	private int mRoleId;
	private String mRoleName;

	public int getRole_id() {
		return mRoleId;
	}

	public void setRole_id(int role_id) {
		mRoleId = role_id;
	}

	public String getRole_name() {
		return mRoleName;
	}

	public void setRole_name(String role_name) {
		mRoleName = role_name;
	}
}
