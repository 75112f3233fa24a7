/*
 * Click listener whose onClick ignores the clicked view and does nothing.
 */
package pro.lanvario.sdk.internal.ui

import android.view.View

private object SetupButtonLayoutClickListener5 : View.OnClickListener {
    override fun onClick(it: View) {
    }
}
