package com.velnoro.p3.ui.shell

import com.velnoro.p3.domain.PreferencesRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holder for the Shell flag.
 *
 * Persisted through the injected [PreferencesRepository]; the initial value
 * is read from it when the store is created.
 */
internal class ShellFlagStore(
    private val preferences: PreferencesRepository,
) {
    /**
     * Read once at construction; later writes to the preferences outside setFlag never reach this
     * flow.
     */
    private val mutableFlag = MutableStateFlow(preferences.shellFlagEnabled())

    val flag: StateFlow<Boolean> = mutableFlag.asStateFlow()

    @JvmName("flagFlow")
    fun getFlag(): StateFlow<Boolean> = flag

    fun setEnabled(value: Boolean) = setFlag(value)

    /** Persists [value] and publishes it to [flag] in the same call. */
    fun setFlag(value: Boolean) {
        // Persisting before publishing means a collector that reacts to the new value never sees
        // it ahead of storage; a throwing write leaves the flow unchanged.
        preferences.setShellFlagEnabled(value)
        mutableFlag.value = value
    }
}
