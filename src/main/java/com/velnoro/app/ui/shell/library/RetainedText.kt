package com.velnoro.app.ui.shell.library

/**
 * Holds the last accepted text value.
 *
 * When [active] is false the retained value is cleared; when it's true and
 * [update] is true the incoming text becomes the new retained value.
 */
internal class RetainedText {
    /**
     * Null both before the first update and after any inactive call.
     */
    private var retainedValue: String? = null

    fun updateRetained(
        value: String,
        active: Boolean,
        update: Boolean,
    ): String? {
        // Deactivation wins over update, so an inactive call always returns null.
        if (!active) {
            retainedValue = null
        } else if (update) {
            retainedValue = value
        }
        // When active but not updating, the previous value is returned unchanged.
        return retainedValue
    }
}
