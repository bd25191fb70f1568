// Stand-in for the device's message store: the telephony providers under the authorities "sms",
// "mms" and "mms-sms" (one database, as conversations join them). It keeps the SMS rows, the MMS
// rows with their parts and addresses, the canonical addresses and the threads, and gives each
// message the thread of its recipients as the device does. Register one instance under all three
// authorities.
package standin.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

public class MessageStoreProvider extends ContentProvider {
    private static final List<String> SMS_BOXES = Arrays.asList("", "inbox", "sent", "draft", "outbox", "failed", "queued");
    private static final List<String> MMS_BOXES = Arrays.asList("", "inbox", "sent", "drafts", "outbox");
    /** The newest message of each thread, SMS and MMS together; MMS dates are in seconds. */
    private static final String LATEST_OF_THREADS = "(SELECT *, MAX(normalized_date) FROM ("
            + "SELECT thread_id, _id, NULL AS ct_t, address, date, date AS normalized_date FROM sms UNION ALL "
            + "SELECT thread_id, _id, ct_t, NULL, date, date * 1000 FROM pdu) GROUP BY thread_id)";
    private static final Uri MMS_SMS = Uri.parse("content://mms-sms/");

    private StandInDb db;

    @Override
    public boolean onCreate() {
        db = new StandInDb(getContext(),
                "CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT)",
                "CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER DEFAULT 0, recipient_ids TEXT)",
                "CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT,"
                        + " date INTEGER, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, status INTEGER DEFAULT -1,"
                        + " type INTEGER, body TEXT, error_code INTEGER DEFAULT 0)",
                "CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, date INTEGER,"
                        + " msg_box INTEGER, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, ct_t TEXT)",
                "CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, ct TEXT, text TEXT, _data TEXT)",
                "CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, address TEXT, type INTEGER)");
        return true;
    }

    /**
     * The table (or sub-select) a URI names, with the column and value that narrow it, e.g.
     * content://sms/sent gives {sms, type, 2} and content://mms/7/addr gives {addr, msg_id, 7}.
     */
    private String[] target(Uri uri) {
        List<String> path = uri.getPathSegments();
        String first = path.isEmpty() ? "" : path.get(0);
        String second = path.size() > 1 ? path.get(1) : null;
        if ("sms".equals(uri.getAuthority())) {
            if (TextUtils.isDigitsOnly(first) && !first.isEmpty()) return new String[]{"sms", "_id", first};
            int box = SMS_BOXES.indexOf(first);
            if (box < 0) throw new IllegalArgumentException("Unknown URI " + uri);
            if (second != null) return new String[]{"sms", "_id", second};
            return new String[]{"sms", box == 0 ? null : "type", String.valueOf(box)};
        }
        if ("mms".equals(uri.getAuthority())) {
            if ("part".equals(first)) return new String[]{"part", second == null ? null : "_id", second};
            if ("addr".equals(second)) return new String[]{"addr", "msg_id", first};
            if ("part".equals(second)) return new String[]{"part", "mid", first};
            if (TextUtils.isDigitsOnly(first) && !first.isEmpty()) return new String[]{"pdu", "_id", first};
            int box = MMS_BOXES.indexOf(first);
            if (box < 0) throw new IllegalArgumentException("Unknown URI " + uri);
            if (second != null) return new String[]{"pdu", "_id", second};
            return new String[]{"pdu", box == 0 ? null : "msg_box", String.valueOf(box)};
        }
        if ("conversations".equals(first)) {
            // The threads table here holds only _id, date and recipient_ids, so columns the
            // device's threads table has, such as snippet, message_count or read, do not exist in
            // this stub.
            if ("true".equals(uri.getQueryParameter("simple"))) return new String[]{"threads", null, null};
            return new String[]{LATEST_OF_THREADS, null, null};
        }
        if ("canonical-addresses".equals(first)) return new String[]{"canonical_addresses", null, null};
        if ("threadID".equals(first)) {
            return new String[]{"threads", "_id", String.valueOf(threadId(uri.getQueryParameters("recipient")))};
        }
        // Other mms-sms paths, such as complete-conversations or undelivered, throw here, while
        // the device's provider serves them.
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] t = target(uri);
        return db.query(t[0], projection, t[1] == null ? null : t[1] + " = ?",
                t[1] == null ? null : new String[]{t[2]}, selection, selectionArgs, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String[] t = target(uri);
        values = new ContentValues(values);
        if (t[1] != null && !"_id".equals(t[1]) && !values.containsKey(t[1])) values.put(t[1], t[2]);
        long date = 0;
        if ("sms".equals(t[0])) {
            if (!values.containsKey("date")) values.put("date", System.currentTimeMillis());
            if (!values.containsKey("thread_id") && values.getAsString("address") != null) {
                values.put("thread_id", threadId(Collections.singletonList(values.getAsString("address"))));
            }
            date = values.getAsLong("date");
        } else if ("pdu".equals(t[0])) {
            if (!values.containsKey("date")) values.put("date", System.currentTimeMillis() / 1000);
            date = values.getAsLong("date") * 1000;
        } else if ("part".equals(t[0]) && !values.containsKey("text") && !values.containsKey("_data")) {
            // binary parts live in a file that the writer fills through openOutputStream
            File dir = new File(getContext().getFilesDir(), "mms-parts");
            dir.mkdirs();
            values.put("_data", new File(dir, "PART_" + System.nanoTime()).getPath());
        }
        long id = db.insert(t[0], values);
        if (values.getAsLong("thread_id") != null && date > 0) {
            db.getWritableDatabase().execSQL("UPDATE threads SET date = MAX(date, ?) WHERE _id = ?", new Object[]{date, values.getAsLong("thread_id")});
        }
        Uri inserted = ContentUris.withAppendedId(Uri.parse("content://" + uri.getAuthority()
                + ("part".equals(t[0]) ? "/part" : "addr".equals(t[0]) ? "/" + t[2] + "/addr" : "")), id);
        notifyChange(inserted);
        return inserted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates and deletes throw in this stub, whereas the device's SMS and MMS providers
        // support them, for example to mark messages read or to remove a thread.
        throw new UnsupportedOperationException("The app changes no messages");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The app deletes no messages");
    }

