package com.ixnenex.droidutils.api.mdrscommons;

import java.util.List;

/**
 * Read-only list of per-property validation errors with a separate count; with no setters or
 * constructor, the fields stay 0 and null unless set reflectively, for example by a JSON mapper.
 */
public class ValidationErrors {
    /**
     * Not derived from errors; nothing here keeps it equal to the list size.
     */
    private int length;
    private List<Error> errors;

    public int getLength() {
        return length;
    }

    public List<Error> getErrors() {
        return errors;
    }

    public static class Error{

        private String propertyName;
        private String errorMessage;
        private String displayMessage;

        public String getPropertyName() {
            return propertyName;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public String getDisplayMessage() {
            return displayMessage;
        }
    }
}
