/*
 * Exposes the views of the pending_invitation_dialog_fragment layout as typed final fields and
 * supplies static ways to get a binding for it. The inflate overloads inflate that layout and bind
 * it in one step, while bind wraps a view already inflated from it. Both routes hand the layout id
 * to ViewDataBinding, which returns the concrete binding object. Overloads without a component
 * argument fill in DataBindingUtil.getDefaultComponent(), so most callers need only those.
 */
package pro.lanvario.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;

import pro.lanvario.sdk.R;

/**
 * Abstract because a subclass looks the views up and fills these fields through the protected
 * constructor, while callers hold this type.
 */
public abstract class PendingInvitationDialogFragmentBinding extends ViewDataBinding {
  @NonNull
  public final MaterialButton acceptInvitationButton;

  @NonNull
  public final FrameLayout invitationAvatarLayout;

  @NonNull
  public final ImageView invitationBackBtn;

  @NonNull
  public final TextView invitationExpirationTextView;

  @NonNull
  public final ImageView invitationFromAvatarImageView;

  @NonNull
  public final TextView invitationFromCompanyTextView;

  @NonNull
  public final TextView invitationFromInitialTextView;

  @NonNull
  public final TextView invitationFromNameTextView;

  @NonNull
  public final TextView invitationMessageTextView;

  /**
   * Stores the views the subclass passes in. _localFieldCount goes to ViewDataBinding unchanged,
   * and PendingInvitationDialogFragmentBindingImpl passes 0 for it.
   */
  protected PendingInvitationDialogFragmentBinding(Object _bindingComponent, View _root,
      int _localFieldCount, MaterialButton acceptInvitationButton, FrameLayout invitationAvatarLayout,
      ImageView invitationBackBtn, TextView invitationExpirationTextView,
      ImageView invitationFromAvatarImageView, TextView invitationFromCompanyTextView,
      TextView invitationFromInitialTextView, TextView invitationFromNameTextView,
      TextView invitationMessageTextView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.acceptInvitationButton = acceptInvitationButton;
    this.invitationAvatarLayout = invitationAvatarLayout;
    this.invitationBackBtn = invitationBackBtn;
    this.invitationExpirationTextView = invitationExpirationTextView;
    this.invitationFromAvatarImageView = invitationFromAvatarImageView;
    this.invitationFromCompanyTextView = invitationFromCompanyTextView;
    this.invitationFromInitialTextView = invitationFromInitialTextView;
    this.invitationFromNameTextView = invitationFromNameTextView;
    this.invitationMessageTextView = invitationMessageTextView;
  }

  @NonNull
  public static PendingInvitationDialogFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // With attachToRoot true the inflated layout is added to root. With false, root only supplies
    // layout parameters, and a null root is allowed either way.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static PendingInvitationDialogFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<PendingInvitationDialogFragmentBinding>inflateInternal(inflater, R.layout.pending_invitation_dialog_fragment, root, attachToRoot, component);
  }

  @NonNull
  public static PendingInvitationDialogFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static PendingInvitationDialogFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Passes a null parent and attachToRoot false, so the returned root is detached and carries no
    // parent layout parameters.
    return ViewDataBinding.<PendingInvitationDialogFragmentBinding>inflateInternal(inflater, R.layout.pending_invitation_dialog_fragment, null, false, component);
  }

  public static PendingInvitationDialogFragmentBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static PendingInvitationDialogFragmentBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The layout id selects the binding, so view must be the root of a
    // pending_invitation_dialog_fragment layout for this cast to hold.
    return (PendingInvitationDialogFragmentBinding)bind(component, view, R.layout.pending_invitation_dialog_fragment);
  }
}
