/*
 * Keeps one-to-one mappings from an object id to a mapped id in a local SQLite table, keymappings,
 * and looks them up. Both operations run as tasks on SingleExecutorService and return futures, so
 * the caller chooses whether to block. Each task opens the database through this helper, does a
 * single insert or query, and closes what it opened in finally. onCreate builds the table on first
 * open, and onUpgrade drops and recreates it, discarding every stored mapping.
 */
package com.ixnenex.sms_over_xmpp.repositories.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixnenex.droidutils.StreamUtil;
import com.ixnenex.droidutils.db.CursorUtil;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.droidutils.threading.SingleExecutorService;
import com.ixnenex.sms_over_xmpp.AppDelegate;
import com.ixnenex.sms_over_xmpp.repositories.KeyMappingRepository;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public class SQLiteRepository extends SQLiteOpenHelper implements KeyMappingRepository
{
    private static final String TAG = SQLiteRepository.class.getSimpleName();
    private static final Logger logger = AppDelegate.getInstance().getLogger(TAG);

    private static final String DROP_KEY_MAPPING_TABLE = "DROP TABLE IF EXISTS keymappings";

    /**
     * objectId is the primary key, so the table holds at most one mapped id per object id.
     */
    private static final String CREATE_KEY_MAPPING_TABLE = "CREATE TABLE keymappings(" +
            "objectId STRING PRIMARY KEY, " +
            "mappedId STRING)";

    /**
     * Raising this makes the helper call onUpgrade on the next open, which wipes all existing
     * mappings.
     */
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "keymapping.db";

    public SQLiteRepository()
    {
        super(AppDelegate.getInstance().getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL(CREATE_KEY_MAPPING_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        db.execSQL(DROP_KEY_MAPPING_TABLE);
        onCreate(db);
    }

    @Override
    public Future saveMapping(final String objectId, final String mappedId)
    {
        // Raw Callable whose future yields null on success; an exception from opening the database
        // surfaces through the future's get.
        Callable callable = new Callable()
        {
            @Override
            public Object call() throws Exception
            {
                SQLiteDatabase db = null;
                try
                {
                    db = getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("objectId", objectId);
                    values.put("mappedId", mappedId);

                    // Plain insert: on a duplicate objectId, Android's insert returns -1 and the
                    // existing mapping stays. The return value is ignored, so the future still
                    // completes with null.
                    db.insert("keymappings", null, values);
                }
                finally
                {
                    // Closed even when the insert throws, so each call opens and closes its own
                    // connection.
                    StreamUtil.CloseQuietly(db);
                }

                return null;
            }
        };

        return SingleExecutorService.Instance.submit(callable);
    }

    @Override
    public Future<String> getMappedId(final String objectId)
    {
        Callable<String> callable = new Callable()
        {
            @Override
            public String call() throws Exception
            {
                String mappedId = null;
                SQLiteDatabase db = null;
                Cursor cursor = null;
                try
                {
                    db = getReadableDatabase();
                    cursor = db.query("keymappings",
                            new String[]{"mappedId"},
                            "objectId=?",
                            new String[]{objectId},
                            null, null, null, null);

                    // At most one row can match because objectId is the primary key. With no row,
                    // mappedId stays null, so the future yields null for an unknown id.
                    if (cursor.moveToNext())
                    {
                        mappedId = CursorUtil.GetString(cursor, "mappedId");
                    }

                }
                finally
                {
                    // The cursor is closed before the database that produced it.
                    StreamUtil.CloseQuietly(cursor);
                    StreamUtil.CloseQuietly(db);
                }

                return mappedId;
            }
        };

        return SingleExecutorService.Instance.submit(callable);
    }
}
