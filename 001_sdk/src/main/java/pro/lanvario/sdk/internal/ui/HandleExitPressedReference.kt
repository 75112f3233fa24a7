/*
 * Represents CallControlViewModel.onExitPressed, bound to one model, as a zero-argument callback.
 * invoke casts the stored receiver back and calls the method, and the owner, name and signature
 * overrides describe that method to Kotlin reflection.
 */
package pro.lanvario.sdk.internal.ui

import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

private class HandleExitPressedReference(model: CallControlViewModel) :
    FunctionReference(
        0,
        model
    ), () -> Unit {
    override fun invoke() {
        (this.receiver as CallControlViewModel).onExitPressed()
    }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(CallControlViewModel::class.java)
    }

    override fun getName(): String {
        return "onExitPressed"
    }

    override fun getSignature(): String {
        return "onExitPressed()V"
    }
}
