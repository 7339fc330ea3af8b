/*
 * Lists key names as plain strings, majors before minors, with both sharp and flat spellings of
 * the same pitch.
 */
package com.velnoro.p3.ui.components.filters

object MusicalKeys {
    val keys: List<String> = listOf(
        "C", "C#", "Db", "D", "D#", "Eb", "E", "F",
        "F#", "Gb", "G", "G#", "Ab", "A", "A#", "Bb", "B",
        "Cm", "C#m", "Dbm", "Dm", "D#m", "Ebm",
        "Em", "Fm", "F#m", "Gbm", "Gm", "G#m", "Abm", "Am",
        "A#m", "Bbm", "Bm",
    )
}
