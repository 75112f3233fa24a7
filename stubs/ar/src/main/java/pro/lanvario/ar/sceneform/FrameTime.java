// Stand-in for the Sceneform fork's FrameTime: timing of the current frame.
package pro.lanvario.ar.sceneform;

public class FrameTime {
    private static final float NANOS_PER_SECOND = 1_000_000_000f;

    private long startNanos;
    private long deltaNanos;

    public FrameTime() {
    }

    void update(long frameTimeNanos) {
        deltaNanos = startNanos == 0L ? 0L : frameTimeNanos - startNanos;
        startNanos = frameTimeNanos;
    }

    /** Seconds since the previous frame. */
    public float getDeltaSeconds() {
        return deltaNanos / NANOS_PER_SECOND;
    }

    /** Time of this frame, in seconds. */
    public float getStartSeconds() {
        return startNanos / NANOS_PER_SECOND;
    }
}