    @Override
    public String getType(Uri uri) {
        // Null for every URI here, whereas the device's SMS and MMS providers give a MIME type for
        // the URIs they know.
        return null;
    }

    /** MMS parts kept in a file: content://mms/part/{id}. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String[] t = target(uri);
        Cursor c = query(uri, new String[]{"_data"}, null, null, null);
        try {
            if (!"part".equals(t[0]) || t[1] == null || !c.moveToFirst() || c.getString(0) == null) {
                throw new FileNotFoundException("No file for " + uri);
            }
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
        } finally {
            c.close();
        }
    }

    /** The thread of exactly these recipients, made with their canonical addresses when new. */
    private synchronized long threadId(List<String> recipients) {
        TreeSet<Long> ids = new TreeSet<Long>();
        for (String recipient : recipients) ids.add(canonicalAddressId(recipient));
        String recipientIds = TextUtils.join(" ", ids);
        Cursor c = db.query("threads", new String[]{"_id"}, "recipient_ids = ?", new String[]{recipientIds}, null, null, null);
        try {
            if (c.moveToFirst()) return c.getLong(0);
        } finally {
            c.close();
        }
        ContentValues thread = new ContentValues();
        thread.put("recipient_ids", recipientIds);
        return db.insert("threads", thread);
    }

    /** Phone numbers match loosely, as the device compares them; other addresses ignoring case. */
    private long canonicalAddressId(String address) {
        boolean phone = !address.contains("@");
        Cursor c = db.query("canonical_addresses", new String[]{"_id", "address"}, null, null, null, null, null);
        try {
            while (c.moveToNext()) {
                String known = c.getString(1);
                if (phone ? PhoneNumberUtils.compare(known, address) : known.equalsIgnoreCase(address)) return c.getLong(0);
            }
        } finally {
            c.close();
        }
        ContentValues row = new ContentValues();
        row.put("address", address);
        return db.insert("canonical_addresses", row);
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
        getContext().getContentResolver().notifyChange(MMS_SMS, null);
    }
}
