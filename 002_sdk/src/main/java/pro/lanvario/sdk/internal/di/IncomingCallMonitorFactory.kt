/*
 * Builds an IncomingCallMonitor from four constructor dependencies, each resolved by type from the
 * calling scope; definition parameters are ignored.
 */
package pro.lanvario.sdk.internal.di

import org.koin.core.parameter.DefinitionParameters
import pro.lanvario.sdk.internal.telecom.IncomingCallMonitor

internal val IncomingCallMonitorFactory: org.koin.core.scope.Scope.(params: DefinitionParameters) -> IncomingCallMonitor =
    { IncomingCallMonitor(get(), get(), get(), get()) }
