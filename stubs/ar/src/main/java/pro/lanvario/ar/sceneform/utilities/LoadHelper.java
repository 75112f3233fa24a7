// Stand-in for the Sceneform fork's LoadHelper: opens a Uri (asset, file, content or http) as a stream.
package pro.lanvario.ar.sceneform.utilities;

import android.content.Context;
import android.net.Uri;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Callable;

public final class LoadHelper {
    private static final String ANDROID_ASSET = "android_asset/";

    private LoadHelper() {
    }

    public static Callable<InputStream> fromUri(Context context, Uri uri) {
        return () -> {
            String scheme = uri.getScheme();
            if ("http".equals(scheme) || "https".equals(scheme)) {
                return new URL(uri.toString()).openStream();
            }
            if (scheme == null || "file".equals(scheme)) {
                String path = uri.getPath();
                if (path == null) {
                    throw new FileNotFoundException(uri.toString());
                }
                String relative = path.startsWith("/") ? path.substring(1) : path;
                if (relative.startsWith(ANDROID_ASSET)) {
                    return context.getAssets().open(relative.substring(ANDROID_ASSET.length()));
                }
                return new FileInputStream(path);
            }
            InputStream stream = context.getContentResolver().openInputStream(uri);
            if (stream == null) {
                throw new FileNotFoundException(uri.toString());
            }
            return stream;
        };
    }
}
