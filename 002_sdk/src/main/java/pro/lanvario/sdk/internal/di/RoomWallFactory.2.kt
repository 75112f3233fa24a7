/*
 * Builds a RoomWall around a WallSync<WallItem> taken from the scope.
 */
package pro.lanvario.sdk.internal.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import pro.lanvario.model.proto.WallItem
import pro.lanvario.sdk.internal.wall.RoomWall
import pro.lanvario.sdk.internal.wall.WallSync

internal object RoomWallFactory : Function2<Scope, DefinitionParameters, RoomWall> {
    override fun invoke(p1: Scope, p2: DefinitionParameters) =
        with(p2) {
            // The first two parameters are passed on in order, room SID then access token, so the
            // WallSync factory receives them.
            RoomWall(
                p1.get<WallSync<WallItem>>(null, RoomWallParams(component1(), component2()))
            )
        }
}
