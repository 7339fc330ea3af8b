package com.velnoro.p3.ui.shell.onboarding.orbit

/**
 * Optional affordance motion hook for the source orbit.
 */
fun interface OrbitRevealProvider {
    /**
     * Returns reveal values for the node at this index; the default ignores the index.
     */
    fun valuesFor(index: Int): OrbitRevealValues

    companion object {
        val DEFAULT: OrbitRevealProvider = OrbitRevealProvider { OrbitRevealValues() }
    }
}
