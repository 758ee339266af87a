/*
 * Reads and writes master-key rows of the key store (table mkey, see DBHelper). A row is keyed by
 * its mkeyIndex: adding a key whose index is already stored updates that row.
 */
package com.dorvovan.oaf.apiv3.device.pinpad.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;

public class DBUtils {
    private final DBHelper mHelper;
    private final SQLiteDatabase mDb;

    public DBUtils() {
        mHelper = new DBHelper();
        mDb = mHelper.getWritableDatabase();
    }

    /** The row of the master key, or null when none is stored. */
    public KeyBean queryBymKeyIndex(int mKeyIndex) {
        try (Cursor cursor = mDb.rawQuery("SELECT mkeyIndex, mkeyRealIndex, isTmsKey, takRealIndex, tpkRealIndex,"
                + " tdkRealIndex, tekRealIndex FROM mkey WHERE mkeyIndex=?", new String[]{String.valueOf(mKeyIndex)})) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            KeyBean keyBean = new KeyBean(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2));
            keyBean.setTakRealIndex(cursor.getInt(3));
            keyBean.setTpkRealIndex(cursor.getInt(4));
            keyBean.setTdkRealIndex(cursor.getInt(5));
            keyBean.setTekRealIndex(cursor.getInt(6));
            return keyBean;
        }
    }

    /** Updates the row of the bean's master key index, or inserts one when there is none. */
    public void addKey(KeyBean keyBean) {
        ContentValues values = new ContentValues();
        values.put("mkeyIndex", keyBean.getmKeyIndex());
        values.put("mkeyRealIndex", keyBean.getmKeyRealIndex());
        values.put("isTmsKey", keyBean.getIsTmsKey());
        values.put("takRealIndex", keyBean.getTakRealIndex());
        values.put("tpkRealIndex", keyBean.getTpkRealIndex());
        values.put("tdkRealIndex", keyBean.getTdkRealIndex());
        values.put("tekRealIndex", keyBean.getTekRealIndex());
        int rows = mDb.update("mkey", values, "mkeyIndex=?", new String[]{String.valueOf(keyBean.getmKeyIndex())});
        if (rows == 0) {
            mDb.insert("mkey", null, values);
        }
    }

    public void close() {
        mHelper.close();
    }
}
