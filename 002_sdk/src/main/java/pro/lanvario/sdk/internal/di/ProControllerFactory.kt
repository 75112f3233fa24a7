/*
 * Builds a ProController from the writable wall, the RoomController and the LanvarioApi. All three
 * are resolved from the calling Koin scope, so each must be resolvable there when the controller
 * is first requested.
 */
package pro.lanvario.sdk.internal.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import pro.lanvario.sdk.internal.RoomController
import pro.lanvario.sdk.internal.api.LanvarioApi
import pro.lanvario.sdk.internal.ar.ProController
import pro.lanvario.sdk.internal.wall.WritableRoomWall

internal object ProControllerFactory : (Scope, DefinitionParameters) -> ProController {
    private fun Scope.getWall() = get<WritableRoomWall>()
    private fun Scope.getController() = get<RoomController>()
    private fun Scope.getApi() = get<LanvarioApi>()

    /**
     * Koin passes the parameters in, but this factory ignores them.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = with(scope) {
        ProController(getWall(), getController(), getApi())
    }
}
