// Stands in for the click-callback class that the data-binding compiler generates.
package pro.lanvario.sdk.generated.callback;

import android.view.View;

/** Forwards a click to the binding, tagged with the id of the listener's source in the layout. */
public final class OnClickListener implements View.OnClickListener {
  private final Listener mListener;

  private final int mSourceId;

  public OnClickListener(Listener listener, int sourceId) {
    mListener = listener;
    mSourceId = sourceId;
  }

  @Override
  public void onClick(View callbackArg_0) {
    mListener._internalCallbackOnClick(mSourceId, callbackArg_0);
  }

  /** Implemented by a binding that has click callbacks. */
  public interface Listener {
    void _internalCallbackOnClick(int sourceId, View callbackArg_0);
  }
}
