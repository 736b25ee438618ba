/*
 * Callback for user operations: start, finish with or without JSON data, error, and a user id
 * changing from old to new.
 */
package com.lorlalin.account;

import org.json.JSONArray;

public interface UserCallBack {

	public void onStartOperation();

	public void onFinishedOperationWithResult(JSONArray Data);

	public void onFinishedOperation();

	public void onErrorofOperation(Exception e);
	
	public void onUserIdChanged(String oldId, String newId);
	
}
