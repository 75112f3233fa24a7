/*
 * Keeps wall items in memory keyed by id and announces every change as a WallItemEvent on a relay,
 * which readers join to a snapshot of the current items. Local add, update and remove first check
 * the id against the map, then pass the change to the attached WallSync and apply it. Changes
 * coming from the sync go straight to the same private state methods, so they are not sent back to
 * it. configureSync subscribes to the sync's remote events and its initial items, then calls
 * connect().
 */
package pro.lanvario.sdk.internal.wall

import android.util.Log
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.rxkotlin.toObservable
import pro.lanvario.model.proto.WallItem

/**
 * The wall holds a set of wall items, optionally kept in sync through a [WallSync].
 *
 * It also provides an always-up-to-date, non-closing RxJava stream of its current items.
 */
internal class LanvarioWall(
    private var wallSync: WallSync? = null
) : ReadableLanvarioWall, WritableLanvarioWall {

    companion object {
        internal val TAG = LanvarioWall::class.java.simpleName
    }

    /**
     * Keyed by item id, so each id is held at most once; every read and write of wall state goes
     * through this map.
     */
    private val items = mutableMapOf<String, WallItem>()
    /**
     * A relay never completes or errors, so streams built on it stay open, and it only delivers
     * events raised after a subscriber attaches.
     */
    private val updates = PublishRelay.create<WallItemEvent>()
    private var compositeDisposable = CompositeDisposable()

    init {
        configureSync()
    }

    /**
     * Disconnects the current sync, if any, and connects the given one.
     */
    fun useWallSync(wallSync: WallSync?) {
        this.wallSync?.disconnect()
        // clear() rather than dispose(), so the same composite can still accept the new sync's
        // subscriptions in configureSync.
        compositeDisposable.clear()
        this.wallSync = wallSync
        configureSync()
    }

    /**
     * Drops the subscriptions and disconnects but keeps both the sync reference and the items, so
     * a later configureSync call connects the same sync again.
     */
    fun disconnect() {
        this.wallSync?.disconnect()
        compositeDisposable.clear()
    }

    fun configureSync() {
        // Remote events call the state methods directly and skip the wallSync.accept call that the
        // public methods make.
        wallSync?.getRemoteEvents()?.let { remoteEvents ->
            remoteEvents
                .subscribeBy(
                    onError = {
                        Log.e(TAG, "Error handling remote sync event", it)
                    },
                    onNext = {
                        when (it) {
                            is WallSyncEvent.Add -> addToState(it.item)
                            is WallSyncEvent.Update -> updateInState(it.item)
                            is WallSyncEvent.Remove -> removeFromState(it.itemId)
                        }
                    }
                )
                .addTo(compositeDisposable)
        }
        wallSync?.getExistingItemsOnConnect()?.let { existingItemsOnConnect ->
            existingItemsOnConnect
                .subscribeBy(
                    onError = {
                        Log.e(TAG, "Error handling existing items on connect", it)
                    },
                    onNext = { addExistingToState(it) }
                )
                .addTo(compositeDisposable)
        }
        wallSync?.connect()
    }

    /**
     * Built on the live map values, which are read when a subscriber attaches, not when this
     * method is called.
     */
    override fun getCurrentItems(): Observable<WallItem> = items.values.toObservable()

    override fun getCurrentAndFutureItems(): Observable<WallItem> {
        // Removals yield nothing here, and an updated item is emitted again with its new content,
        // so one id can appear several times.
        val futureItemsAndUpdates = updates
            .flatMap { event ->
                when (event) {
                    is WallItemEvent.Added -> Observable.just(event.item)
                    is WallItemEvent.Removed -> Observable.empty()
                    is WallItemEvent.Updated -> Observable.just(event.item)
                    is WallItemEvent.Existing -> Observable.just(event.item)
                }
            }
        // concatWith subscribes to the relay only after the snapshot has completed.
        return getCurrentItems().concatWith(futureItemsAndUpdates)
    }

    override fun getCurrentAndFutureEvents(): Observable<WallItemEvent> {
        val existing = getCurrentItems()
            .map<WallItemEvent> { WallItemEvent.Existing(it) }

        // Unlike the item stream, this one passes Removed events through.
        return existing.concatWith(updates)
    }

    override fun addOrUpdate(item: WallItem) {
        // For example, an item with id a that is not in the map is added and sent to the sync as
        // Add; a second call with id a becomes an update.
        if (!items.containsKey(item.id)) {
            add(item)
        } else {
            update(item)
        }
    }

    override fun add(item: WallItem) {

        val existingItem = items[item.id]
        // A duplicate id reaches neither the sync nor the map.
        if (existingItem != null) {
            Log.e(
                    TAG,
                    "Attempting to add a new wall item with an existing id. " +
                            "Existing item: $existingItem. New item: $item."
            )
            return
        }

        // The sync is told before local state changes and before relay subscribers are notified.
        wallSync?.accept(WallSyncEvent.Add(item))

        addToState(item)
    }

    override fun update(item: WallItem) {
        if (!items.containsKey(item.id)) {
            Log.e(TAG, "Attempting to update a non-existent wall item: $item")
            return
        }

        wallSync?.accept(WallSyncEvent.Update(item))

        updateInState(item)
    }

    override fun remove(itemId: String) {
        if (!items.containsKey(itemId)) {
            // Logged only at debug level, unlike a failed add or update.
            Log.d(TAG, "Attempting to remove a non-existent wall item, id: $itemId")
            return
        }

        wallSync?.accept(WallSyncEvent.Remove(itemId))

        removeFromState(itemId)
    }

    private fun addExistingToState(existingItems: List<WallItem>) {
        Log.i(TAG, "Adding ${existingItems.size} existing items to state")
        // The whole batch goes into the map before any Existing event is sent, so a subscriber
        // reacting to the first event already finds every item; entries with the same id are
        // replaced without an Updated event.
        existingItems.forEach { items[it.id] = it }
        existingItems.forEach {
            updates.accept(WallItemEvent.Existing(it))
            Log.d(
                TAG,
                "Added existing wall item " + "(type=${it.type?.javaClass?.simpleName}, id=${it.id})"
            )
        }
        logState()
    }

    /**
     * Overwrites without checking, so a remote Add for a known id replaces the item and emits
     * Added, not Updated.
     */
    private fun addToState(item: WallItem) {
        items[item.id] = item
        updates.accept(WallItemEvent.Added(item))

        Log.d(TAG, "Added wall item (type=${item.type?.javaClass?.simpleName}, id=${item.id})")
        logState()
    }

    private fun updateInState(item: WallItem) {
        // update() checks for the id first, so only a remote Update for an unknown id gets here.
        // It is logged and dropped, so the remote-event subscription stays open.
        val previousVersion = items.put(item.id, item)
        if (previousVersion != null) {
            // The previous version travels with the event, so subscribers can compare the old and
            // new item.
            updates.accept(WallItemEvent.Updated(item, previousVersion))

            Log.d(TAG, "Updated wall item (type=${item.type?.javaClass?.simpleName}, id=${item.id})")
            logState()
        } else {
            items.remove(item.id)
            Log.e(
                TAG,
                "Tried to update a non-existing item " +
                        "(type=${item.type?.javaClass?.simpleName}, id=${item.id})"
            )
        }
    }

    private fun removeFromState(itemId: String) {
        // An unknown id emits no event, but the count is still logged.
        items.remove(itemId)?.also { removed ->
            Log.d(
                TAG,
                "Removed wall item (type=${removed.type?.javaClass?.simpleName}, id=$itemId)"
            )

            updates.accept(WallItemEvent.Removed(removed))
        }
        logState()
    }

    private fun logState() {
        Log.v(TAG, "State updated... current count: ${items.count()}")
    }
}
