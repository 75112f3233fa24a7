// Stand-in for the Sceneform fork's ArFragment: the ready-to-use BaseArFragment.
package pro.lanvario.ar.sceneform.ux;

import com.google.ar.core.Config;
import com.google.ar.core.Session;

public class ArFragment extends BaseArFragment {

    @Override
    protected Config getSessionConfiguration(Session session) {
        Config config = new Config(session);
        config.setUpdateMode(Config.UpdateMode.LATEST_CAMERA_IMAGE);
        return config;
    }
}
