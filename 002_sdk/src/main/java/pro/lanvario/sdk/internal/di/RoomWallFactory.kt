/*
 * Koin factory that wraps the scope's WallSync definition in a RoomWall.
 */
package pro.lanvario.sdk.internal.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import pro.lanvario.sdk.internal.wall.RoomWall
import pro.lanvario.model.proto.WallItem
import pro.lanvario.sdk.internal.wall.WallSync

internal object RoomWallFactory : (Scope, DefinitionParameters) -> RoomWall {
    override fun invoke(scope: Scope, params: DefinitionParameters): RoomWall {
        // Koin keys definitions by class, so the WallItem type argument is erased and the lookup
        // matches whatever WallSync definition the scope holds.
        val sync = scope.get<WallSync<WallItem>>()
        return RoomWall(sync)
    }
}
