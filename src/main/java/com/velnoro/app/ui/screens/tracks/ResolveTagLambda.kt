/*
 * Wraps TagResolver.resolveTag as a suspending function value over a scope and tag list.
 */
package com.velnoro.app.ui.screens.tracks

import com.velnoro.p3.domain.core.Tag

internal class ResolveTagLambda : suspend (TrackScope, List<Tag>) -> Tag? {
    override suspend fun invoke(scope: TrackScope, tags: List<Tag>): Tag? = TagResolver.resolveTag(scope, tags)
}
