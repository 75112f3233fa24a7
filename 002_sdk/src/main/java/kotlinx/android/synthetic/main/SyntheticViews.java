// Stands in for the view lookup that the Kotlin Android Extensions plugin compiled into synthetic view properties.
package kotlinx.android.synthetic.main;

import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * Finds a view by id for the synthetic properties. The results carry no nullability annotation,
 * so Kotlin sees platform types, as with the plugin: callers may dereference them directly or
 * with ?. (a view that is not in the hierarchy reads as null).
 */
public final class SyntheticViews {
  private SyntheticViews() {
  }

  public static <T extends View> T find(View root, int id) {
    return root.findViewById(id);
  }

  /** Looks under the fragment's view; null while the fragment has no view. */
  public static <T extends View> T find(Fragment fragment, int id) {
    View root = fragment.getView();
    return root == null ? null : root.<T>findViewById(id);
  }
}
