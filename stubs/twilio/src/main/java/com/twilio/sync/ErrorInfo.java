// Stand-in for Twilio Sync's com.twilio.sync.ErrorInfo.
package com.twilio.sync;

public class ErrorInfo {
    static final int CLIENT_SHUT_DOWN = 54000;
    static final int INVALID_ACCESS_TOKEN = 20101;
    static final int INVALID_PARAMETER = 54008;
    static final int ITEM_NOT_FOUND = 54201;
    static final int NO_NEXT_PAGE = 54300;

    private final int status;
    private final int code;
    private final String message;

    public ErrorInfo(int status, int code, String message) {
        this.status = status;
        this.code = code;
        this.message = message;
    }

    public int getStatus() {
        return status;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "ErrorInfo(status=" + status + ", code=" + code + ", message=" + message + ")";
    }
}
