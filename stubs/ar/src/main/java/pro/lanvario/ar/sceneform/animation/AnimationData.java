// Stand-in for Sceneform's AnimationData: one animation of a model.
package pro.lanvario.ar.sceneform.animation;

public class AnimationData {
    private final String name;
    private final long durationMs;

    public AnimationData(String name, long durationMs) {
        this.name = name;
        this.durationMs = durationMs;
    }

    public String getName() {
        return name;
    }

    public long getDurationMs() {
        return durationMs;
    }
}
