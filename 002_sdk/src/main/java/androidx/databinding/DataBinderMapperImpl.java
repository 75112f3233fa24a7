// Stands in for the DataBinderMapperImpl that the data-binding compiler generates (DataBindingUtil creates it).
package androidx.databinding;

import android.view.View;

import pro.lanvario.sdk.BR;
import pro.lanvario.sdk.R;
import pro.lanvario.sdk.databinding.PendingInvitationDialogFragmentBindingImpl;
import pro.lanvario.sdk.databinding.StreemshotGalleryButtonViewBindingImpl;
import pro.lanvario.sdk.databinding.ToolViewBindingImpl;

/**
 * Maps the SDK's data-binding layouts to their binding classes. Each layout's root carries the
 * tag "layout/<name>_0"; a root with another tag is not that layout.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  private static final String TAG_PENDING_INVITATION = "layout/pending_invitation_dialog_fragment_0";

  private static final String TAG_STREEMSHOT_GALLERY_BUTTON = "layout/streemshot_gallery_button_view_0";

  private static final String TAG_TOOL_VIEW = "layout/tool_view_0";

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // The tag is read before the layout id is checked, so a view without a tag throws even when
    // the layout id is not one of the three below.
    Object tag = view.getTag();
    if (tag == null) {
      throw new RuntimeException("view must have a tag");
    }
    // Each branch checks the root's tag against its own layout first, so a root whose tag names
    // another layout throws IllegalArgumentException instead of being bound with the wrong binding
    // class.
    if (layoutId == R.layout.pending_invitation_dialog_fragment) {
      checkTag(tag, TAG_PENDING_INVITATION);
      return new PendingInvitationDialogFragmentBindingImpl(component, view);
    }
    if (layoutId == R.layout.streemshot_gallery_button_view) {
      checkTag(tag, TAG_STREEMSHOT_GALLERY_BUTTON);
      return new StreemshotGalleryButtonViewBindingImpl(component, view);
    }
    if (layoutId == R.layout.tool_view) {
      checkTag(tag, TAG_TOOL_VIEW);
      return new ToolViewBindingImpl(component, view);
    }
    // An unknown layout id gives null; the tag is not compared with anything in that case.
    return null;
  }

  /** None of the SDK's data-binding layouts has a merge root. */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    return null;
  }

  /**
   * This is the reverse of the tag check in getDataBinder: "layout/tool_view_0" gives
   * R.layout.tool_view, and any other string, null included, gives 0.
   */
  @Override
  public int getLayoutId(String tag) {
    if (TAG_PENDING_INVITATION.equals(tag)) {
      return R.layout.pending_invitation_dialog_fragment;
    }
    if (TAG_STREEMSHOT_GALLERY_BUTTON.equals(tag)) {
      return R.layout.streemshot_gallery_button_view;
    }
    if (TAG_TOOL_VIEW.equals(tag)) {
      return R.layout.tool_view;
    }
    return 0;
  }

  /**
   * An id other than the three BR constants gives null.
   */
  @Override
  public String convertBrIdToString(int id) {
    if (id == BR._all) {
      return "_all";
    }
    if (id == BR.clickHandler) {
      return "clickHandler";
    }
    if (id == BR.toolModel) {
      return "toolModel";
    }
    return null;
  }

  /**
   * The tag is compared with equals on the expected String, so a tag that is not a String, such as
   * an Integer, never matches and throws.
   */
  private static void checkTag(Object tag, String expected) {
    if (!expected.equals(tag)) {
      throw new IllegalArgumentException("The tag for " + expected + " is invalid. Received: " + tag);
    }
  }
}
