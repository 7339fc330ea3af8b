package com.velnoro.wobble.ui.shell.blob

/**
 * How the blob follows its keyframes: as they are ([Keyframed]), or with a spring adding
 * follow-through to the lift ([Simulated]).
 */
enum class BlobResponseMode {
    Keyframed,
    Simulated,
}
