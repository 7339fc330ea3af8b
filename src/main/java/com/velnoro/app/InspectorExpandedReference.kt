/*
 * Wraps a PreferencesRepository so that a Boolean callback stores the inspector-expanded setting
 * through setInspectorExpanded.
 */
package com.velnoro.app

import com.velnoro.p3.domain.PreferencesRepository

private class InspectorExpandedReference(
    private val ext: PreferencesRepository,
) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) = ext.setInspectorExpanded(p1)
}
