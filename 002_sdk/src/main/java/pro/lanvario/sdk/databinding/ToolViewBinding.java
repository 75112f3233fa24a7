/*
 * Declares the binding for the tool_view layout: two typed view fields plus two bindable
 * variables. The ToolModel drives what the views show, and the ToolViewClickHandler receives
 * clicks. Setters are abstract so the subclass can mark its dirty flags and schedule a rebind
 * whenever a variable changes, while the getters read the protected fields directly. The static
 * inflate and bind methods pass the layout id to ViewDataBinding, defaulting the component to
 * DataBindingUtil.getDefaultComponent().
 */
package pro.lanvario.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import pro.lanvario.sdk.R;
import pro.lanvario.sdk.internal.tool.ToolModel;
import pro.lanvario.sdk.internal.widget.tool.ToolViewClickHandler;

public abstract class ToolViewBinding extends ViewDataBinding {
  @NonNull
  public final ImageView toolIconImageView;

  @NonNull
  public final TextView toolLabelTextView;

  @Bindable
  protected ToolModel mToolModel;

  @Bindable
  protected ToolViewClickHandler mClickHandler;

  protected ToolViewBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView toolIconImageView, TextView toolLabelTextView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.toolIconImageView = toolIconImageView;
    this.toolLabelTextView = toolLabelTextView;
  }

  /**
   * ToolViewBindingImpl stores the model and requests a rebind. A null model shows no icon and no
   * label, in the unselected colors.
   */
  public abstract void setToolModel(@Nullable ToolModel toolModel);

  @Nullable
  public ToolModel getToolModel() {
    return mToolModel;
  }

  /**
   * ToolViewBindingImpl only stores the handler; the click callback reads it at click time.
   */
  public abstract void setClickHandler(@Nullable ToolViewClickHandler clickHandler);

  @Nullable
  public ToolViewClickHandler getClickHandler() {
    return mClickHandler;
  }

  @NonNull
  public static ToolViewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ToolViewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ToolViewBinding>inflateInternal(inflater, R.layout.tool_view, root, attachToRoot, component);
  }

  @NonNull
  public static ToolViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ToolViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null parent and attachToRoot false return a detached root.
    return ViewDataBinding.<ToolViewBinding>inflateInternal(inflater, R.layout.tool_view, null, false, component);
  }

  public static ToolViewBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ToolViewBinding bind(@NonNull View view, @Nullable Object component) {
    return (ToolViewBinding)bind(component, view, R.layout.tool_view);
  }
}
