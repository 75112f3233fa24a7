/*
 * Keeps a wall of items in step with a Twilio Sync map through RxJava. connect opens a client and
 * then the map, and shares that one connection between fetching the existing items and sending
 * local events. Existing items flow page by page into existingItemsSubject. That subject feeds
 * getExistingItemsOnConnect and also gates getRemoteEvents. Local events enter through accept into
 * a bounded replay buffer and are written only once the map exists. disconnect ends every
 * subscription gathered in compositeDisposable.
 */
package pro.lanvario.sdk.internal.wall

import android.util.Log
import com.twilio.sync.ErrorInfo
import com.twilio.sync.Map
import com.twilio.sync.MapPaginator
import com.twilio.sync.SyncClient
import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.rxkotlin.withLatestFrom
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.ReplaySubject
import pro.lanvario.model.proto.WallItem

internal class TwilioWallSync(val syncProvider: SyncProvider,
                              private val scheduler: Scheduler,
                              val connectionStateListener: TwilioSyncConnectionStateListener = TwilioSyncConnectionStateListener(),
                              val mapObserver: TwilioSyncMapObserver = TwilioSyncMapObserver()
) : WallSync {

    internal val compositeDisposable =  CompositeDisposable()

    /**
     * A ReplaySubject capped at 1024 replays at most the latest 1024 events, so events accepted
     * before the map opens still reach the sender.
     */
    private val eventsToSend: ReplaySubject<WallSyncEvent> = ReplaySubject.createWithSize(1024)
    /**
     * Receives each item already in the map during connect, then completes or errors. As a
     * PublishSubject it replays nothing to late subscribers.
     */
    private val existingItemsSubject: PublishSubject<Map.Item> = PublishSubject.create()

    companion object {
        internal val TAG = TwilioWallSync::class.java.simpleName
    }

    override fun accept(event: WallSyncEvent) {
        eventsToSend.onNext(event)
    }

    override fun getRemoteEvents(): Observable<WallSyncEvent> {

        // Items that syncProvider cannot decode (null) become an empty Observable and are dropped.
        val addedItems = mapObserver.itemAdded
                .filter(AddedItemsPredicate)
                .flatMap { (_, mapItem) ->
                    val item = syncProvider.decodeWallItem(mapItem)
                    if (item == null) {
                        Observable.empty()
                    } else {
                        Observable.just(item)
                    }
                }
                .map{ WallSyncEvent.Add(it)}

        val updatedItems = mapObserver.itemUpdated
                .filter(UpdatedItemsPredicate)
                .flatMap { (_, mapItem) ->
                    val item = syncProvider.decodeWallItem(mapItem)
                    if (item == null) {
                        Observable.empty()
                    } else {
                        Observable.just(item)
                    }
                }
                .map{ WallSyncEvent.Update(it)}

        val removedItems = mapObserver.itemRemoved
                .filter(RemovedItemsPredicate)
                .map { WallSyncEvent.Remove(it.second) }

        // Remote changes are held back until the existing items have been delivered
        val newItemsObservable = Observable.merge(addedItems, updatedItems, removedItems)
                .delay { existingItemsSubject.materialize().filter(MaterializedItemsPredicate) }
                .subscribeOn( scheduler )

        return newItemsObservable
    }

    override fun getExistingItemsOnConnect(): Observable<List<WallItem>> {
        // Collects every decodable existing item into one list, emitted once when
        // existingItemsSubject completes. For example, 3 map items where one fails to decode give
        // one 2-item list, while an error gives no list at all.
        return existingItemsSubject
                .flatMap { mapItem ->
                    val item = syncProvider.decodeWallItem(mapItem)
                    if (item == null) {
                        Observable.empty()
                    } else {
                        Observable.just(item)
                    }
                }
                .toList()
                .toObservable()
                .subscribeOn( scheduler )
    }

    override fun connect() {
        configureClientDelegateLogging()
        configureMapDelegateLogging()

        // publish() shares one client-and-map connection between the two subscribers below.
        // Nothing starts until connect() runs at the end, after both are attached, so neither
        // misses the map.
        val connectAndRetrieveExistingItems = connectSyncMap()
                .toObservable()
                .subscribeOn( scheduler )
                .publish()

        // Every item from every page of the opened map is fed into existingItemsSubject, along
        // with its completion or error.
        connectAndRetrieveExistingItems
                .flatMap<Map.Item> { retrieveCurrentState(it) }
                .subscribeBy(
                        onNext = {
                            existingItemsSubject.onNext(it)
                        },
                        onError = {
                            existingItemsSubject.onError(it)
                        },
                        onComplete = {
                            existingItemsSubject.onComplete()
                        }
                )
                .addTo(compositeDisposable)

        // Queued local events are only sent once the sync map is available
        val itemSentObservable = eventsToSend.toFlowable(BackpressureStrategy.BUFFER)
                .delaySubscription(connectAndRetrieveExistingItems.toFlowable(BackpressureStrategy.LATEST))
                .toObservable()

        // Pairs each queued event with the opened map and sends it. A failed send is resubscribed
        // up to three times, which calls syncProvider again; a failure after that ends this
        // subscription and is only logged.
        itemSentObservable
                .withLatestFrom(connectAndRetrieveExistingItems)
                .observeOn( scheduler)
                .flatMapCompletable { (event, syncMap) -> sendToSync(syncMap, event).retry(3) }
                .subscribeBy(
                        onError = {
                            Log.e(TAG, "Error sending items to sync", it)
                        }
                )
                .addTo(compositeDisposable)

        connectAndRetrieveExistingItems.connect()
    }

    override fun disconnect() {
        Log.d(TAG, "Disconnected from TwilioWallSync")

        // A disposed CompositeDisposable also disposes anything added to it later.
        compositeDisposable.dispose()
    }

    /**
     * Opens the client first, then uses it to open the map; a client failure skips the map step.
     */
    private fun connectSyncMap(): Single<Map> = connectTwilioSyncClient().flatMap(connectToSyncMap())

    private fun connectTwilioSyncClient(): Single<SyncClient> {
        return Single.create(ConnectTwilioSyncClient(this))
    }

    private fun connectToSyncMap(): (SyncClient) -> Single<Map> = ConnectToSyncMap(this)

    private fun retrieveCurrentState(map: Map) = Observable.create<Map.Item> (RetrieveCurrentState(this, map))

    /**
     * Emits each item of the current page, then requests the next page with a listener that calls
     * this method again, and completes only after the last page. For example, pages of 50, 50 and
     * 20 items emit 120 items and then complete.
     */
    internal fun handleMapPage(page: MapPaginator, observer: ObservableEmitter<Map.Item>) {
        val currentItems = syncProvider.getItemsFromPage(page)
        Log.i(TAG, "Successfully retrieved ${currentItems.size} items")
        // Once the subscriber is gone, no items are emitted and no further pages are requested.
        if (observer.isDisposed) {
            return
        }
        for (item in currentItems) {
            observer.onNext(item)
        }

        if (syncProvider.hasNextPage(page)) {
            syncProvider.requestNextPage(page, object : MapPaginator.Listener {
                override fun onPageLoaded(page: MapPaginator) {
                    handleMapPage(page, observer)
                }

                override fun onError(error: ErrorInfo) {
                    if (!observer.isDisposed) {
                        observer.onError(TwilioSyncException(error))
                    }
                }
            })
        } else if (!observer.isDisposed) {
            observer.onComplete()
        }
    }

    private fun sendToSync(map: Map, event: WallSyncEvent): Completable {
        // Add and Update both write through setItem and differ only in their listener. The
        // Completable's emitter goes to that listener, since this block never completes it itself.
        return Completable.create { completable ->
            when (event) {
                is WallSyncEvent.Add -> {
                    Log.i(TwilioWallSync.TAG, "Sending added item ${event.item.id} to Sync")
                    syncProvider.setItem(map, event.item, AddItemListener(completable))
                }
                is WallSyncEvent.Update -> {
                    Log.i(TwilioWallSync.TAG, "Sending updated item ${event.item.id} to Sync")
                    syncProvider.setItem(map, event.item, UpdateItemListener(completable))
                }
                is WallSyncEvent.Remove -> {
                    Log.i(TwilioWallSync.TAG, "Removing item ${event.itemId} from Sync")
                    syncProvider.removeItem(map, event.itemId, RemoveItemListener(completable))
                }
            }
        }

    }

    private fun configureClientDelegateLogging() {
        // Only logs connection state changes, on the scheduler, until disconnect.
        connectionStateListener.connectionStateChanged
                .observeOn(scheduler)
                .subscribeBy(
                        onNext = { Log.i(TAG, "Sync Client connection state change: $it")},
                        onError = {Log.e(TAG, "Error from connection state changed", it)}
                )
                .addTo(compositeDisposable)
    }

    /**
     * Logs the map-level callbacks from mapObserver on the scheduler, tied to compositeDisposable
     * like the other subscriptions.
     */
    private fun configureMapDelegateLogging() {
        mapObserver.mapOpened
                .observeOn(scheduler)
                .subscribeBy(
                        onNext = MapOpenedLogger,
                        onError = {Log.e(TAG, "Error from mapOpened", it)}
                )
                .addTo(compositeDisposable)

        mapObserver.mapRemoved
                .observeOn(scheduler)
                .subscribeBy(
                        onNext = MapRemovedLogger,
                        onError = {Log.e(TAG, "Error from mapRemoved")}
                )
                .addTo(compositeDisposable)

        mapObserver.errorOccurred
                .observeOn(scheduler)
                .subscribeBy(
                        onNext = { Log.e(TAG, "Sync Map error: $it") },
                        onError = {Log.e(TAG, "Error from errorOccurred", it)}
                )
                .addTo(compositeDisposable)
    }

}
