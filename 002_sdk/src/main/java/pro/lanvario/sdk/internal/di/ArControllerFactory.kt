/*
 * Builds an ArController for a Koin scope, resolving both of its dependencies from that same scope
 * so that they share the scope's lifetime.
 */
package pro.lanvario.sdk.internal.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import pro.lanvario.sdk.internal.RoomController
import pro.lanvario.sdk.internal.ar.ArController
import pro.lanvario.sdk.internal.wall.WritableRoomWall

internal object ArControllerFactory : (Scope, DefinitionParameters) -> ArController {
    private fun Scope.getWall() = get<WritableRoomWall>()
    private fun Scope.getController() = get<RoomController>()

    /**
     * The definition parameters fit the factory signature but are not used.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = with(scope) {
        ArController(getWall(), getController())
    }
}
