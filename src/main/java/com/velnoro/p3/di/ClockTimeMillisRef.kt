package com.velnoro.p3.di

import com.velnoro.p3.platform.time.currentTimeMillis

internal object ClockTimeMillisRef {
    /**
     * Each call reads the clock again; nothing is cached.
     */
    operator fun invoke(): Long = currentTimeMillis()
}
