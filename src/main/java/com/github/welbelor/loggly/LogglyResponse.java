package com.github.welbelor.loggly;

import java.io.Serializable;

/**
 * Response object for the Loggly API.
 */
class LogglyResponse implements Serializable {

    /**
     * The default OK response from the Loggly API.
     */
    public static final LogglyResponse OK = new LogglyResponse("ok");

    /**
     * Raw status text; "ok" for OK, null when built with the no-arg constructor.
     */
    private String response;

    public LogglyResponse() {
    }

    LogglyResponse(String response) {
        this.response = response;
    }
}
