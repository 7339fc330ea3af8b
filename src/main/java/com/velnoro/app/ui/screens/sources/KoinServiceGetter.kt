/*
 * A function object that yields a SourcesViewModel from Koin, passing the stored qualifier and the
 * optional parameters factory through to the lookup.
 */
package com.velnoro.app.ui.screens.sources

import org.koin.core.annotation.KoinInternalApi
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

// Resolves from the component's own scope when it has one, else from the root scope.
@OptIn(KoinInternalApi::class)
internal class KoinServiceGetter(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val function: (() -> ParametersHolder)?,
) : () -> SourcesViewModel {
    /**
     * The lookup runs again on every call; this class keeps no instance of its own.
     */
    override fun invoke(): SourcesViewModel {
        return if (component is KoinScopeComponent) {
            // The type check smart-casts component, so its scope can be read here.
            component.scope.get(SourcesViewModel::class, qualifier, function)
        } else {
            // The root scope is reached through the scope registry, which is why the internal-API
            // opt-in is needed.
            component.getKoin().scopeRegistry.rootScope.get(SourcesViewModel::class, qualifier, function)
        }
    }
}
