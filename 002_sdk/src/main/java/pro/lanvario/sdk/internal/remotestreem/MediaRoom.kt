package pro.lanvario.sdk.internal.remotestreem

import io.reactivex.Observable

/**
 * A media room the local participant connects to; its tracks are published and received through
 * [trackProvider].
 */
internal interface MediaRoom {

    enum class State {
        CONNECTING,
        CONNECTED,
        RECONNECTING,
        DISCONNECTED
    }

    val state: Observable<State>

    val trackProvider: TrackProvider

    fun connect()

    fun disconnect()
}
