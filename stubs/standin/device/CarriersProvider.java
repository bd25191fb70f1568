// Stand-in for the device's APN table, the telephony carriers provider (content://telephony/carriers,
// Telephony.Carriers): rows of APN settings (name, numeric, apn, type, mmsc, mmsproxy, mmsport,
// current, ...) as they are put in.
package standin.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

public class CarriersProvider extends ContentProvider {
    private StandInDb db;

    @Override
    public boolean onCreate() {
        db = new StandInDb(getContext(), "CREATE TABLE carriers (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
                + " numeric TEXT, apn TEXT, type TEXT, mmsc TEXT, mmsproxy TEXT, mmsport TEXT, current INTEGER)");
        return true;
    }

    private static void check(Uri uri) {
        if (!"carriers".equals(uri.getLastPathSegment())) throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        check(uri);
        return db.query("carriers", projection, null, null, selection, selectionArgs, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        check(uri);
        return ContentUris.withAppendedId(Telephony.Carriers.CONTENT_URI, db.insert("carriers", values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The app changes no APN");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The app deletes no APN");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
