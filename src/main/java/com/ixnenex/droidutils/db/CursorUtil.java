/*
 * Static helpers that read one column of a cursor's current row by column name, looking up the
 * column index on every call, plus a close that tolerates null.
 */
package com.ixnenex.droidutils.db;

import android.database.Cursor;

public class CursorUtil {

    public static String GetString(Cursor cursor, String colName) {
        // Only this getter checks for a missing column: when getColumnIndex returns -1 it returns
        // null without reading the cursor.
        return cursor.getColumnIndex(colName) > -1
                ? cursor.getString(cursor.getColumnIndex(colName)) : null;
    }

    public static long GetLong(Cursor cursor, String colName){
        return cursor.getLong(cursor.getColumnIndex(colName));
    }

    public static int GetInt(Cursor cursor, String colName){
        return cursor.getInt(cursor.getColumnIndex(colName));
    }

    public static boolean GetBoolean(Cursor cursor, String colName){
        // Only a stored value of exactly 1 reads as true, so 0, 2 or -1 all give false.
        return cursor.getInt(cursor.getColumnIndex(colName)) == 1;
    }

    public static byte[] GetBlob(Cursor cursor, String colName){
        return cursor.getBlob(cursor.getColumnIndex(colName));
    }

    public static byte[] GetBytes(Cursor cursor,String colName){
        return cursor.getBlob(cursor.getColumnIndex(colName));
    }

    /**
     * A null cursor is skipped, so finally blocks can pass cursors whose query was never reached.
     */
    public static void CloseQuitely(Cursor cursor){
        if (cursor != null){
            cursor.close();
        }
    }
}
