/*
 * Tells whether every OpenSubsonic server in the pair's list has its id in the connected set,
 * ignoring the flag. An empty list gives true.
 */
package com.velnoro.app.ui.shell.onboarding

import com.velnoro.p3.domain.core.Source

internal class SourceFilterLambda
internal constructor(
    internal val connected: HashSet<Long>,
) : suspend (Pair<List<Source.OpenSubsonic>, Boolean>) -> Boolean {
    override suspend fun invoke(pair: Pair<List<Source.OpenSubsonic>, Boolean>): Boolean {
        val (roster) = pair
        return roster.all { source -> source.id in connected }
    }
}
