/*
 * Adapts currentTimeMillis into a () -> Long, reading the clock again on every invoke.
 */
package com.velnoro.p3.di

import com.velnoro.p3.platform.time.currentTimeMillis

internal object ClockTimeMillisRef : () -> Long {
    override operator fun invoke(): Long = currentTimeMillis()
}
