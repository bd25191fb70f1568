// Stand-in for the device's contacts provider (authority "com.android.contacts"). Contacts are put in
// as the contacts API writes them: a raw contact, then its data rows (name, phone, e-mail, photo),
// one contact per raw contact. Reads: data/phones, data/emails, phone_lookup/{number} and
// contacts/{id}/photo, with the display name, lookup key and photo URI joined in.
package standin.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ContactsStandInProvider extends ContentProvider {
    private StandInDb db;

    @Override
    public boolean onCreate() {
        // display_name here is only the structured name's data1, so a contact with no name row
        // gets null, where the device's contacts provider falls back to other data such as an
        // e-mail address or phone number.
        db = new StandInDb(getContext(),
                "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT)",
                "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT,"
                        + " data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data15 BLOB)",
                "CREATE VIEW view_data AS SELECT d.*, d.raw_contact_id AS contact_id, r.lookup AS lookup,"
                        + " (SELECT n.data1 FROM data n WHERE n.raw_contact_id = d.raw_contact_id"
                        + " AND n.mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "') AS display_name,"
                        + " (SELECT 'content://com.android.contacts/contacts/' || p.raw_contact_id || '/photo' FROM data p"
                        + " WHERE p.raw_contact_id = d.raw_contact_id AND p.mimetype = '" + Photo.CONTENT_ITEM_TYPE + "')"
                        + " AS photo_thumb_uri FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id",
                "CREATE VIEW view_phone_lookup AS SELECT contact_id AS _id, _id AS data_id, display_name, lookup,"
                        + " data1 AS number, data2 AS type, data3 AS label, data4 AS normalized_number, photo_thumb_uri"
                        + " FROM view_data WHERE mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        String kind = TextUtils.join("/", path);
        if (kind.equals("data/phones")) {
            return db.query("view_data", projection, "mimetype = ?", new String[]{Phone.CONTENT_ITEM_TYPE}, selection, selectionArgs, sortOrder);
        } else if (kind.equals("data/emails")) {
            return db.query("view_data", projection, "mimetype = ?", new String[]{Email.CONTENT_ITEM_TYPE}, selection, selectionArgs, sortOrder);
        } else if (kind.matches("contacts/\\d+/photo")) {
            return db.query("view_data", projection, "contact_id = ? AND mimetype = ?",
                    new String[]{path.get(1), Photo.CONTENT_ITEM_TYPE}, selection, selectionArgs, sortOrder);
        } else if (path.get(0).equals("phone_lookup") && path.size() == 2) {
            // the device compares numbers loosely, so "(555) 010-0001" finds "+1 555 010 0001"
            String number = path.get(1);
            List<String> dataIds = new ArrayList<String>();
            Cursor c = db.query("view_phone_lookup", new String[]{"data_id", "number"}, null, null, null, null, null);
            try {
                while (c.moveToNext()) {
                    if (PhoneNumberUtils.compare(c.getString(1), number)) dataIds.add(c.getString(0));
                }
            } finally {
                c.close();
            }
            String in = "data_id IN (" + TextUtils.join(",", Collections.nCopies(dataIds.size(), "?")) + ")";
            return db.query("view_phone_lookup", projection, in, dataIds.toArray(new String[0]), selection, selectionArgs, sortOrder);
        }
        // Only the four read paths above are served; other contacts URIs, such as
        // Contacts.CONTENT_URI or RawContacts.CONTENT_URI, throw here, while the device's provider
        // answers them.
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        values = new ContentValues(values);
        String table = uri.getLastPathSegment();
        if (table.equals("raw_contacts")) {
            long id = db.insert("raw_contacts", values);
            if (!values.containsKey("lookup")) {
                ContentValues lookup = new ContentValues();
                lookup.put("lookup", "0r" + id);
                db.update("raw_contacts", lookup, "_id = ?", new String[]{String.valueOf(id)});
            }
            return ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, id);
        } else if (table.equals("data")) {
            if (Phone.CONTENT_ITEM_TYPE.equals(values.getAsString("mimetype")) && !values.containsKey(Phone.NORMALIZED_NUMBER)) {
                values.put(Phone.NORMALIZED_NUMBER, PhoneNumberUtils.formatNumberToE164(values.getAsString(Phone.NUMBER), countryIso()));
            }
            long id = db.insert("data", values);
            getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
            return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    /** The country the device takes numbers to be in: the SIM's, the network's, else the locale's. */
    private String countryIso() {
        TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        String iso = tm.getSimCountryIso();
        if (TextUtils.isEmpty(iso)) iso = tm.getNetworkCountryIso();
        if (TextUtils.isEmpty(iso)) iso = Locale.getDefault().getCountry();
        return iso.toUpperCase(Locale.US);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates and deletes throw in this stub, while the device's contacts provider supports
        // both.
        throw new UnsupportedOperationException("The app changes no contacts");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The app deletes no contacts");
    }

    @Override
    public String getType(Uri uri) {
        // Null for every URI here, whereas the device's provider gives a MIME type such as
        // Phone.CONTENT_TYPE.
        return null;
    }
}
