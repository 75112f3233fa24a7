/*
 * Stateless click listener object whose onClick deliberately ignores every click.
 */
package pro.lanvario.sdk.internal.ui

import android.view.View

private object CallControlFragmentSetupButtonLayout3 : View.OnClickListener {
    override fun onClick(view: View) {
        // Intentionally does nothing
    }
}
