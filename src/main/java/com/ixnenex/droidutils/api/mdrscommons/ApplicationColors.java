package com.ixnenex.droidutils.api.mdrscommons;

/**
 * The application's colours as strings that Color.parseColor reads, such as "#3F51B5".
 */
public class ApplicationColors {

    private String primaryColor;
    private String secondaryColor;
    private String textColor;

    public String getPrimaryColor() {
        return primaryColor;
    }

    public String getSecondaryColor() {
        return secondaryColor;
    }

    public String getTextColor() {
        return textColor;
    }
}
