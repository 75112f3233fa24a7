/*
 * Turns room invitations on the logged-in user's wall into incoming-call actions. The current user
 * is switched to their wall's item stream, which is empty when no one is logged in. Items are
 * batched until the stream goes quiet, and only the newest invitation in each batch is kept, if it
 * is recent enough. Pending invitations become NewCall events after the sender is looked up, and
 * the rest become CallCancelled. start merges these with connection-service errors and subscribes
 * on the io scheduler, and stop disposes the kept subscription.
 */
package pro.lanvario.sdk.internal.telecom

import android.util.Log
import androidx.annotation.VisibleForTesting
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import pro.lanvario.commons.model.proto.RoomInvitation
import pro.lanvario.commons.model.proto.user.UserWallItem
import pro.lanvario.sdk.internal.SessionController
import pro.lanvario.sdk.internal.LanvarioException
import pro.lanvario.sdk.internal.api.LanvarioApi
import pro.lanvario.sdk.internal.extensions.MILLIS_PER_SECOND
import pro.lanvario.sdk.internal.logging.LanvarioLog
import pro.lanvario.sdk.internal.model.CurrentUser
import pro.lanvario.sdk.internal.util.TimeProvider
import java.util.concurrent.TimeUnit

internal class IncomingCallMonitor(
  sessionController: SessionController,
  private val timeProvider: TimeProvider,
  private val telecomController: TelecomController,
  private val lanvarioApi: LanvarioApi
) {
  @VisibleForTesting
  val roomInvitationWallItems: Observable<UserWallItem> =
    sessionController.currentUser.switchMap {
      // switchMap drops the previous user's wall stream whenever the session changes, so after
      // logout no more wall items arrive.
      when (it) {
        is CurrentUser.LoggedIn -> it.userWall.currentAndFutureItems
        else -> Observable.empty()
      }
    }.filter { it.type is UserWallItem.Type.RoomInvitation }

  /**
   * The buffer closes when the debounced wall stream emits, 500 ms after the last item of a burst:
   * items at 0, 200 and 400 ms form one list emitted at about 900 ms. The age check uses integer
   * seconds, so at a current time of 1,000,400 ms (1000 s) an item created at 701 s is kept (299 <
   * 300) and one at 700 s is dropped.
   */
  @VisibleForTesting
  val filteredRoomInvitations: Observable<RoomInvitation> =
    roomInvitationWallItems
      .filter { it.clientCreatedAt != null }
      // collects room invitation wall items and emits them as a list once no new item
      // has arrived for the debounce window
      .buffer(
        roomInvitationWallItems.debounce(DEBOUNCE_WINDOW_MS, TimeUnit.MILLISECONDS)
      )
      .filter { it.isNotEmpty() }
      // extract latest invitation from each item block returned by buffer
      .map { items -> items.maxBy { it.clientCreatedAt!!.seconds } }
      // filter out invitations whose clientCreatedAt is over 300 seconds / 5 minutes old
      .filter { (timeProvider.getCurrentTimeMillis() / MILLIS_PER_SECOND) - it.clientCreatedAt!!.seconds < MAX_INVITATION_AGE_SECONDS }
      // extract RoomInvitation object from UserWallItem object
      .map { it.roomInvitation }

  @VisibleForTesting
  val incomingCallEvents: Observable<IncomingCallEvent> =
    filteredRoomInvitations
      .flatMap {
        // Any non-pending status is treated as a cancellation and needs no user lookup.
        if (it.status is RoomInvitation.Status.PENDING)
          // A response without a user throws inside map, which errors the whole stream, so it
          // reaches onError in start and ends the subscription.
          lanvarioApi.getUser(it.fromUserSid)
            .map { getUserResponse ->
              val user = getUserResponse.user
                ?: throw LanvarioException("Error getting user info for incoming call")
              IncomingCallEvent.NewCall(it, user)
            }
            .toObservable()
        else
          Observable.just(IncomingCallEvent.CallCancelled(it))
      }

  /**
   * Only connection errors carrying an IncomingCallException are passed on, wrapped as Error
   * events.
   */
  val incomingCallErrors =
    telecomController.connectionEvents
      .ofType(ConnectionEvent.ConnectionError::class.java)
      .filter { it.error is IncomingCallException }
      .map { IncomingCallEvent.Error(it.error as IncomingCallException) }

  private var disposable: Disposable? = null;

  private val TAG = javaClass.simpleName

  /**
   * Stream failures reach errorListener through onError and end the subscription, while
   * connection-service errors arrive as Error events and the subscription keeps running.
   */
  fun start(errorListener: (Throwable) -> Unit) {
    Log.d(TAG, "Starting subscription for incoming calls")

    disposable = incomingCallEvents
      .mergeWith(incomingCallErrors)
      .subscribeOn(Schedulers.io())
      .subscribeBy(
        onNext = {
          Log.d(TAG, "Processing call event ${it.javaClass.simpleName}")
          when (it) {
            is IncomingCallEvent.NewCall -> {
              LanvarioLog.logInfo(
                TAG,
                "Incoming call from user: ${it.fromUser.sid}, invitation: ${it.roomInvitation.sid}"
              )
              // The sender's sid, name and avatar, and the invitation's room sid and own sid, are
              // handed to the telecom controller.
              telecomController.addNewIncomingCall(
                it.fromUser.sid,
                it.fromUser.name,
                it.fromUser.avatarUrl,
                it.roomInvitation.roomSid,
                it.roomInvitation.sid
              )
            }
            is IncomingCallEvent.CallCancelled -> {
              // cancelled calls are not handled
            }
            is IncomingCallEvent.Error -> {
              LanvarioLog.logError(TAG, "Error raised from Connection Service", it.error)
              errorListener(it.error)
            }
          }
        },
        onError = { errorListener(it) }
      )
  }

  fun stop() {
    Log.d(TAG, "Stopping subscription for incoming calls")
    // Does nothing if start has not yet been called.
    disposable?.dispose()
  };
}

/**
 * filter out invitations whose clientCreatedAt is over 300 seconds / 5 minutes old
 */
@VisibleForTesting
const val MAX_INVITATION_AGE_SECONDS = 300

/**
 * Used both as the debounce delay and, through it, as the quiet period that closes each buffer.
 */
@VisibleForTesting
const val DEBOUNCE_WINDOW_MS = 500L
