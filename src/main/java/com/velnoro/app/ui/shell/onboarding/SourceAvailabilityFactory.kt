/*
 * Maps a source's device support level to whether onboarding lets the user select it, adding a
 * message only when it cannot be selected.
 */
package com.velnoro.app.ui.shell.onboarding

import com.velnoro.p3.domain.core.SourceDeviceChecker
import com.velnoro.p3.domain.core.SourceDeviceSupport
import com.velnoro.p3.domain.onboarding.SourceId
import com.velnoro.p3.domain.onboarding.SourceSupportResolver

private val rekordboxLabel = SourceDeviceChecker.unsupportedMessage("Rekordbox")
private val itunesLabel = SourceDeviceChecker.unsupportedMessage("iTunes")

internal fun availabilityFor(
    id: SourceId,
    support: SourceDeviceSupport = SourceSupportResolver.deviceSupport(id),
): OnboardingSourceAvailability = when (support) {
    // ReadOnly is treated like Supported, so those sources are selectable and carry no message.
    SourceDeviceSupport.Supported, SourceDeviceSupport.ReadOnly -> OnboardingSourceAvailability(selectable = true)
    SourceDeviceSupport.Unsupported -> OnboardingSourceAvailability(
        selectable = false,
        message = SourceDeviceChecker.unsupportedMessage(SourceSupportResolver.displayName(id)),
    )
}
