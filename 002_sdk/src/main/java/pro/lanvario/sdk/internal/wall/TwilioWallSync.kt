/*
 * Mirrors a wall of T items with a Twilio Sync map, in both directions. connect() opens a client
 * and then the map, and shares that one map between two chains. The first is a paged query that
 * feeds every stored item into existingItemsSubject. The second is a send chain that writes events
 * given to accept() as map sets or removals. getRemoteEvents turns changes made elsewhere into
 * WallSyncEvents and holds them back until the query completes. Every subscription and the client
 * shutdown live in compositeDisposable, so disconnect() ends them together.
 */
package pro.lanvario.sdk.internal.wall

import android.util.Log
import com.twilio.sync.ErrorInfo
import com.twilio.sync.Map
import com.twilio.sync.MapPaginator
import com.twilio.sync.SuccessListener
import com.twilio.sync.SyncClient
import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposables
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.rxkotlin.withLatestFrom
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.ReplaySubject
import pro.lanvario.sdk.internal.logging.LanvarioLog

/**
 * Package-level tag, used by the log calls in TwilioSyncMapObserver; code inside TwilioWallSync
 * picks the companion's TAG instead.
 */
val TAG: String = TwilioWallSync::class.java.name

abstract class TwilioWallSync<T>(val syncProvider: SyncProvider<T>,
                                          private val scheduler: Scheduler,
                                          val connectionStateListener: TwilioSyncConnectionStateListener = TwilioSyncConnectionStateListener(),
                                          val mapObserver: TwilioSyncMapObserver = TwilioSyncMapObserver()) : WallSync<T> {

  /**
   * Holds every subscription made by connect() and the client shutdown. Once disconnect() has
   * disposed it, anything added later is disposed at once, so one instance does not reconnect.
   */
  private val compositeDisposable = CompositeDisposable()

  /**
   * Events accepted before connect() are buffered here and replayed to the send chain once it
   * subscribes. Only the latest 1024 are kept, so older unsent events are dropped. A failed write
   * is retried on its own, so the buffer is not replayed.
   */
  private val eventsToSend = ReplaySubject.createWithSize<WallSyncEvent<T>>(1024)
  /**
   * Carries the query's items, then its completion or error. As a PublishSubject it replays no
   * items, so a subscriber misses items sent before it attaches, but a late subscriber still gets
   * the completion.
   */
  private val existingItemsSubject = PublishSubject.create<Map.Item>()


  /**
   * Used only in the send log lines to name the item.
   */
  protected abstract fun getId(item: T): String

  override fun accept(event: WallSyncEvent<T>) {
    eventsToSend.onNext(event)
  }

  // Remote changes are held back until the initial item load has completed.
  override fun getRemoteEvents(): Observable<WallSyncEvent<T>> = Observable.merge(
          mapObserver.itemAdded
                  .filter { (context, _) -> !context.isLocal }
                  .flatMap { (_, mapItem) -> syncProvider.decodeWallItem(mapItem)?.let { Observable.just(it) } ?: Observable.empty<T>() }
                  .map<WallSyncEvent<T>> { WallSyncEvent.Add<T>(it) },
          mapObserver.itemUpdated
                  .filter { (context, _) -> !context.isLocal }
                  .flatMap { (_, mapItem) -> syncProvider.decodeWallItem(mapItem)?.let { Observable.just(it) } ?: Observable.empty<T>() }
                  .map<WallSyncEvent<T>> { WallSyncEvent.Update<T>(it) },
          mapObserver.itemRemoved
                  .filter { (context, _) -> !context.isLocal }
                  .map<WallSyncEvent<T>> { (_, mapItemId) -> WallSyncEvent.Remove<T>(mapItemId) }
  ).delay { existingItemsSubject.materialize().filter { it.isOnComplete } }
          .subscribeOn(scheduler)

  /**
   * Decodes every queried item and drops those that decodeWallItem cannot read. It emits them as
   * one list when the query completes, or passes the query's error on. For example, 30 stored
   * items with 2 unreadable give one list of 28.
   */
  override fun getExistingItemsOnConnect() = existingItemsSubject
          .flatMap { mapItem -> syncProvider.decodeWallItem(mapItem)?.let { Observable.just(it) } ?: Observable.empty<T>() }
          .toList()
          .toObservable()
          .subscribeOn(scheduler)

  /**
   * Subscribe to getExistingItemsOnConnect before calling this, because its subject does not
   * replay items already emitted.
   */
  override fun connect() {
    configureClientDelegateLogging()
    configureMapDelegateLogging()

    // publish() gives the query and the send chain one shared client and map; nothing runs until
    // syncMap.connect() at the end.
    val syncMap = connectSyncMap()
            .toObservable()
            .subscribeOn(scheduler)
            .publish()

    // Forwards the query into existingItemsSubject, including its completion, which releases the
    // held remote events.
    val retrieveCurrentStateDisposable = syncMap.flatMap { retrieveCurrentState(it) }
            .subscribeBy(
                    onError = { existingItemsSubject.onError(it) },
                    onComplete = { existingItemsSubject.onComplete() },
                    onNext = { existingItemsSubject.onNext(it) })

    compositeDisposable.add(retrieveCurrentStateDisposable)

    // withLatestFrom drops any event that arrives before syncMap has emitted, so events wait in
    // the replay buffer until the map exists. Each write starts without waiting for the previous
    // one. retry(3) reissues a failed call up to three more times, four attempts in all. A fourth
    // failure ends this chain, and after that accepted events are no longer sent.
    val sendItemsToSyncDisposable = eventsToSend
            .toFlowable(BackpressureStrategy.BUFFER)
            .delaySubscription(syncMap.toFlowable(BackpressureStrategy.LATEST))
            .toObservable()
            .withLatestFrom(syncMap)
            .observeOn(scheduler)
            .flatMapCompletable { (event, map) -> sendToSync(map, event).retry(3) }
            .subscribeBy(onError = { LanvarioLog.logError(TAG, "Error sending items to sync", it) })

    compositeDisposable.add(sendItemsToSyncDisposable)

    // Must come after both subscriptions above, so that they receive the single map emission.
    syncMap.connect()

  }

  /**
   * Disposes all subscriptions and runs the client shutdown registered in connectToSyncMap.
   */
  override fun disconnect() {
    LanvarioLog.logInfo(TAG, "Disconnected from TwilioWallSync")
    compositeDisposable.dispose()
  }

  /**
   * The map is requested only after a client exists.
   */
  private fun connectSyncMap() = connectTwilioSyncClient().flatMap(connectToSyncMap())


  /**
   * Wraps the callback-based client creation in a Single. The connection state listener is set on
   * each created client, whether or not the client is emitted.
   */
  private fun connectTwilioSyncClient(): Single<SyncClient> = Single.create { emitter ->
    syncProvider.createClient(object : SuccessListener<SyncClient>() {
      override fun onSuccess(client: SyncClient) {
        LanvarioLog.logInfo(TAG, "Successfully connected to TwilioSync")
        client.setConnectionStateListener(connectionStateListener)
        // The callback can arrive after the subscriber is gone. Then the client is shut down
        // instead of emitted.
        if (!emitter.isDisposed) {
          emitter.onSuccess(client)
        } else {
          syncProvider.shutdown(client)
        }
      }

      override fun onError(error: ErrorInfo) {
        LanvarioLog.logError(TAG, "Error connecting to TwilioSync: $error")
        if (!emitter.isDisposed) {
          emitter.onError(TwilioSyncException(error))
        }
      }
    })
  }


  /**
   * Ties the client's lifetime to this instance. If disconnect() has already run, the client is
   * shut down at once; otherwise its shutdown waits for disconnect(). The map is still requested
   * in both cases.
   */
  private fun connectToSyncMap(): (SyncClient) -> Single<Map> = { client ->
    if (compositeDisposable.isDisposed) {
      client.shutdown()
    } else {
      compositeDisposable.add(Disposables.fromRunnable { syncProvider.shutdown(client) })
    }

    Single.create { emitter ->
      syncProvider.createMap(client, mapObserver, object : SuccessListener<Map>() {
        override fun onSuccess(map: Map) {
          Log.i(TAG, "Successfully created SyncMap " + map)
          if (!emitter.isDisposed) {
            emitter.onSuccess(map)
          }
        }

        override fun onError(error: ErrorInfo) {
          LanvarioLog.logError(TAG, "Error creating SyncMap $error")
          if (!emitter.isDisposed) {
            emitter.onError(TwilioSyncException(error))
          }
        }
      })
    }
  }

  /**
   * Starts the first page query; handleMapPage then walks the remaining pages.
   */
  private fun retrieveCurrentState(map: Map) = Observable.create<Map.Item> { observer ->
    syncProvider.queryItems(map, object : SuccessListener<MapPaginator>() {
      override fun onSuccess(mapPage: MapPaginator) {
        handleMapPage(mapPage, observer)
      }

      override fun onError(error: ErrorInfo) {
        if (!observer.isDisposed) {
          observer.onError(TwilioSyncException(error))
        }
      }
    })
  }

  /**
   * Emits one page's items, then requests the next page and recurses from its callback, completing
   * after the last page. For example, pages of 100 and 20 items give 120 onNext calls, then one
   * onComplete. A disposed observer stops the walk before it emits or requests more.
   */
  internal fun handleMapPage(mapPage: MapPaginator, observer: ObservableEmitter<Map.Item>) {
    val mapItems = syncProvider.getItemsFromPage(mapPage)
    Log.i(TAG, "Successfully retrieved ${mapItems.size} items")
    if (observer.isDisposed) {
      return
    } else {
      for (i in mapItems) {
        observer.onNext(i)
      }
    }

    if (syncProvider.hasNextPage(mapPage)) {
      syncProvider.requestNextPage(mapPage, object : MapPaginator.Listener {
        override fun onPageLoaded(mapPage: MapPaginator) {
          handleMapPage(mapPage, observer)
        }

        override fun onError(error: ErrorInfo) {
          if (!observer.isDisposed) {
            observer.onError(TwilioSyncException(error))
          }
        }
      })
    } else {
      if (!observer.isDisposed) {
        observer.onComplete()
      }
    }
  }


  /**
   * Add and Update both become setItem with the whole item, so either one creates or overwrites
   * the entry. Remove deletes by id.
   */
  private fun sendToSync(map: Map, event: WallSyncEvent<T>): Completable {
    return Completable.create { completable ->
      if (event is WallSyncEvent.Add) {
        Log.i(TAG, "Sending added item ${getId(event.item)} to Sync")
        syncProvider.setItem(map, event.item, object : SuccessListener<Map.Item>() {
          override fun onSuccess(result: Map.Item?) {
            if (!completable.isDisposed) {
              completable.onComplete()
            }
          }

          override fun onError(error: ErrorInfo) {
            if (!completable.isDisposed) {
              completable.onError(TwilioSyncException(error))
            }
          }
        })
      } else if (event is WallSyncEvent.Update) {
        Log.i(TAG, "Sending updated item ${getId(event.item)} to Sync")
        syncProvider.setItem(map, event.item, object : SuccessListener<Map.Item>() {
          override fun onSuccess(result: Map.Item?) {
            if (!completable.isDisposed) {
              completable.onComplete()
            }
          }

          override fun onError(error: ErrorInfo) {
            if (!completable.isDisposed) {
              completable.onError(TwilioSyncException(error))
            }
          }
        })
      } else if (event is WallSyncEvent.Remove) {
        Log.i(TAG, "Removing item ${event.itemId} from Sync")
        syncProvider.removeItem(map, event.itemId, object : SuccessListener<Void>() {
          override fun onSuccess(result: Void?) {
            if (!completable.isDisposed) {
              completable.onComplete()
            }
          }

          override fun onError(error: ErrorInfo) {
            if (!completable.isDisposed) {
              completable.onError(TwilioSyncException(error))
            }
          }
        })
      }
    }

  }

  /**
   * Logs connection state changes until disconnect() ends the subscription.
   */
  private fun configureClientDelegateLogging() {

    val connectionStateDisposable = connectionStateListener.connectionStateChanged
            .observeOn(scheduler)
            .subscribeBy(
                    onError = { LanvarioLog.logError(TAG, "Error from connection state changed", it) },
                    onNext = { LanvarioLog.logInfo(TAG, "Wall connection status changed to: $it") })

    compositeDisposable.add(connectionStateDisposable)
  }

  /**
   * These subscriptions only log map opening, removal and errors; they do not affect syncing.
   */
  private fun configureMapDelegateLogging() {
    val mapOpenedSubscription = mapObserver.mapOpened
            .observeOn(scheduler)
            .subscribeBy(
                    onError = { LanvarioLog.logError(TAG, "Error from mapOpened", it) },
                    onNext = { Log.i(TAG, "Sync Map opened: ${it.sid}") })

    compositeDisposable.add(mapOpenedSubscription)

    val mapRemovedSubscription = mapObserver.mapRemoved
            .observeOn(scheduler)
            .subscribeBy(
                    onError = { LanvarioLog.logError(TAG, "Error from mapRemoved") },
                    onNext = { Log.i(TAG, "Sync Map removed") })

    compositeDisposable.add(mapRemovedSubscription)

    val mapErrorSubscription = mapObserver.errorOccurred
            .observeOn(scheduler)
            .subscribeBy(
                    onError = { LanvarioLog.logError(TAG, "Error from errorOccurred", it) },
                    onNext = { LanvarioLog.logError(TAG, "Sync Map error: $it") })
    compositeDisposable.add(mapErrorSubscription)
  }

  companion object {
    /**
     * Simple class name; inside this class it takes precedence over the package-level TAG.
     */
    internal val TAG = TwilioWallSync::class.java.simpleName
  }
}
