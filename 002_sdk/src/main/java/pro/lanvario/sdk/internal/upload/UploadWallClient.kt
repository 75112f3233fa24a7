package pro.lanvario.sdk.internal.upload

import io.reactivex.Scheduler
import io.reactivex.Single
import org.koin.core.parameter.parametersOf
import org.koin.ext.getOrCreateScope
import pro.lanvario.sdk.internal.NotLoggedInException
import pro.lanvario.sdk.internal.SessionController
import pro.lanvario.sdk.internal.di.LanvarioKoinComponent
import pro.lanvario.sdk.internal.di.StringValue
import pro.lanvario.sdk.internal.model.CurrentUser
import pro.lanvario.sdk.internal.wall.RoomWall

/**
 * Opens the room with the given sid for the logged in user and provides its [RoomWall].
 */
internal class UploadWallClient(
    private val sessionController: SessionController,
    val roomSid: String
) : LanvarioKoinComponent {

    /**
     * Opens the room and returns an instance of the [RoomWall]
     *
     * @param scheduler The scheduler on which the [RoomWall] is created
     */
    fun lanvarioWall(
        scheduler: Scheduler
    ): Single<RoomWall> =
        sessionController
            .currentUser.firstOrError()
            .filter { user -> user is CurrentUser.LoggedIn }
            .cast(CurrentUser.LoggedIn::class.java)
            .switchIfEmpty(
                Single.error(
                    NotLoggedInException("Can't open room before user has logged in")
                )
            )
            .flatMap { sessionController.openRoom(roomSid) }
            .observeOn(scheduler)
            .map { lanvarioRoomCredentials ->
                getOrCreateScope(getKoin()).apply {
                    // RoomSyncClientProviderFactory reads the room sid and token from this scope.
                    declare(roomSid, StringValue.ROOM_SID, override = true)
                    declare(lanvarioRoomCredentials.token, StringValue.TWILIO_ACCESS_TOKEN, override = true)
                }.get<RoomWall> {
                    // Arguments are passed by position, so this order must match the parameter
                    // order of the RoomWall definition. Because observeOn comes before map, the
                    // wall is created on the given scheduler; openRoom and the login check are
                    // not.
                    parametersOf(
                        roomSid,
                        lanvarioRoomCredentials.token
                    )
                }
            }
}
