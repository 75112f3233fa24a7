/*
 * Koin factory that assembles a RoomController only from collaborators already defined in the same
 * scope. The definition parameters are ignored.
 */
package pro.lanvario.sdk.internal.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import pro.lanvario.sdk.internal.RoomController
import pro.lanvario.sdk.internal.SessionController
import pro.lanvario.sdk.internal.api.LanvarioApi
import pro.lanvario.sdk.internal.upload.db.QueuedFileDao
import pro.lanvario.sdk.internal.wall.RoomWall

internal object RoomControllerFactory :
    (Scope, DefinitionParameters) -> RoomController {
    override fun invoke(scope: Scope, params: DefinitionParameters): RoomController {
        val controller = scope.get<SessionController>()
        val wall = scope.get<RoomWall>()
        // The room SID is a plain String, so it is looked up by the ROOM_SID qualifier to keep it
        // apart from other String definitions such as the access token.
        val roomSid = scope.get<String>(StringValue.ROOM_SID)
        val api = scope.get<LanvarioApi>()
        val db = scope.get<QueuedFileDao>()
        // Arguments follow the constructor's order: session controller, wall, room SID, API, then
        // the queued-file DAO.
        return RoomController(controller, wall, roomSid, api, db)
    }
}
