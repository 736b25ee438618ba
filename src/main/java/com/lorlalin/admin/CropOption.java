/*
 * Bundles a title, an icon and an intent into one plain value.
 */
package com.lorlalin.admin;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class CropOption {
	public CharSequence	title;
	public Drawable		icon;
	public Intent		appIntent;
}
