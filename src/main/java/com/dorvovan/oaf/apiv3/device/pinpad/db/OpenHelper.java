/*
 * Opens a SQLite database kept at a fixed directory path (not in an app's own data directory, as
 * SQLiteOpenHelper would), creating the directory and the database and bringing its schema to the
 * given version through onCreate and onUpgrade.
 */
package com.dorvovan.oaf.apiv3.device.pinpad.db;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;

public abstract class OpenHelper {
    private final String mDirPath;
    private final String mName;
    private final SQLiteDatabase.CursorFactory mFactory;
    private final int mVersion;
    private SQLiteDatabase mDatabase;

    public OpenHelper(String dirPath, String name, SQLiteDatabase.CursorFactory factory, int version) {
        mDirPath = dirPath;
        mName = name;
        mFactory = factory;
        mVersion = version;
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public synchronized SQLiteDatabase getWritableDatabase() {
        if (mDatabase != null && mDatabase.isOpen()) {
            return mDatabase;
        }
        File dir = new File(mDirPath);
        dir.mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, mName), mFactory);
        int version = db.getVersion();
        if (version == 0) {
            onCreate(db);
            db.setVersion(mVersion);
        } else if (version < mVersion) {
            onUpgrade(db, version, mVersion);
        }
        mDatabase = db;
        return db;
    }

    public synchronized void close() {
        if (mDatabase != null) {
            mDatabase.close();
            mDatabase = null;
        }
    }
}
