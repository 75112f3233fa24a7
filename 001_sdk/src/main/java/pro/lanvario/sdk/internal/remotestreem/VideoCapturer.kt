package pro.lanvario.sdk.internal.remotestreem

/**
 * publishVideoTrack accepts only TwilioVideoCapturerWrapper instances of this.
 */
internal interface VideoCapturer
