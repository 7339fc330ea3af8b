/*
 * Declares an empty class holding no members, state or behavior.
 */
package com.velnoro.p3.playback.previews

class PlaybackSamples
