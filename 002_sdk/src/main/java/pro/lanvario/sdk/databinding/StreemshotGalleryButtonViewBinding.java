/*
 * Exposes the border, frame and two image views of the streemshot_gallery_button_view layout as
 * typed final fields. It offers the same inflate and bind factories as the other bindings here.
 * Both routes pass that layout id to ViewDataBinding, and overloads without a component use
 * DataBindingUtil.getDefaultComponent().
 */
package pro.lanvario.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import pro.lanvario.sdk.R;

public abstract class StreemshotGalleryButtonViewBinding extends ViewDataBinding {
  @NonNull
  public final View borderView;

  @NonNull
  public final FrameLayout imageViewsLayout;

  @NonNull
  public final ImageView streemshotImageView1;

  @NonNull
  public final ImageView streemshotImageView2;

  /**
   * StreemshotGalleryButtonViewBindingImpl supplies the four views it has already looked up and
   * passes 0 for _localFieldCount.
   */
  protected StreemshotGalleryButtonViewBinding(Object _bindingComponent, View _root,
      int _localFieldCount, View borderView, FrameLayout imageViewsLayout,
      ImageView streemshotImageView1, ImageView streemshotImageView2) {
    super(_bindingComponent, _root, _localFieldCount);
    this.borderView = borderView;
    this.imageViewsLayout = imageViewsLayout;
    this.streemshotImageView1 = streemshotImageView1;
    this.streemshotImageView2 = streemshotImageView2;
  }

  @NonNull
  public static StreemshotGalleryButtonViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // attachToRoot true adds the inflated layout to root; false uses root only for layout
    // parameters.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static StreemshotGalleryButtonViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<StreemshotGalleryButtonViewBinding>inflateInternal(inflater, R.layout.streemshot_gallery_button_view, root, attachToRoot, component);
  }

  @NonNull
  public static StreemshotGalleryButtonViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static StreemshotGalleryButtonViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null parent and attachToRoot false leave the returned root detached.
    return ViewDataBinding.<StreemshotGalleryButtonViewBinding>inflateInternal(inflater, R.layout.streemshot_gallery_button_view, null, false, component);
  }

  public static StreemshotGalleryButtonViewBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static StreemshotGalleryButtonViewBinding bind(@NonNull View view,
      @Nullable Object component) {
    // view must be the root of a streemshot_gallery_button_view layout, because the layout id
    // picks the binding that is cast here.
    return (StreemshotGalleryButtonViewBinding)bind(component, view, R.layout.streemshot_gallery_button_view);
  }
}
