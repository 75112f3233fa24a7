/*
 * Concrete binding for the gallery button layout. One mapBindings pass at construction finds the
 * FrameLayout root and four id'd views and passes them to the parent fields. No variables are
 * bound, so executeBindings only clears the dirty flags that invalidateAll sets.
 */
package pro.lanvario.sdk.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import pro.lanvario.sdk.R;

public class StreemshotGalleryButtonViewBindingImpl extends StreemshotGalleryButtonViewBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    sIncludes = null;
    sViewsWithIds = new SparseIntArray();
    // Slot numbers index the array that mapBindings returns, with 0 reserved for the root, which
    // is why the constructor asks for 5 slots.
    sViewsWithIds.put(R.id.image_views_layout, 1);
    sViewsWithIds.put(R.id.streemshot_image_view_1, 2);
    sViewsWithIds.put(R.id.streemshot_image_view_2, 3);
    sViewsWithIds.put(R.id.border_view, 4);
  }
  // views
  @NonNull
  private final FrameLayout rootLayout;

  public StreemshotGalleryButtonViewBindingImpl(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
  }
  private StreemshotGalleryButtonViewBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // The casts follow the slots above: border_view is slot 4, so bindings[4] becomes borderView,
    // and a mismatch would bind the wrong view or fail the cast.
    super(bindingComponent, root, 0
        , (android.view.View) bindings[4]
        , (android.widget.FrameLayout) bindings[1]
        , (android.widget.ImageView) bindings[2]
        , (android.widget.ImageView) bindings[3]
        );
    this.rootLayout = (android.widget.FrameLayout) bindings[0];
    this.rootLayout.setTag(null);
    // Tags root with this binding so that a later bind on the same view returns it.
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // Sets the single flag in use and schedules executeBindings through requestRebind.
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
      mDirtyFlags = 0;
    }
  }
  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
}
