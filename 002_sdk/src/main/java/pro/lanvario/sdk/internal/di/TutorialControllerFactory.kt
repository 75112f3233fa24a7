/*
 * Builds a TutorialController from a starting tutorial id passed as the first definition
 * parameter. The wall, AR controller and room controller come from the room scope, not the calling
 * scope.
 */
package pro.lanvario.sdk.internal.di

import org.koin.core.parameter.DefinitionParameters
import pro.lanvario.sdk.internal.RoomController
import pro.lanvario.sdk.internal.ar.ArController
import pro.lanvario.sdk.internal.tutorial.TutorialController
import pro.lanvario.sdk.internal.wall.WritableRoomWall

/**
 * The scope named by Scope.ROOM.name must already be open when this runs.
 */
internal val TutorialControllerFactory: org.koin.core.scope.Scope.(params: DefinitionParameters) -> TutorialController = { params ->
    val (startingTutorialId: String) = params

    val roomScope = getScope(Scope.ROOM.name)
    val wall = roomScope.get<WritableRoomWall>()
    val arController = roomScope.get<ArController>()
    val roomController = roomScope.get<RoomController>()

    TutorialController(wall, arController, roomController, startingTutorialId)
}
