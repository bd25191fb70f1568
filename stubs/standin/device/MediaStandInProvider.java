// Stand-in for the device's media store (authority "media"): image and thumbnail rows of the
// external and internal volumes (content://media/{volume}/images/media and .../images/thumbnails),
// as they are put in. It makes no thumbnails itself.
package standin.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.List;

public class MediaStandInProvider extends ContentProvider {
    private StandInDb db;

    @Override
    public boolean onCreate() {
        db = new StandInDb(getContext(),
                "CREATE TABLE media (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume TEXT, _data TEXT, mime_type TEXT)",
                "CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume TEXT, image_id INTEGER,"
                        + " _data TEXT, kind INTEGER)");
        return true;
    }

    /** The volume and table of content://media/{volume}/images/{media|thumbnails}. */
    private static List<String> target(Uri uri) {
        List<String> path = uri.getPathSegments();
        if (path.size() != 3 || !path.get(1).equals("images") || !path.get(2).matches("media|thumbnails")) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return path;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> t = target(uri);
        return db.query(t.get(2), projection, "volume = ?", new String[]{t.get(0)}, selection, selectionArgs, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        List<String> t = target(uri);
        values = new ContentValues(values);
        values.put("volume", t.get(0));
        return ContentUris.withAppendedId(uri, db.insert(t.get(2), values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Always throws here; the platform media store updates the matching rows.
        throw new UnsupportedOperationException("The app changes no media");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The app deletes no media");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
