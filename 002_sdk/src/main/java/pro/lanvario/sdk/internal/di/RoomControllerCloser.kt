/*
 * Disposes the scoped RoomController when its Koin scope closes, skipping a null one.
 */
package pro.lanvario.sdk.internal.di

import pro.lanvario.sdk.internal.RoomController

internal object RoomControllerCloser : (RoomController?) -> Unit {
    override fun invoke(controller: RoomController?) {
        controller?.dispose()
    }
}
