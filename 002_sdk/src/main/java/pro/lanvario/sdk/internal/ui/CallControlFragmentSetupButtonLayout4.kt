/*
 * Stateless click listener object whose onClick body is empty, so clicks have no effect.
 */
package pro.lanvario.sdk.internal.ui

import android.view.View

private object CallControlFragmentSetupButtonLayout4 : View.OnClickListener {
    override fun onClick(view: View) {

    }
}
