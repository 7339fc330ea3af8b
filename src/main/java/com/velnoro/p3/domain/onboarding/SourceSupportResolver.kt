package com.velnoro.p3.domain.onboarding

import com.velnoro.p3.domain.core.SourceDeviceChecker
import com.velnoro.p3.domain.core.SourceDeviceSupport

/** How far this device can use each source the onboarding offers, and the name it is shown under. */
object SourceSupportResolver {
    fun deviceSupport(id: SourceId): SourceDeviceSupport = SourceDeviceChecker.check(id.type)

    fun displayName(id: SourceId): String = id.type.displayName
}
