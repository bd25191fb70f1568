package com.ixnenex.droidutils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.ixnenex.droidutils.db.CursorUtil;
import com.ixnenex.droidutils.logging.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

public final class FileUtils {

    private final static String TAG = FileUtils.class.getSimpleName();
    /**
     * Resolved once when the class is initialized, so AppDelegateBase.getInstance() must already
     * return an instance by the first call into this class.
     */
    private final static Logger logger = AppDelegateBase.getInstance().getLogger(TAG);

    private FileUtils() {
    }

    public static byte[] readBytes(Context context, String uri) {
        if (uri.startsWith("content://")) {
            InputStream fis = null;
            try {
                fis = context.getContentResolver().openInputStream(Uri.parse(uri));
                return IOUtils.toByteArray(fis);
            } catch (IOException e) {
                logger.e(e);
            } finally {
                StreamUtil.CloseQuietly(fis);
            }
        }

        // on failure a content uri falls through to being read as a plain file path
        File file = new File(uri);
        // File.length() yields 0 for a missing file, and the int cast keeps only the low 32 bits,
        // so the buffer size matches the file only for lengths up to Integer.MAX_VALUE.
        int size = (int) file.length();

        byte[] bytes = null;

        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(file));
            bytes = new byte[size];
            // The array is allocated before this read, so if the read itself throws, a zero-filled
            // array of the file's size is returned rather than null.
            bis.read(bytes, 0, bytes.length);
        } catch (IOException e) {
            logger.e(e);
        } finally {
            StreamUtil.CloseQuietly(bis);
        }

        return bytes;
    }

    /**
     * Loads a raw resource fully into memory; unlike the path readers it wraps IOException in
     * RuntimeException, so callers get either the bytes or an exception.
     */
    public static byte[] ReadBytes(Context context, int resourceId) {
        InputStream is = null;
        try {
            is = context.getResources().openRawResource(resourceId);
            return IOUtils.toByteArray(is);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        } finally {
            StreamUtil.CloseQuietly(is);
        }
    }

    public static String ReadAll(Context context, int resourceId) {
        byte[] bytes = ReadBytes(context, resourceId);
        // Decodes with the platform default charset, which is UTF-8 on Android.
        return new String(bytes);
    }

    /**
     * Reads an app-private file line by line and appends a newline to each line, so "a\r\nb" comes
     * back as "a\nb\n". On failure the text read so far is returned, which is an empty string if
     * the file could not be opened.
     */
    public static String ReadAll(Context context, String storageFileName) {
        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader bufferedReader = null;

        StringBuffer stringbuffer = new StringBuffer();
        try {
            fis = context.openFileInput(storageFileName);
            isr = new InputStreamReader(fis);
            bufferedReader = new BufferedReader(isr);
            String inputString;

            while ((inputString = bufferedReader.readLine()) != null) {
                stringbuffer.append(inputString + "\n");
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            StreamUtil.CloseQuietly(fis);
            StreamUtil.CloseQuietly(isr);
            StreamUtil.CloseQuietly(bufferedReader);

        }

        return stringbuffer.toString();
    }

    /**
     * Whole-file read from app-private storage; returns null if opening or reading fails.
     */
    public static byte[] ReadAllBytes(Context context, String storageFileName) {

        FileInputStream fis = null;

        byte[] byteArray = null;
        try {
            fis = context.openFileInput(storageFileName);

            byteArray = IOUtils.toByteArray(fis);

        } catch (Exception e) {
            logger.e(e);
        } finally {
            StreamUtil.CloseQuietly(fis);
        }

        return byteArray;
    }

    /**
     * Writes bytes to a content URI through the given resolver; failures are logged and swallowed,
     * so the caller gets no signal.
     */
    public static void Write(Context context, ContentResolver contentResolver, Uri uri, byte[] bytes) {

        OutputStream os = null;
        BufferedOutputStream bos = null;
        try {
            os = contentResolver.openOutputStream(uri);
            bos = new BufferedOutputStream(os);
            bos.write(bytes);
            // Flushing here pushes the buffered bytes into the resolver's stream before the
            // finally block closes it.
            bos.flush();
        } catch (IOException e) {
            logger.e(e);
        } finally {
            StreamUtil.CloseQuietly(os);
            StreamUtil.CloseQuietly(bos);
        }
    }


    /**
     * Overwrites rather than appends, creating the file if needed. The parent directory must
     * already exist, otherwise createNewFile throws IOException and the error is only logged.
     */
    public static void Write(Context context, String absoluteFilePath, byte[] bytes) {

        File file = new File(absoluteFilePath);
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            fos = new FileOutputStream(file);
            bos = new BufferedOutputStream(fos);
            bos.write(bytes);
            bos.flush();
        } catch (IOException e) {
            logger.e(e);
        } finally {
            StreamUtil.CloseQuietly(fos);
            StreamUtil.CloseQuietly(bos);
        }
    }

    /**
     * Appends the string, encoded with the default charset, to an app-private file; MODE_APPEND
     * creates the file if absent, so repeated calls accumulate content instead of replacing it.
     */
    public static void Write(Context context, String storageFileName, String data) {

        FileOutputStream fos = null;

        try {
            fos = context.openFileOutput(storageFileName, Context.MODE_APPEND);
            fos.write(data.getBytes());
            fos.close();
        } catch (Exception e) {
            logger.e(e);
        } finally {
            StreamUtil.CloseQuietly(fos);
        }
    }

    /**
     * Byte-array counterpart of the string Write above: appends rather than overwrites, and
     * failures are only logged.
     */
    public static void WriteBytes(Context context, String storageFileName, byte[] data) {
        FileOutputStream fos = null;

        try {
            fos = context.openFileOutput(storageFileName, Context.MODE_APPEND);
            fos.write(data);
            fos.close();
        } catch (Exception e) {
            logger.e(e);
        } finally {
            StreamUtil.CloseQuietly(fos);
        }
    }

    /**
     * Only builds the path under the app's files directory; nothing is created or checked for
     * existence.
     */
    public static File GetFile(Context context, String name) {
        File fileDir = context.getFilesDir();
        return new File(fileDir, name);
    }

    /**
     * Delegates to Apache Commons IO; any failure, including a missing source, is logged and
     * swallowed, so dst may not exist afterwards.
     */
    public static void copyFile(File src, File dst) {
        try {
            org.apache.commons.io.FileUtils.copyFile(src, dst);
        } catch (Exception e) {
            logger.e(e);
        }
    }

    public static long sizeOf(File file) {
        return file.length();
    }

    /**
     * Size in bytes: for a content URI, the OpenableColumns.SIZE column of the first row returned
     * by the provider, queried with the application context from AppDelegateBase; otherwise
     * File.length(), which is 0 for a missing file.
     */
    public static long sizeOf(String sUri) {

        long fileSize;

        if (sUri.startsWith("content://")) {
            Cursor cursor = null;
            try {
                cursor = AppDelegateBase.getInstance()
                        .getApplicationContext()
                        .getContentResolver()
                        .query(Uri.parse(sUri), null, null, null, null);
                cursor.moveToFirst();
                fileSize = CursorUtil.GetLong(cursor, OpenableColumns.SIZE);
            } finally {
                // Closes the cursor even when the query or column read throws; with no catch
                // block, the exception still reaches the caller.
                CursorUtil.CloseQuitely(cursor);
            }
        } else {
            File file = new File(sUri);
            fileSize = file.length();
        }

        return fileSize;
    }

    /**
     * Display name from OpenableColumns.DISPLAY_NAME for a content URI, otherwise the last path
     * segment, e.g. "/sdcard/a/b.png" gives "b.png".
     */
    public static String GetFileName(String sUri) {

        String fileName;

        if (sUri.startsWith("content://")) {

            Cursor cursor = null;
            try {
                cursor = AppDelegateBase.getInstance()
                        .getApplicationContext()
                        .getContentResolver()
                        .query(Uri.parse(sUri), null, null, null, null);
                cursor.moveToFirst();
                fileName = CursorUtil.GetString(cursor, OpenableColumns.DISPLAY_NAME);
            } finally {
                CursorUtil.CloseQuitely(cursor);
            }
        } else {
            File file = new File(sUri);
            fileName = file.getName();
        }

        return fileName;
    }

    public static void DeleteFile(String fileUri) {
        new File(fileUri).delete();
    }

}
