/*
 * Disposal callback that calls dispose on a RoomController, skipping null.
 */
package pro.lanvario.sdk.internal.di

import pro.lanvario.sdk.internal.RoomController

internal object RoomControllerDisposer : (RoomController?) -> Unit {
    override fun invoke(controller: RoomController?) {
        controller?.dispose()
    }
}
