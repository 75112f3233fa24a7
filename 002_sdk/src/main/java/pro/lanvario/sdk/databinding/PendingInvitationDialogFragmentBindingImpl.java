/*
 * Concrete binding for the pending invitation dialog. At construction it looks up the nine id'd
 * views plus the LinearLayout root in one mapBindings pass and hands them to the parent's fields.
 * No variable or expression is bound, so the dirty-flag methods only track whether a pass is
 * pending, and executeBindings just clears the flags.
 */
package pro.lanvario.sdk.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import pro.lanvario.sdk.R;

public class PendingInvitationDialogFragmentBindingImpl extends PendingInvitationDialogFragmentBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    sIncludes = null;
    // Each id gets a slot in the array that mapBindings returns. Slot 0 is the root, so ids start
    // at 1, and the constructor asks for 10 slots: nine ids plus the root.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.invitation_back_btn, 1);
    sViewsWithIds.put(R.id.invitation_avatar_layout, 2);
    sViewsWithIds.put(R.id.invitation_from_initial_text_view, 3);
    sViewsWithIds.put(R.id.invitation_from_avatar_image_view, 4);
    sViewsWithIds.put(R.id.invitation_from_company_text_view, 5);
    sViewsWithIds.put(R.id.invitation_from_name_text_view, 6);
    sViewsWithIds.put(R.id.invitation_message_text_view, 7);
    sViewsWithIds.put(R.id.accept_invitation_button, 8);
    sViewsWithIds.put(R.id.invitation_expiration_text_view, 9);
  }
  // views
  @NonNull
  private final LinearLayout rootLayout;

  public PendingInvitationDialogFragmentBindingImpl(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
  }
  private PendingInvitationDialogFragmentBindingImpl(DataBindingComponent bindingComponent,
      View root, Object[] bindings) {
    // Indices must match the slots above. For example, accept_invitation_button was put at 8, so
    // bindings[8] becomes acceptInvitationButton; a mismatch would fail the cast or bind the wrong
    // view.
    super(bindingComponent, root, 0
        , (com.google.android.material.button.MaterialButton) bindings[8]
        , (android.widget.FrameLayout) bindings[2]
        , (android.widget.ImageView) bindings[1]
        , (android.widget.TextView) bindings[9]
        , (android.widget.ImageView) bindings[4]
        , (android.widget.TextView) bindings[5]
        , (android.widget.TextView) bindings[3]
        , (android.widget.TextView) bindings[6]
        , (android.widget.TextView) bindings[7]
        );
    this.rootLayout = (android.widget.LinearLayout) bindings[0];
    this.rootLayout.setTag(null);
    // Tags root with this binding so that a later bind on the same view finds this object instead
    // of building a new one.
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // 0x1 is the only flag this binding uses; requestRebind then schedules executeBindings.
        mDirtyFlags = 0x1L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    boolean variableSet = true;
    return variableSet;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      // Clearing the flags under the lock makes hasPendingBindings report false once this pass has
      // run.
      mDirtyFlags = 0;
    }
  }
  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
}
