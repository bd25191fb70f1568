package com.ixnenex.droidutils;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class ExceptionUtils {

    private ExceptionUtils() {
    }

    /**
     * The full stack trace, causes included, as printStackTrace writes it. Loggers call this, so
     * it logs nothing itself.
     */
    public static String getDetails(Throwable error) {
        if (error == null) {
            return "null";
        }

        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        error.printStackTrace(printWriter);
        printWriter.flush();

        return stringWriter.toString();
    }
}
