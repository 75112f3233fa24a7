/*
 * Drives a room screen through the room controller in the Koin ROOM scope and the session-wide
 * session controller. The companion factory either starts a new room, setting the active camera
 * subject to WORLD, or rejoins one by putting the saved room SID back into the scope before
 * construction. saveState writes that SID so the restore path can find it. Location replies answer
 * the first pending GPS request, and onCleared closes the ROOM scope and cancels any outstanding
 * replies.
 */
package pro.lanvario.sdk.internal.ui

import android.location.Location
import android.os.Bundle
import android.util.Log
import androidx.lifecycle.ViewModel
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import org.koin.core.parameter.parametersOf
import pro.lanvario.model.proto.WallItem
import com.google.ar.core.exceptions.UnavailableException
import pro.lanvario.sdk.internal.RoomController
import pro.lanvario.sdk.internal.SavedStateAware
import pro.lanvario.sdk.internal.SessionController
import pro.lanvario.sdk.internal.di.Scope
import pro.lanvario.sdk.internal.di.LanvarioKoinComponent
import pro.lanvario.sdk.internal.di.StringValue
import pro.lanvario.sdk.internal.model.RoomComponents
import pro.lanvario.sdk.internal.model.RoomExit
import pro.lanvario.sdk.internal.telecom.LanvarioDisconnectCause
import pro.lanvario.sdk.internal.wall.TypedWallItem

class RoomViewModel private constructor() : ViewModel(), LanvarioKoinComponent, SavedStateAware {
    private val roomScope = getKoin().getScope(Scope.ROOM.name)
    /**
     * Needs ROOM_SID to be declared in the ROOM scope already; the restore path declares it just
     * before constructing.
     */
    private val roomSid: String = roomScope.get(StringValue.ROOM_SID)
    private val roomController: RoomController = roomScope.get { parametersOf(roomSid) }
    private val sessionController: SessionController = getKoin().get()

    val activeComponents: Observable<RoomComponents> = sessionController.activeComponents
    val roomExitCode: Single<RoomExit> = roomController.roomExitCode
    val arUnavailableException: Observable<UnavailableException> = roomController.arUnavailableException

    private val compositeDisposable = CompositeDisposable()

    val gpsRequest: Observable<TypedWallItem<WallItem, WallItem.ArtifactRequest>> = roomController.gpsRequest

    val showCameraView: Observable<Boolean> = sessionController.showCameraView

    /**
     * The stored roomId is what fromArgsAndSavedState reads back as the room SID.
     */
    override fun saveState(): Bundle {
        return Bundle().apply {
            putString(SAVED_STATE_ROOM_ID, roomController.roomId)
        }
    }

    override fun onCleared() {
        roomScope.close()
        // Disposing also drops any GPS reply that is still waiting for a request.
        compositeDisposable.dispose()
        super.onCleared()
    }

    /**
     * Always returns true, so the back press counts as handled; the exit code is left to
     * RoomController's default.
     */
    fun onBackPressed(): Boolean {
        roomController.exitRoom(disconnectCause = LanvarioDisconnectCause.EndedByLocal)
        return true
    }

    fun exitRoom(exitCode: String = "lanvario:room:exit", cause: LanvarioDisconnectCause) {
        roomController.exitRoom(exitCode, cause)
    }

    fun sendLocationFulfilled(location: Location, address: String?) {
        sendGps(
            location = location,
            formattedAddress = address,
            status = WallItem.Artifact.Status.FULFILLED
        )
    }

    fun sendLocationRejected() {
        sendGps(
            location = null,
            formattedAddress = null,
            status = WallItem.Artifact.Status.REJECTED
        )
    }

    fun sendLocationError() {
        sendGps(
            location = null,
            formattedAddress = null,
            status = WallItem.Artifact.Status.ERROR
        )
    }

    /**
     * For example, sendLocationRejected arrives here with a null location and address and status
     * REJECTED, and the reply carries the id of the first GPS request item.
     */
    private fun sendGps(
        location: Location?,
        formattedAddress: String?,
        status: WallItem.Artifact.Status
    ) {
        // firstOrError waits for the first request and answers it once; if the stream completes
        // empty, it errors and only a log line is written. The subscription goes into
        // compositeDisposable so that onCleared can cancel a pending wait.
        gpsRequest.firstOrError()
            .subscribeBy(
                onError = { Log.e(TAG, "No gps request to fulfill") },
                onSuccess = {
                    roomController.sendGps(
                        forWallItemId = it.item.id,
                        location = location,
                        formattedAddress = formattedAddress,
                        status = status
                    )
                }
            )
            .addTo(compositeDisposable)
    }

    fun onException(e: Throwable) = roomController.onException(e)

    companion object : SavedStateAware.Factory<RoomViewModel>, LanvarioKoinComponent {
        internal val TAG: String = RoomViewModel::class.java.simpleName
        private const val SAVED_STATE_ROOM_ID = "pro.lanvario.sdk.SAVED_STATE_ROOM_ID"
        const val INITIAL_PARTICIPANT_REQUEST = "pro.lanvario.sdk.INITIAL_PARTICIPANT_REQUEST"

        override fun fromArgsAndSavedState(args: Bundle?, savedState: Bundle?): RoomViewModel {
            // No saved state means a fresh room; otherwise the SID written by saveState is
            // required, and a missing one throws.
            return if (savedState == null) {
                Log.d(TAG, "Creating room")
                RoomViewModel().apply {
                    startVideoFragment()
                }
            } else {
                val roomSid = savedState.getString(SAVED_STATE_ROOM_ID)
                    ?: throw IllegalStateException("RoomViewModel restored without SAVED_STATE_ROOM_ID in the saved state")
                val roomScope = getKoin().getScope(Scope.ROOM.name)
                // Declared before RoomViewModel() because its initializers read ROOM_SID from this
                // scope.
                roomScope.declare(roomSid, StringValue.ROOM_SID)
                Log.d(TAG, "Joining room: $roomSid")
                RoomViewModel()
            }
        }
    }

    private fun startVideoFragment() {
        Log.d(TAG, "Starting AR or Camera2 fragment")
        // copy changes only cameraSubject and keeps the other active components as they were.
        sessionController.updateActiveComponents { it.copy(cameraSubject = WallItem.VideoTrack.CameraSubject.WORLD) }

    }
}
