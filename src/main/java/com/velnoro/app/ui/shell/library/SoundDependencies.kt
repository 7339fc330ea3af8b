package com.velnoro.app.ui.shell.library

import com.velnoro.p3.domain.sound.ArrangementHolder
import com.velnoro.p3.domain.sound.GraphAudioControl
import com.velnoro.p3.domain.sound.GraphPlaybackFlows

/** The audio domain dependencies the library shell uses, grouped together. */
class SoundDependencies(
    val library: GraphAudioControl,
    val audio: GraphPlaybackFlows,
    val editor: ArrangementHolder,
)
