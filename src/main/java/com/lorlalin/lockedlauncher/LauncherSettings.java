package com.lorlalin.lockedlauncher;

import android.net.Uri;

/**
 * The content URIs of the tables that {@link LauncherProvider} serves.
 */
public class LauncherSettings {
    public static final String AUTHORITY = "com.lorlalin.lockedlauncher.settings";
    /**
     * Query parameter read by LauncherProvider.sendNotify; when it is absent or "true", observers
     * are told of writes.
     */
    public static final String PARAMETER_NOTIFY = "notify";

    public static final class USERS {
        public static final String TABLE_NAME = "users";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

        /**
         * Builds users/<encoded name>?notify=<flag>. The provider matches the decoded name against
         * the username column, and passing false makes writes through this URI silent.
         */
        public static Uri getContentUri(String username, boolean notify) {
            return Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME + "/" + Uri.encode(username)
                    + "?" + PARAMETER_NOTIFY + "=" + notify);
        }
    }

    public static final class ROLES {
        public static final String TABLE_NAME = "roles";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
    }

    public static final class APPROVED_APPS {
        public static final String TABLE_NAME = "approved_apps";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
    }

    public static final class SYSTEM_SETTINGS {
        public static final String TABLE_NAME = "system_settings";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
    }

    public static final class Favorites {
        public static final String TABLE_NAME = "favorites";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
    }
}
