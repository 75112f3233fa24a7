package pro.lanvario.sdk.internal.di

import org.koin.core.qualifier.Qualifier

/**
 * The SDK's Koin scopes. Each constant qualifies its scope definition, and its name is the id of
 * the one scope instance, so that getScope(Scope.ROOM.name) finds the scope getOrCreateScope made.
 */
enum class Scope : Qualifier {
    ROOM,
    REMOTE_LANVARIO,
    TUTORIAL,
    STEP;

    override val value: String
        get() = name
}
