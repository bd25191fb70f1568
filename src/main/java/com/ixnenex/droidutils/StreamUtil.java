/*
 * Stream helpers shared by the package: closing without exceptions, reading a stream into a
 * string, and copying a raw resource to a private file so it can be handed out as a File.
 */
package com.ixnenex.droidutils;

import android.content.Context;

import com.ixnenex.droidutils.logging.Logger;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.io.IOUtils;

public class StreamUtil {

    private final static Logger logger = AppDelegateBase.getInstance()
            .getLogger(StreamUtil.class.getSimpleName());

    /**
     * Null is ignored, and any exception from close() is swallowed, so a finally block can close
     * several streams in a row without one failure skipping the rest.
     * IncompatibleClassChangeError, an Error, is caught as well.
     */
    public static void CloseQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception | IncompatibleClassChangeError e) {
                // ignore
            }
        }
    }

    /**
     * Line breaks are dropped, not replaced: "a\nb" comes back as "ab". It decodes with the
     * default charset and closes the reader, and with it the given stream, when done.
     */
    public static String streamToString(InputStream inputStream) throws IOException {
        BufferedReader br = null;
        try {
            StringBuilder out = new StringBuilder();
            br = new BufferedReader(new InputStreamReader(inputStream));
            String line = br.readLine();
            while (line != null) {
                out.append(line);
                line = br.readLine();
            }
            return out.toString();
        } finally {
            StreamUtil.CloseQuietly(br);
        }
    }

    public static File GetFileFromRawFolder(Context context, int resourceId) {
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            inputStream = context.getResources().openRawResource(resourceId);
            byte[] b = IOUtils.toByteArray(inputStream);
            // The same fixed name is used on every call, and MODE_PRIVATE truncates, so each call
            // overwrites the file returned by the previous one.
            String tempFileName = "temp_rawfolderfile_name";
            fileOutputStream = context.openFileOutput(tempFileName, Context.MODE_PRIVATE);
            fileOutputStream.write(b);
            // FileOutputStream is unbuffered, so the bytes are already written when this returns
            // before the finally block closes the stream.
            return context.getFileStreamPath(tempFileName);
        } catch (Exception ex) {
            logger.e(ex);
        } finally {
            CloseQuietly(inputStream);
            CloseQuietly(fileOutputStream);
        }
        // Null means reading the resource or writing the file failed.
        return null;
    }
}
