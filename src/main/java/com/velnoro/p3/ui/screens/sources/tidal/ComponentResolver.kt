/*
 * Wraps a Koin lookup of TidalSourcesViewModel as a no-argument function and repeats the lookup on
 * each call.
 */
package com.velnoro.p3.ui.screens.sources.tidal

import org.koin.core.annotation.KoinInternalApi
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Resolves the [TidalSourcesViewModel] from [component]'s own scope when it has one,
 * otherwise from the root scope.
 */
@OptIn(KoinInternalApi::class)
class ComponentResolver(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parametersDefinition: ParametersDefinition?,
) : () -> TidalSourcesViewModel {
    override operator fun invoke(): TidalSourcesViewModel =
        if (component is KoinScopeComponent) {
            // Uses the component's own scope, so definitions bound to that scope can resolve.
            component.scope.get<TidalSourcesViewModel>(qualifier, parametersDefinition)
        } else {
            // The scope registry is an internal Koin API, which is why the class opts in to
            // KoinInternalApi.
            component.getKoin().scopeRegistry.rootScope.get<TidalSourcesViewModel>(
                qualifier,
                parametersDefinition,
            )
        }
}
