// Stand-in for Twilio Video's com.twilio.video.TwilioException.
package com.twilio.video;

public class TwilioException extends Exception {
    static final int ACCESS_TOKEN_INVALID_EXCEPTION = 20101;
    static final int ROOM_NAME_INVALID_EXCEPTION = 53100;

    private final int code;

    public TwilioException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
