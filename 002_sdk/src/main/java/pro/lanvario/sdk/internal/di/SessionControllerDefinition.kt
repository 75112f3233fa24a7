/*
 * Assembles the SessionController by pulling its API clients, the auth persister, device creator
 * and app validator from the Koin scope, together with two named strings. Each lookup happens when
 * this definition runs, so every listed type must already be declared in the graph.
 */
package pro.lanvario.sdk.internal.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import pro.lanvario.sdk.internal.AppValidator
import pro.lanvario.sdk.internal.DeviceCreator
import pro.lanvario.sdk.internal.SessionController
import pro.lanvario.sdk.internal.api.AuthApi
import pro.lanvario.sdk.internal.api.LanvarioApi
import pro.lanvario.sdk.internal.auth.AuthPersister

internal object SessionControllerDefinition :
    Function2<Scope, DefinitionParameters, SessionController> {
    /**
     * appId and baseUrl are both plain Strings, so only their qualifiers tell them apart.
     */
    @Suppress("LongMethod")
    override fun invoke(
        scope: Scope,
        parametersHolder: DefinitionParameters,
    ): SessionController =
        SessionController(
            authApi = scope.get<AuthApi>(),
            lanvarioApi = scope.get<LanvarioApi>(),
            authPersister = scope.get<AuthPersister>(),
            deviceCreator = scope.get<DeviceCreator>(),
            appValidator = scope.get<AppValidator>(),
            appId = scope.get<String>(qualifier = named("appId")),
            baseUrl = scope.get<String>(qualifier = named("baseUrl")),
        )
}
