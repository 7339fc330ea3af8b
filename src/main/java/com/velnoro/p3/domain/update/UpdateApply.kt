package com.velnoro.p3.domain.update

import org.koin.core.Koin
import org.koin.core.qualifier.named
import org.koin.dsl.module
import java.util.concurrent.atomic.AtomicBoolean

private val updateApplyRequested = AtomicBoolean(false)

/** Whether the user asked to apply a downloaded update when the program quits. */
fun isUpdateApplyPending(): Boolean = updateApplyRequested.get()

fun clearUpdateApplyRequest() = updateApplyRequested.set(false)

/** Makes [version] the "appVersion" that the update manager and the settings read, unless one is bound. */
fun registerAppVersion(koin: Koin, version: String) {
    if (koin.getOrNull<String>(named("appVersion")) == null) {
        koin.loadModules(listOf(module { single(named("appVersion")) { version } }))
    }
}
