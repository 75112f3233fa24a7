package pro.lanvario.sdk.internal.remotestreem.twilio

import com.twilio.video.VideoCapturer

/**
 * Holds the Twilio capturer that publishVideoTrack passes to LocalVideoTrack.create.
 */
internal class TwilioVideoCapturerWrapper(val twilioVideoCapturer: VideoCapturer) : pro.lanvario.sdk.internal.remotestreem.VideoCapturer
