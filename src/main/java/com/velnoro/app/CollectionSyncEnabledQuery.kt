/*
 * Reads whether collection sync is enabled from preferences each time the callback runs.
 */
package com.velnoro.app

import com.velnoro.p3.domain.PreferencesRepository

class CollectionSyncEnabledQuery(
    private val preferences: PreferencesRepository,
) : () -> Boolean {
    override fun invoke(): Boolean = preferences.isCollectionSyncEnabled()
}
