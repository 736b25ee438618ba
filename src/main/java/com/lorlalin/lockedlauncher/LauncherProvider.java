/*
 * Serves five SQLite tables through a content provider, using the first URI path segment directly
 * as the table name. Each of query, insert, bulkInsert, update and delete builds an SqlArguments
 * from the URI to get the table and selection, then runs the matching SQLiteDatabase call. The
 * write calls then notify observers of the URI unless its notify parameter turns that off.
 * DatabaseHelper creates the schema once and seeds an admin role. generateNewId hands out
 * favorites ids from a counter that is cached after the first MAX(_id) lookup.
 */
package com.lorlalin.lockedlauncher;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.List;

/**
 * Keeps users, roles, approved apps, system settings and hotseat favorites. The first path
 * segment of a URI names the table; "users/&lt;username&gt;" selects one user.
 */
public class LauncherProvider extends ContentProvider {
    private static final String DATABASE_NAME = "launcher.db";
    /**
     * onUpgrade does nothing, so raising this number leaves the existing tables as they are.
     */
    private static final int DATABASE_VERSION = 1;

    private DatabaseHelper mOpenHelper;
    /**
     * -1 means the counter has not been loaded yet; after the first generateNewId it only grows in
     * memory.
     */
    private long mMaxFavoritesId = -1;

    @Override
    public boolean onCreate() {
        mOpenHelper = new DatabaseHelper(getContext());
        ((LauncherApplication) getContext().getApplicationContext()).setLauncherProvider(this);
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI reports a directory type named after its table, even users/<name>, which
        // selects one row.
        return "vnd.android.cursor.dir/" + uri.getPathSegments().get(0);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SqlArguments args = new SqlArguments(uri, selection, selectionArgs);
        // For users/<name>, SqlArguments drops the caller's selection and arguments in favour of
        // its own username match.
        Cursor result = mOpenHelper.getReadableDatabase().query(args.table, projection,
                args.where, args.args, null, null, sortOrder);
        // Lets the returned cursor hear the changes that sendNotify reports for this URI.
        result.setNotificationUri(getContext().getContentResolver(), uri);
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SqlArguments args = new SqlArguments(uri, null, null);
        long rowId = mOpenHelper.getWritableDatabase().insertOrThrow(args.table, null, values);
        sendNotify(uri);
        return Uri.withAppendedPath(uri, String.valueOf(rowId));
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SqlArguments args = new SqlArguments(uri, null, null);
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // All rows go in one transaction: if any insertOrThrow throws, endTransaction runs without
        // setTransactionSuccessful and none of the rows are kept.
        db.beginTransaction();
        try {
            for (ContentValues value : values) {
                db.insertOrThrow(args.table, null, value);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Notifies once for the whole batch and returns the input count, which counts rows that an
        // ON CONFLICT IGNORE clause dropped.
        sendNotify(uri);
        return values.length;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SqlArguments args = new SqlArguments(uri, selection, selectionArgs);
        // A null where, as on a bare table URI with no selection, updates every row of the table.
        int count = mOpenHelper.getWritableDatabase().update(args.table, values, args.where, args.args);
        sendNotify(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SqlArguments args = new SqlArguments(uri, selection, selectionArgs);
        // As with update, a null where deletes every row of the table.
        int count = mOpenHelper.getWritableDatabase().delete(args.table, args.where, args.args);
        sendNotify(uri);
        return count;
    }

    private void sendNotify(Uri uri) {
        String notify = uri.getQueryParameter(LauncherSettings.PARAMETER_NOTIFY);
        // A missing notify parameter counts as true; any value other than "true", such as the
        // "false" that USERS.getContentUri can add, suppresses the notification.
        if (notify == null || "true".equals(notify)) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    /** The next free _id of the favorites table, one more than the largest so far. */
    public synchronized long generateNewId() {
        if (mMaxFavoritesId < 0) {
            Cursor c = mOpenHelper.getReadableDatabase().rawQuery(
                    "SELECT MAX(_id) FROM " + LauncherSettings.Favorites.TABLE_NAME, null);
            try {
                // MAX over an empty table gives one row holding NULL, which getLong reads as 0, so
                // the first id handed out is 1.
                mMaxFavoritesId = c.moveToFirst() ? c.getLong(0) : 0;
            } finally {
                c.close();
            }
        }
        // Ids inserted later with an explicit larger _id are not seen, because the table is read
        // only on the first call.
        mMaxFavoritesId++;
        return mMaxFavoritesId;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // role_type is UNIQUE with no ON CONFLICT clause, so inserting a duplicate role
            // through insertOrThrow throws.
            db.execSQL("CREATE TABLE roles (_id INTEGER PRIMARY KEY, role_type TEXT UNIQUE,"
                    + " priority INTEGER, icon BLOB)");
            db.execSQL("CREATE TABLE users (_id INTEGER PRIMARY KEY, username TEXT UNIQUE,"
                    + " display_name TEXT, password TEXT, pin TEXT, role_id INTEGER, email_id TEXT,"
                    + " lastlogin INTEGER, icon BLOB, lockmode INTEGER, patternValue TEXT,"
                    + " resetPin TEXT, wallpaper_choice BLOB)");
            // A repeated (username, package_name) pair is dropped without an error; favorites does
            // the same for (username, intent).
            db.execSQL("CREATE TABLE approved_apps (_id INTEGER PRIMARY KEY, username TEXT,"
                    + " package_name TEXT, app_category TEXT, duration INTEGER,"
                    + " UNIQUE(username, package_name) ON CONFLICT IGNORE)");
            db.execSQL("CREATE TABLE system_settings (_id INTEGER PRIMARY KEY, username TEXT,"
                    + " type TEXT, name TEXT, status INTEGER)");
            db.execSQL("CREATE TABLE favorites (_id INTEGER PRIMARY KEY, username TEXT, title TEXT,"
                    + " intent TEXT, container INTEGER, screen INTEGER, cellX INTEGER, cellY INTEGER,"
                    + " spanX INTEGER, spanY INTEGER, itemType INTEGER, appWidgetId INTEGER,"
                    + " iconType INTEGER, iconPackage TEXT, iconResource TEXT, icon BLOB, uri TEXT,"
                    + " displayMode INTEGER, UNIQUE(username, intent) ON CONFLICT IGNORE)");
            // Seeds the admin role with _id 1 and priority 1; db.insert returns -1 on failure
            // rather than throwing.
            ContentValues admin = new ContentValues();
            admin.put("_id", 1);
            admin.put("role_type", "admin");
            admin.put("priority", 1);
            db.insert("roles", null, admin);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /** The table and selection that a URI and the caller's selection name together. */
    private static class SqlArguments {
        final String table;
        final String where;
        final String[] args;

        SqlArguments(Uri uri, String selection, String[] selectionArgs) {
            List<String> segments = uri.getPathSegments();
            table = segments.get(0);
            // Only a two-segment users URI is narrowed. users/kid gives table users, where
            // "username = ?" and args {"kid"}, with getPathSegments having decoded what Uri.encode
            // wrote. A bare users URI, or any other table, passes the caller's selection through.
            if (segments.size() == 2 && LauncherSettings.USERS.TABLE_NAME.equals(table)) {
                where = "username = ?";
                args = new String[] {segments.get(1)};
            } else {
                where = selection;
                args = selectionArgs;
            }
        }
    }
}
