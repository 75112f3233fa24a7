/*
 * Binds a ToolModel and a ToolViewClickHandler to the tool_view layout. Setting either variable
 * records a dirty bit and requests a rebind. executeBindings then takes a snapshot of the bits;
 * when the model or a full rebind is pending, it reads the model's label, icon and selected state
 * to set the text, icon, tint, background and content description. Clicks on the root go through
 * one fixed callback object to _internalCallbackOnClick, which reads the current handler and model
 * at click time.
 */
package pro.lanvario.sdk.databinding;

import android.content.res.Resources;
import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.Converters;
import androidx.databinding.adapters.ViewBindingAdapter;

import pro.lanvario.sdk.BR;
import pro.lanvario.sdk.R;
import pro.lanvario.sdk.internal.tool.ToolModel;
import pro.lanvario.sdk.internal.widget.tool.ToolViewClickHandler;

public class ToolViewBindingImpl extends ToolViewBinding implements pro.lanvario.sdk.generated.callback.OnClickListener.Listener {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    sIncludes = null;
    // No view needs an id lookup. The constructor still expects mapBindings to fill slot 0 with
    // the root and slots 1 and 2 with the icon and label views, hence the count of 3.
    sViewsWithIds = null;
  }
  // views
  @NonNull
  private final ConstraintLayout rootLayout;
  // listeners
  @Nullable
  private final android.view.View.OnClickListener clickCallback;

  public ToolViewBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
  }
  private ToolViewBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0
        , (android.widget.ImageView) bindings[1]
        , (android.widget.TextView) bindings[2]
        );
    this.rootLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
    this.rootLayout.setTag(null);
    this.toolIconImageView.setTag(null);
    this.toolLabelTextView.setTag(null);
    // Tags root with this binding. The click callback built next, with source id 1, is a single
    // instance reused for every click and delivers each click to _internalCallbackOnClick.
    setRootTag(root);
    // listeners
    this.clickCallback = new pro.lanvario.sdk.generated.callback.OnClickListener(this, 1);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // 0x4 marks a full rebind. Since 0x4 & 0x5 is 0x4, executeBindings refreshes the
        // model-driven views and also attaches the click listener.
        mDirtyFlags = 0x4L;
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
    // Unknown ids return false, which tells the caller the variable is not part of this layout.
    if (BR.toolModel == variableId) {
      setToolModel((pro.lanvario.sdk.internal.tool.ToolModel) variable);
    }
    else if (BR.clickHandler == variableId) {
      setClickHandler((pro.lanvario.sdk.internal.widget.tool.ToolViewClickHandler) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public void setToolModel(@Nullable pro.lanvario.sdk.internal.tool.ToolModel ToolModel) {
    this.mToolModel = ToolModel;
    synchronized(this) {
      // Bit 0x1 is the toolModel flag. It lies in the 0x5 mask, so the next pass refreshes the
      // label, icon and colors.
      mDirtyFlags |= 0x1L;
    }
    notifyPropertyChanged(BR.toolModel);
    super.requestRebind();
  }
  @Override
  public void setClickHandler(@Nullable pro.lanvario.sdk.internal.widget.tool.ToolViewClickHandler ClickHandler) {
    this.mClickHandler = ClickHandler;
    synchronized(this) {
      // Bit 0x2 falls outside both the 0x5 and 0x4 masks, so no view changes. The callback reads
      // mClickHandler at click time, so the new handler still takes effect.
      mDirtyFlags |= 0x2L;
    }
    notifyPropertyChanged(BR.clickHandler);
    super.requestRebind();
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
      // Snapshot and clear under the lock, so that a setter called during this pass marks a fresh
      // rebind instead of being lost.
      mDirtyFlags = 0;
    }
    ToolModel toolModel = mToolModel;
    int labelTextColor = 0;
    Resources contextResources = null;
    int iconTintColor = 0;
    int backgroundColor = 0;
    int toolModelLabelRes = 0;
    int toolModelIconRes = 0;
    boolean toolModelSelected = false;
    String labelText = null;
    ToolViewClickHandler clickHandler = mClickHandler;

    // Runs for a new model or a full rebind. After only setClickHandler the flags are 0x2, and 0x2
    // & 0x5 is 0, so this block and the view updates below are skipped.
    if ((dirtyFlags & 0x5L) != 0) {
        contextResources = getRoot().getContext().getResources();
        // With a null model the resource ids stay 0 and selected stays false. The icon is then
        // cleared, the label is null, and the unselected colors apply.
        if (toolModel != null) {
            toolModelLabelRes = toolModel.getLabelRes();
            toolModelIconRes = toolModel.getIconRes();
            toolModelSelected = toolModel.getSelected();
        }

        if((dirtyFlags & 0x5L) != 0) {
            if(toolModelSelected) {
                    dirtyFlags |= 0x10L;
                    dirtyFlags |= 0x40L;
                    dirtyFlags |= 0x100L;
            }
            else {
                    dirtyFlags |= 0x8L;
                    dirtyFlags |= 0x20L;
                    dirtyFlags |= 0x80L;
            }
        }

        // The label is resolved only when a model is present, because getString on resource id 0
        // would throw.
        if (contextResources != null && toolModel != null) {
            labelText = contextResources.getString(toolModelLabelRes);
        }

        // Each color picks the selected or the plain color resource by toolModelSelected, resolved
        // through the context of the view it will style.
        labelTextColor = ((toolModelSelected) ? (getColorFromResource(toolLabelTextView, R.color.toolTextSelected)) : (getColorFromResource(toolLabelTextView, R.color.toolText)));
        iconTintColor = ((toolModelSelected) ? (getColorFromResource(toolIconImageView, R.color.toolIconSelected)) : (getColorFromResource(toolIconImageView, R.color.toolIcon)));
        backgroundColor = ((toolModelSelected) ? (getColorFromResource(rootLayout, R.color.toolBackgroundSelected)) : (getColorFromResource(rootLayout, R.color.toolBackground)));
    }
    if ((dirtyFlags & 0x5L) != 0) {
        ViewBindingAdapter.setBackground(this.rootLayout, Converters.convertColorToDrawable(backgroundColor));
        this.toolIconImageView.setImageResource(toolModelIconRes);
        this.toolLabelTextView.setText(labelText);
        this.toolLabelTextView.setTextColor(labelTextColor);
        // setContentDescription needs API 4 and setImageTintList needs API 21, so each call is
        // guarded by the SDK level. The label text doubles as the icon's content description.
        if (getBuildSdkInt() >= 4) {
            this.toolIconImageView.setContentDescription(labelText);
        }
        if (getBuildSdkInt() >= 21) {
            this.toolIconImageView.setImageTintList(Converters.convertColorToColorStateList(iconTintColor));
        }
    }
    if ((dirtyFlags & 0x4L) != 0) {
        // The listener object never changes, so it is set only on full rebinds, and a handler
        // change needs no reattach.
        this.rootLayout.setOnClickListener(this.clickCallback);
    }
  }
  // callback impls
  @Override
  public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
    // toolModel
    pro.lanvario.sdk.internal.tool.ToolModel toolModel = mToolModel;
    // toolModel != null
    boolean toolModelJavaLangObjectNull = false;
    // clickHandler
    pro.lanvario.sdk.internal.widget.tool.ToolViewClickHandler clickHandler = mClickHandler;
    // toolModel.tool
    pro.lanvario.sdk.internal.SessionConfig.Tool toolModelTool = null;
    // clickHandler != null
    boolean clickHandlerJavaLangObjectNull = false;

    // A click does nothing unless both the handler and the model are non-null. When both are, the
    // handler receives the model's tool, not the model itself.
    clickHandlerJavaLangObjectNull = (clickHandler) != (null);
    if (clickHandlerJavaLangObjectNull) {
            toolModelJavaLangObjectNull = (toolModel) != (null);
            if (toolModelJavaLangObjectNull) {
                toolModelTool = toolModel.getTool();

                clickHandler.onClick(toolModelTool);
            }
    }
  }
  // dirty flag: 0x1 toolModel, 0x2 clickHandler, 0x4 full rebind
  private  long mDirtyFlags = 0xffffffffffffffffL;
}
