// Stand-in for the Sceneform fork's SceneView: a SurfaceView that owns a Scene and runs frames (nothing is drawn).
package pro.lanvario.ar.sceneform;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;
import androidx.annotation.Nullable;

/** While resumed, runs a frame on the main looper about 30 times a second. */
public class SceneView extends SurfaceView {
    private static final long FRAME_INTERVAL_MS = 33L;

    private final Scene scene;
    private final FrameTime frameTime = new FrameTime();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable frameRunnable = new Runnable() {
        @Override
        public void run() {
            if (resumed) {
                doFrame(SystemClock.uptimeMillis() * 1_000_000L);
                handler.postDelayed(this, FRAME_INTERVAL_MS);
            }
        }
    };
    private boolean resumed;

    public SceneView(Context context) {
        this(context, null);
    }

    public SceneView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        scene = new Scene(this);
    }

    public Scene getScene() {
        return scene;
    }

    public void resume() {
        if (!resumed) {
            resumed = true;
            handler.postDelayed(frameRunnable, FRAME_INTERVAL_MS);
        }
    }

    public void pause() {
        resumed = false;
        handler.removeCallbacks(frameRunnable);
    }

    public void destroy() {
        pause();
    }

    /** Runs one frame now: {@link #onBeginFrame}, then the scene's update listeners and nodes. */
    public void doFrame(long frameTimeNanos) {
        frameTime.update(frameTimeNanos);
        onBeginFrame(frameTimeNanos);
        scene.dispatchUpdate(frameTime);
    }

    /** Called at the start of each frame, before the scene updates. */
    protected void onBeginFrame(long frameTimeNanos) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        scene.onTouchEvent(motionEvent);
        return true;
    }
}
