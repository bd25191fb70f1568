package com.github.welbelor.loggly;

/**
 * An interface to communicate with a Loggly client.
 */
public interface ILogglyClient {

    /**
     * Callback interface to synchronize with log events to a Loggly client.
     */
    public interface Callback {

        /**
         * Handles responses to log events after the request has been successfully handled by the Loggly client.
         */
        void success();

        /**
         * Handles responses to log events sent to the Loggly client that failed.
         *
         * @param reason The explanation for the failure.
         */
        void failure(String reason);
    }
}
