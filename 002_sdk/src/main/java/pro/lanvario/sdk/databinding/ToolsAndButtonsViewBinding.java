// Stands in for the binding class generated from layout tools_and_buttons_view (a view binding: no variables).
package pro.lanvario.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;

import pro.lanvario.sdk.R;
import pro.lanvario.sdk.internal.widget.tool.StreemshotGalleryButtonView;

/** The views of R.layout.tools_and_buttons_view, whose root is the MotionLayout toolsContainer. */
public final class ToolsAndButtonsViewBinding implements ViewBinding {
  /**
   * Each field is assigned once in the constructor from findViewById, unchecked. The NonNull marks
   * hold only if the inflated layout contains every one of these ids.
   */
  @NonNull
  public final MotionLayout toolsContainer;

  @NonNull
  public final HorizontalScrollView toolsScrollView;

  @NonNull
  public final Guideline toolsScrollViewEndGuideline;

  @NonNull
  public final LinearLayout toolsLayout;

  @NonNull
  public final View toolsAnchorView;

  @NonNull
  public final ImageButton btnTools;

  @NonNull
  public final ImageButton btnStreemshot;

  @NonNull
  public final View btnStreemshotAnim;

  @NonNull
  public final StreemshotGalleryButtonView streemshotGalleryButtonView;

  /**
   * The constructor is private, so instances come only from bind, directly or through inflate,
   * which casts the root to MotionLayout first.
   */
  private ToolsAndButtonsViewBinding(@NonNull MotionLayout root) {
    toolsContainer = root;
    // Each lookup searches the whole tree under the root, so the ids need to be unique only within
    // this layout.
    toolsScrollView = root.findViewById(R.id.tools_scroll_view);
    toolsScrollViewEndGuideline = root.findViewById(R.id.tools_scroll_view_end_guideline);
    toolsLayout = root.findViewById(R.id.tools_layout);
    toolsAnchorView = root.findViewById(R.id.tools_anchor_view);
    btnTools = root.findViewById(R.id.btn_tools);
    btnStreemshot = root.findViewById(R.id.btn_streemshot);
    btnStreemshotAnim = root.findViewById(R.id.btn_streemshot_anim);
    streemshotGalleryButtonView = root.findViewById(R.id.streemshot_gallery_button_view);
  }

  @Override
  @NonNull
  public MotionLayout getRoot() {
    return toolsContainer;
  }

  @NonNull
  public static ToolsAndButtonsViewBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a parent and is not attached. The caller
    // adds getRoot() to a container itself.
    return inflate(inflater, null, false);
  }

  /** parent supplies the root's layout params; the root is added to it when attachToParent. */
  @NonNull
  public static ToolsAndButtonsViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is always inflated unattached and then added by hand, so otherwise parent only
    // supplies the layout params. If attachToParent is true while parent is null, addView throws
    // NullPointerException.
    View root = inflater.inflate(R.layout.tools_and_buttons_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ToolsAndButtonsViewBinding bind(@NonNull View rootView) {
    // A rootView that is not a MotionLayout fails here with ClassCastException. Unlike
    // DataBinderMapperImpl, no tag is checked.
    return new ToolsAndButtonsViewBinding((MotionLayout) rootView);
  }
}
