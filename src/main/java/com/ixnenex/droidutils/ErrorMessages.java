/*
 * Holds fixed user-facing error texts for network, payment and unknown failures.
 */
package com.ixnenex.droidutils;

public final class ErrorMessages {

    private ErrorMessages()
    {}

    /**
     * Each message embeds \n line breaks, so callers receive preformatted multi-line text.
     */
    public static final String NetworkError = "Unable to perform your request.\nPlease make sure your device is connected to the internet. \n\nPlease contact us if you think you are receiving this message in error";
    public static final String SavePaymentError = "We are having trouble processing your payment.\n\n " +
            "If you have already paid through the Google Play and believe you are receiving this message in error, please restore your purchases from the Settings screen.";
    public static final String UnknownError = "An unknown error occured while processing your request.\n\nPlease contact us for more details.";
}
