/*
 * Manages a SQLite key-index store named keystore.db in /private/config at schema version 2,
 * passing path, name and version to the OpenHelper base. onCreate builds an mkey table and a wkey
 * table, and onUpgrade brings a version-1 store up to the current layout.
 */
package com.dorvovan.oaf.apiv3.device.pinpad.db;

import android.database.sqlite.SQLiteDatabase;

public class DBHelper extends OpenHelper {
    private static final int VERSION = 2;
    private static final String DB_PATH = "/private/config";
    private static final String DB_NAME = "keystore.db";

    public DBHelper() {
        super(DB_PATH, DB_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Both CREATE statements use IF NOT EXISTS, so running onCreate against a file that
        // already has these tables leaves their rows in place.
        String sql_mkey = "CREATE TABLE IF NOT EXISTS mkey("
                + "pid INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "mkeyIndex INTEGER NOT NULL,"
                + "mkeyRealIndex INTEGER NOT NULL,"
                + "isTmsKey INTEGER DEFAULT 0,"
                + "takRealIndex INTEGER DEFAULT 0,"
                + "tpkRealIndex INTEGER DEFAULT 0,"
                + "tdkRealIndex INTEGER DEFAULT 0,"
                + "tekRealIndex INTEGER DEFAULT 0"
                + ")";
        db.execSQL(sql_mkey);

        String sql_wkey = "CREATE TABLE IF NOT EXISTS wkey("
                + "pid INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "wkeyIndex INTEGER NOT NULL,"
                + "wkeyRealIndex INTEGER NOT NULL"
                + ")";
        db.execSQL(sql_wkey);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion,
                          int newVersion) {
        if (oldVersion == newVersion) return;
        // Only a version-1 store needs a change, because its mkey table lacks tekRealIndex. The
        // column is added with default 0 to match onCreate, and any other old version passes
        // through unchanged.
        switch (oldVersion) {
            case 1:
                // add tekRealIndex
                db.execSQL("ALTER TABLE mkey ADD COLUMN tekRealIndex INTEGER DEFAULT 0");
                break;
            case 2:
                break;
            default:
                break;
        }
        // The new version is recorded explicitly after the schema change.
        db.setVersion(newVersion);
    }

}
