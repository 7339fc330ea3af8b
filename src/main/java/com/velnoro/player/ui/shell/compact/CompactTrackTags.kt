package com.velnoro.player.ui.shell.compact

/** Stable test tags for compact track options. */
object CompactTrackTags {
    /**
     * The value is appended unchanged, so distinct values give distinct tags.
     */
    fun hideOptionTag(value: String): String = "compact-track-hide-option-$value"

    fun bandcampDeviceTag(value: String): String = "compact-track-bandcamp-device-$value"
}
