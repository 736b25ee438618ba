package com.lorlalin.lockedlauncher;

import android.content.ContentValues;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class ItemInfo {
    /** Stores the bitmap as PNG bytes under the "icon" column. */
    public static void writeBitmap(ContentValues values, Bitmap bitmap) {
        if (bitmap != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            values.put("icon", out.toByteArray());
        }
    }
}
