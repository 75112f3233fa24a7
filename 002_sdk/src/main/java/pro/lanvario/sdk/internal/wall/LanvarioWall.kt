package pro.lanvario.sdk.internal.wall

import android.util.Log
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import pro.lanvario.sdk.internal.logging.LanvarioLog

/**
 * Abstract class to represent a wall of items in Lanvario.
 */
abstract class LanvarioWall<T>(
    private var wallSync: WallSync<T>? = null
) : ReadableLanvarioWall<T>, WritableLanvarioWall<T> {

    /**
     * One item per id; getId decides identity for add, update and remove.
     */
    private val items = mutableMapOf<String, T>()

    /**
     * A PublishRelay never completes or errors, so streams built on it stay open until disposed.
     */
    private val updates: PublishRelay<WallItemEvent<T>> = PublishRelay.create<WallItemEvent<T>>()

    private var compositeDisposable = CompositeDisposable()

    protected abstract val TAG: String

    /**
     * This runs inside the superclass constructor, so any subclass member used here must be a
     * getter, as RoomWall's TAG is.
     */
    init {
        configureSync()
    }

    protected abstract fun getId(item: T): String

    protected abstract fun getTypeName(item: T): String

    /**
     * Set an instance of [WallSync] to back this wall with remote persistence
     */
    fun useWallSync(wallSync: WallSync<T>?) {
        // The previous sync is disconnected before being replaced, and its subscriptions are
        // cleared, so it stops sending events into this wall.
        this.wallSync?.disconnect()
        compositeDisposable.clear()
        this.wallSync = wallSync
        configureSync()
    }

    /**
     * Disconnect from the wall, and dispose of all subscriptions.
     */
    fun disconnect() {
        wallSync?.disconnect()
        // Cleared rather than disposed, so a later configureSync subscribes again.
        compositeDisposable.clear()
    }

    /**
     * Make connections between this wall and a [WallSync] entity to flow data into this wall from external clients.
     */
    fun configureSync() {
        // Both streams are subscribed before connect(), so events produced while connecting reach
        // this wall.
        wallSync?.getRemoteEvents()
            ?.subscribeBy(
                onError = {
                    LanvarioLog.logError(
                        TAG, "Error handling remote sync event", it
                    )
                }, onNext = {
                    when (it) {
                        is WallSyncEvent.Add<*> -> addToState(it.item as T)
                        is WallSyncEvent.Update<*> -> {
                            val item = it.item as T
                            if (items.containsKey(getId(item))) {
                                updateInState(item)
                            } else {
                                LanvarioLog.logError(TAG, "Received remote update for a non-existent wall item: $item")
                            }
                        }
                        is WallSyncEvent.Remove<*> -> removeFromState(it.itemId)
                    }
                }
            )?.addTo(compositeDisposable)
        wallSync?.getExistingItemsOnConnect()?.subscribeBy(
            onError = {
                LanvarioLog.logError(TAG, "Error handling existing items on connect", it)
            },
            onNext = { addExistingToState(it) }
        )?.addTo(compositeDisposable)
        wallSync?.connect()
    }

    //region exported interface methods

    /**
     * Returns an observable which emits the existing items in the wall immediately, then completes.
     */
    override val currentItems: Observable<T>
        get() = Observable.fromIterable(items.values)

    /**
     * Returns an observable which emits the existing items in the wall immediately, and then emits
     * new or updated items as they come in.
     */
    override val currentAndFutureItems: Observable<T>
        get() {
            // updates is subscribed only after the snapshot has been fully emitted; a PublishRelay
            // replays nothing, so only events sent after that point arrive.
            return currentItems.concatWith(updates.flatMap {
                // Removed events map to nothing, so subscribers see only added, updated or
                // existing items.
                when (it) {
                    is WallItemEvent.Added -> Observable.just(it.item)
                    is WallItemEvent.Updated -> Observable.just(it.item)
                    is WallItemEvent.Existing -> Observable.just(it.item)
                    is WallItemEvent.Removed -> Observable.empty()
                }
            })
        }

    /**
     * Stored items are emitted first, wrapped as Existing, followed by every live event including
     * removals.
     */
    override val currentAndFutureEvents: Observable<WallItemEvent<T>>
        get() {
            return currentItems
                .map {
                    WallItemEvent.Existing(
                        it
                    ) as WallItemEvent<T>
                }
                .concatWith(updates)
        }

    override fun addOrUpdate(item: T) {
        val id = getId(item)
        // The choice depends only on local state; remote contents are not consulted.
        if (!items.containsKey(id)) {
            add(item)
        } else {
            update(item)
        }
    }

    /**
     * Add a new item into the wall and propagate it to a [WallSync] backing this wall, if one is present.
     */
    override fun add(item: T) {
        // Don't add in the event the item exists already that is keyed to this ID.
        items[getId(item)]?.let {
            LanvarioLog.logError(
                TAG,
                "Attempting to add a new wall item with an existing id. Existing item: $it. New item: $item."
            )
            // A duplicate id is rejected locally and never forwarded to the sync.
            return
        }
        // Remote sync is told first, then local state changes and Added is emitted.
        wallSync?.accept(WallSyncEvent.Add(item))
        addToState(item)
    }

    override fun update(item: T) {
        // An unknown id is logged and dropped, here and for remote Update events, so
        // updateInState always finds the item.
        if (!items.containsKey(getId(item))) {
            LanvarioLog.logError(TAG, "Attempting to update a non-existent wall item: $item")
            return
        }
        wallSync?.accept(WallSyncEvent.Update(item))
        updateInState(item)
    }

    /**
     * Remove an item from the wall and propagate it to the [WallSync] backing this wall if one
     * is present.
     */
    override fun remove(itemId: String) {
        if (!items.containsKey(itemId)) {
            // An unknown id is only logged at debug level and never sent to the sync.
            Log.d(TAG, "Attempting to remove a non-existent wall item, id: $itemId")
            return
        }
        wallSync?.accept(WallSyncEvent.Remove(itemId))
        removeFromState(itemId)
    }

    //endregion

    //region private methods

    private fun addExistingToState(existingItems: List<T>) {
        Log.i(TAG, "Adding ${existingItems.size} existing items to state")
        // Store all existing items before emitting any events.
        for (item in existingItems) {
            items[getId(item)] = item
        }
        // Now notify that the existing items have been added
        for (item in existingItems) {
            updates.accept(WallItemEvent.Existing(item))
            Log.d(TAG, "Added existing wall item (type=${getTypeName(item)}, id=${getId(item)})")
        }
        logState()
    }

    private fun addToState(item: T) {
        items[getId(item)] = item
        updates.accept(WallItemEvent.Added(item))
        Log.d(TAG, "Added wall item (type=${getTypeName(item)}, id=${getId(item)})")
        logState()
    }

    private fun updateInState(item: T) {
        val previousVersion = items.put(getId(item), item)
        if (previousVersion != null) {
            updates.accept(WallItemEvent.Updated(item, previousVersion))
            Log.d(TAG, "Updated wall item (type=${getTypeName(item)}, id=${getId(item)})")
            logState()
        } else {
            // Updating an item that wasn't in the state is an error
            throw IllegalStateException(
                "Tried to update a non-existing item " +
                        "(type=${getTypeName(item)}, id=${getId(item)})"
            )
        }
    }

    private fun removeFromState(itemId: String) {
        // Removed is emitted only when the id was present; the count is logged either way.
        items.remove(itemId)?.let {
            Log.d(TAG, "Removed wall item (type=${getTypeName(it)}, id=$itemId)")
            updates.accept(WallItemEvent.Removed(it))
        }
        logState()
    }

    private fun logState() {
        Log.v(TAG, "State updated... current count: ${items.size}")
    }

    //endregion
}
