package pro.lanvario.sdk.internal.di

/**
 * Qualifiers of the Rx schedulers that the wall syncs run on, one for each wall.
 */
enum class SchedulerTypes {
    RoomWallSync,
    UserWallSync
}
