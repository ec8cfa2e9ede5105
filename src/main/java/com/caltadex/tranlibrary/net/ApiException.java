package com.caltadex.tranlibrary.net;

/**
 * A translation failure with its code: 1000 the first server failed (switch to the second),
 * 1001 a reply that could not be parsed (the presenter retries), 1002 the request failed.
 */
public class ApiException extends Exception {

    public static final int GOOGLE_ERROR = 1000;
    public static final int PARSE_ERROR = 1001;
    public static final int NETWORK_ERROR = 1002;

    private final int code;
    private final String displayMessage;

    public ApiException(int code, String displayMessage) {
        super(displayMessage);
        this.code = code;
        this.displayMessage = displayMessage;
    }

    public int getCode() {
        return code;
    }

    public String getDisplayMessage() {
        return displayMessage;
    }
}
