/*
 * Loads a contact photo bitmap from a URI string by trying three readers in turn: a PHOTO blob
 * query on the URI, the contacts photo stream for a contact URI, and a MediaStore image load. Each
 * reader catches its own exceptions and returns null, so the next one can run.
 * getContactPhotoBytes encodes the result through BitmapUtils.
 */
package com.ixnenex.droidutils.contacts;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.BitmapUtils;
import com.ixnenex.droidutils.StreamUtil;
import com.ixnenex.droidutils.db.CursorUtil;
import com.ixnenex.droidutils.logging.Logger;

import java.io.InputStream;

public class ContactPhotoUtils {
    private static final Logger logger = AppDelegateBase.getInstance().getLogger(ContactPhotoUtils.class.getSimpleName());

    public static Bitmap getContactPhoto(String pictureUri) {
        // Later readers run only when earlier ones return null; the method returns null when all
        // three fail.
        Bitmap bitmap = getContactPhoto1stWay(pictureUri);
        if (bitmap == null) {
            bitmap = getContactPhoto2ndWay(pictureUri);
        }
        if (bitmap == null) {
            bitmap = getContactPhoto3rdWay(pictureUri);
        }
        return bitmap;
    }

    public static byte[] getContactPhotoBytes(String pictureUri) {
        Bitmap bitmap = getContactPhoto(pictureUri);
        return bitmap == null ? null : BitmapUtils.getBitmapBytes(bitmap);
    }

    private static Bitmap getContactPhoto1stWay(String pictureUri) {
        Cursor cursor = null;
        Bitmap bitmap = null;
        try {
            ContentResolver cr = AppDelegateBase.getInstance().getApplicationContext().getContentResolver();
            cursor = cr.query(Uri.parse(pictureUri),
                    new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO},
                    null, null, null);

            // Only the first row's blob is used. Any failure, including a query that returns no
            // cursor, is logged and the method returns null.
            if (cursor.moveToFirst()) {
                byte[] data = cursor.getBlob(0);
                bitmap = BitmapUtils.getBitmapFromBytes(data);
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            CursorUtil.CloseQuitely(cursor);
        }
        return bitmap;
    }

    private static Bitmap getContactPhoto2ndWay(String contactUri) {
        InputStream inputStream = null;
        try {
            ContentResolver contentResolver = AppDelegateBase.getInstance().getApplicationContext().getContentResolver();
            // Here the string is treated as a contact URI; failures return null without logging.
            inputStream = ContactsContract.Contacts.openContactPhotoInputStream(contentResolver, Uri.parse(contactUri));
            return BitmapFactory.decodeStream(inputStream);
        } catch (Exception e) {
            return null;
        } finally {
            StreamUtil.CloseQuietly(inputStream);
        }
    }

    private static Bitmap getContactPhoto3rdWay(String pictureUri) {
        Bitmap bitmap = null;
        try {
            // The last attempt treats the URI as an image readable through the content resolver;
            // errors are logged.
            bitmap = MediaStore.Images.Media.getBitmap(AppDelegateBase.getInstance().getApplicationContext().getContentResolver(), Uri.parse(pictureUri));
        } catch (Exception e) {
            logger.e(e);
        }
        return bitmap;
    }
}
