/*
 * Supplies an AppleMusicViewModel through a zero-argument function, so the lookup runs on each
 * call rather than at construction. Each call resolves the type from the component's own scope if
 * it has one, and otherwise from the Koin root scope. Both paths pass the same qualifier and
 * optional parameter factory.
 */
package com.velnoro.p3.ui.screens.sources.injection

import org.koin.core.annotation.KoinInternalApi
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/** Resolves [AppleMusicViewModel] from the component's own scope, or from the root scope otherwise. */
@OptIn(KoinInternalApi::class)
class KoinLazyResolver(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val function: (() -> ParametersHolder)?,
) : Function0<AppleMusicViewModel> {
    override fun invoke(): AppleMusicViewModel {
        // Copies the property into a local so the type check below can be relied on for the scoped
        // branch.
        val component = component
        return if (component is KoinScopeComponent) {
            component.scope.get(
                clazz = AppleMusicViewModel::class,
                qualifier = qualifier,
                parameters = function,
            )
        } else {
            // Reaches the root scope through the scope registry, which is Koin internal API and is
            // why the class opts in to KoinInternalApi.
            component.getKoin().scopeRegistry.rootScope.get(
                clazz = AppleMusicViewModel::class,
                qualifier = qualifier,
                parameters = function,
            )
        }
    }
}
