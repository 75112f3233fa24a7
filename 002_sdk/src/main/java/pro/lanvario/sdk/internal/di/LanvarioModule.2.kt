package pro.lanvario.sdk.internal.di

import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import org.koin.dsl.binds
import org.koin.dsl.module
import pro.lanvario.sdk.internal.wall.ReadableUserWall
import pro.lanvario.sdk.internal.wall.TwilioUserWallSync
import pro.lanvario.sdk.internal.wall.UserSyncClientProvider
import pro.lanvario.sdk.internal.wall.UserWall
import pro.lanvario.sdk.internal.wall.WallSync
import pro.lanvario.sdk.internal.wall.WritableUserWall

internal val userWallModule = module {
    factory<UserSyncClientProvider> { (userSid: String, twilioAccessToken: String) ->
        UserSyncClientProvider(userSid, twilioAccessToken)
    }
    // Schedulers.single() is RxJava's shared single-thread scheduler, so every wall sync runs
    // serially on one thread.
    factory<Scheduler>(named(SchedulerTypes.UserWallSync)) { Schedulers.single() }
    factory<WallSync> { (userSid: String, twilioAccessToken: String) ->
        TwilioUserWallSync(get { parametersOf(userSid, twilioAccessToken) }, get(named(SchedulerTypes.UserWallSync)))
    }
    // Being a factory, resolving ReadableUserWall and WritableUserWall separately yields two
    // distinct UserWall instances, each with its own sync.
    factory {(userSid: String, twilioAccessToken: String) ->
        UserWall(wallSync = get { parametersOf(userSid, twilioAccessToken) })
    } binds arrayOf(ReadableUserWall::class, WritableUserWall::class)
}
