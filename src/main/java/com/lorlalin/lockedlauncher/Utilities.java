/*
 * Static helpers shared across the launcher: a process-wide list of held-back notifications, a
 * lookup from an app's package to the status-bar icon used when its notification is re-posted,
 * decoding of a gallery-picked image, and an API-level check for notification listeners.
 * STATUS_BAR_ICONS and STATUS_BAR_ICON_IDS are parallel arrays matched by index.
 */
package com.lorlalin.lockedlauncher;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.lorlalin.notification.NotificationObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public final class Utilities {
    /** Notifications held back from the logged-in user, re-posted when a user may see them. */
    public static final List<NotificationObject> notifications = new ArrayList<NotificationObject>();

    /**
     * Row i pairs a package name with a short key. Only column 0 is read, and a match returns
     * entry i of STATUS_BAR_ICON_IDS, so both arrays must keep the same order and length.
     */
    private static final String[][] STATUS_BAR_ICONS = {
            {"com.facebook.katana", "fb"},
            {"com.google.android.gm", "gmail"},
            {"com.android.vending", "gplay"},
            {"com.google.android.apps.plus", "gplus"},
            {"com.google.android.talk", "hangout"},
            {"com.linkedin.android", "linkedin"},
            {"com.android.phone", "missedcall"},
            {"com.google.android.apps.photos", "photos"},
            {"com.skype.raider", "skype"},
            {"com.android.mms", "sms"},
            {"com.twitter.android", "twitter"},
            {"com.yahoo.mobile.client.android.mail", "ymail"},
            {"com.android.deskclock", "alaram"},
            {"com.android.calendar", "calender"},
    };

    private static final int[] STATUS_BAR_ICON_IDS = {
            R.drawable.ico_statusbar_fb, R.drawable.ico_statusbar_gmail,
            R.drawable.ico_statusbar_gplay, R.drawable.ico_statusbar_gplus,
            R.drawable.ico_statusbar_hangout, R.drawable.ico_statusbar_linkedin,
            R.drawable.ico_statusbar_missedcall, R.drawable.ico_statusbar_photos,
            R.drawable.ico_statusbar_skype, R.drawable.ico_statusbar_sms,
            R.drawable.ico_statusbar_twitter, R.drawable.ico_statusbar_ymail,
            R.drawable.ico_statusbar_alaram, R.drawable.ico_statusbar_calender,
    };

    private Utilities() {
    }

    /** The status-bar icon shown for a re-posted notification of the given app. */
    public static int getIconFromPackage(String packageName) {
        // A linear scan where the first match wins; com.android.mms is row 9, which gives
        // ico_statusbar_sms. An unknown or null name falls through to the launcher icon.
        for (int i = 0; i < STATUS_BAR_ICONS.length; i++) {
            if (STATUS_BAR_ICONS[i][0].equals(packageName)) {
                return STATUS_BAR_ICON_IDS[i];
            }
        }
        return R.drawable.ic_launcher;
    }

    /** The image that a pick with ACTION_GET_CONTENT and "image/*" returned, or null. */
    public static Bitmap decodePickedImage(Context context, Intent data) {
        // Returns null for a cancelled pick, which comes with no intent or no data URI.
        if (data == null || data.getData() == null) {
            return null;
        }
        try {
            // A URI that cannot be opened throws FileNotFoundException, an IOException, so the
            // catch below returns null.
            InputStream stream = context.getContentResolver().openInputStream(data.getData());
            // decodeStream gives null for data it cannot decode, and that null is returned as is.
            Bitmap image = BitmapFactory.decodeStream(stream);
            stream.close();
            return image;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Notification listeners exist from API 18 on. */
    public static boolean IsbuildVersionSupportNotification() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }
}
