// Stand-in for the storage under the device's system content providers (telephony, contacts,
// media): an in-memory SQLite database. A value put under a column the tables do not have yet gets
// that column, so whatever a writer puts in comes back to a reader.
package standin.device;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashSet;
import java.util.Set;

class StandInDb extends SQLiteOpenHelper {
    private final String[] schema;

    StandInDb(Context context, String... schema) {
        super(context, null, null, 1);
        this.schema = schema;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String sql : schema) db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    synchronized long insert(String table, ContentValues values) {
        addColumns(table, values);
        return getWritableDatabase().insertOrThrow(table, "_id", values);
    }

    synchronized int update(String table, ContentValues values, String where, String[] args) {
        addColumns(table, values);
        return getWritableDatabase().update(table, values, where, args);
    }

    /** Rows of a table, view or sub-select under a base condition (may be null) and the caller's. */
    Cursor query(String from, String[] projection, String base, String[] baseArgs,
                 String selection, String[] selectionArgs, String sortOrder) {
        String where = base == null ? selection
                : selection == null ? base : "(" + base + ") AND (" + selection + ")";
        int n = baseArgs == null ? 0 : baseArgs.length;
        int m = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[n + m];
        if (n > 0) System.arraycopy(baseArgs, 0, args, 0, n);
        if (m > 0) System.arraycopy(selectionArgs, 0, args, n, m);
        return getReadableDatabase().query(from, projection, where, args, null, null, sortOrder);
    }

    private void addColumns(String table, ContentValues values) {
        Set<String> columns = new HashSet<String>();
        Cursor c = getReadableDatabase().rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            while (c.moveToNext()) columns.add(c.getString(c.getColumnIndex("name")));
        } finally {
            c.close();
        }
        for (String key : values.keySet()) {
            if (!columns.contains(key)) {
                getWritableDatabase().execSQL("ALTER TABLE " + table + " ADD COLUMN \"" + key.replace("\"", "\"\"") + "\"");
            }
        }
    }
}
