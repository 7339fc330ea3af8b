/*
 * True only for an unmanaged install on the direct or Windows Store desktop channel; the managed
 * flag overrides any channel.
 */
package com.velnoro.p3.ui.shell.about

import com.velnoro.p3.api.billing.DistributionChannel

fun isStoreOrDirectDesktop(
    isManaged: Boolean,
    channel: DistributionChannel
): Boolean =
    if (isManaged) {
        false
    } else when (channel) {
        DistributionChannel.DESKTOP_DIRECT, DistributionChannel.DESKTOP_WINDOWS_STORE -> true
        else -> false
    }
