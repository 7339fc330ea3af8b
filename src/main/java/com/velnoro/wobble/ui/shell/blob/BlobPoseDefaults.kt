package com.velnoro.wobble.ui.shell.blob

/** The frame a blob starts from before its first step: at rest, not yet shown. */
internal object BlobPoseDefaults {
    val default = BlobFrame(
        pose = BlobPose(),
        dropletPose = BlobPose(),
        move = BlobDanceMove.Breathe,
        tier = BlobDanceTier.Groove,
        beat = 0f,
        seconds = 0f,
        blink = 0f,
        showDroplets = false,
        presence = 0f,
        entryScale = 0f,
    )
}
