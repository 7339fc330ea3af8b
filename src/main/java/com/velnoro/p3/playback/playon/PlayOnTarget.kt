package com.velnoro.p3.playback.playon

import com.velnoro.p3.platform.bandcampdownloads.BandcampDownload

/** A selectable Play On target. */
data class PlayOnTarget(val device: BandcampDownload, val isActive: Boolean)
