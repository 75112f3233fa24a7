// Stand-in for Twilio Video's entry point com.twilio.video.Video.
package com.twilio.video;

import android.content.Context;

public class Video {
    private Video() {
    }

    /**
     * Joins the room named by the options at once; the listener hears onConnected (or onConnectFailure for an
     * empty token or room name) on the main looper.
     */
    public static Room connect(Context context, ConnectOptions connectOptions, Room.Listener roomListener) {
        String roomName = connectOptions.roomName == null ? "" : connectOptions.roomName;
        Room room = new Room(VideoService.registry(context), roomName, roomListener);
        if (connectOptions.accessToken == null || connectOptions.accessToken.isEmpty()) {
            room.fail(new TwilioException(TwilioException.ACCESS_TOKEN_INVALID_EXCEPTION, "Invalid Access Token"));
        } else if (room.getName().isEmpty()) {
            room.fail(new TwilioException(TwilioException.ROOM_NAME_INVALID_EXCEPTION, "Room name is invalid"));
        } else {
            room.connect(connectOptions.audioTracks);
        }
        return room;
    }
}
