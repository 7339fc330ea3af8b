/*
 * Builds indexed string ids for mobile device entries, with a separate prefix for the tangle
 * variant.
 */
package com.velnoro.app.ui.shell.player

object MobileDeviceIds {
    fun deviceId(index: Int): String = "mobile-device-$index"
    fun tangleDeviceId(index: Int): String = "mobile-device-tangle-$index"
}
