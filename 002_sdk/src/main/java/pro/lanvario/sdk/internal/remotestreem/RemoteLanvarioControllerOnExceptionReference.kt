/*
 * A Kotlin function reference with arity 1, bound to a `RoomController`. Calling it forwards the
 * error to that controller's `onException`. The owner, name and signature overrides describe that
 * target for reflection and reference comparison.
 */
package pro.lanvario.sdk.internal.remotestreem

import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer
import pro.lanvario.sdk.internal.RoomController

/**
 * Function reference forwarding errors to RoomController.onException
 */
internal class RemoteLanvarioControllerOnExceptionReference(receiver: RoomController) :
    FunctionReference(1, receiver), (Throwable) -> Any? {
    override fun getOwner(): KDeclarationContainer =
        Reflection.getOrCreateKotlinClass(RoomController::class.java)

    override val name: String
        get() = "onException"

    /**
     * JVM descriptor for a method that takes one `Throwable` and returns void.
     */
    override fun getSignature(): String = "onException(Ljava/lang/Throwable;)V"

    /**
     * The receiver is stored as `Any` by `FunctionReference`, so it is cast back to
     * `RoomController` before the call.
     */
    override fun invoke(error: Throwable) {
        (receiver as RoomController).onException(error)
    }
}
