package com.velnoro.app.ui.shell.compact.library

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.tween
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The rows of the You page, in the order it lists them. */
enum class CompactYouRow(val title: String) { Settings("Settings"), Backup("Backup"), HelpFeedback("Help & feedback"), Support("Support"), About("About") }

/** Height of the toolbar over a library source's tracks (search, filters, view switch). */
val LibraryToolbarHeight: Dp = 52.dp

/** The fade between the library's list and its map: none under reduced motion. */
fun graphFadeSpec(reduceMotion: Boolean): AnimationSpec<Float> = tween(if (reduceMotion) 0 else 220)

/**
 * The space the library header keeps above a source's tracks: the title and search field, or the measured
 * toolbar when it stands taller, and the gap under it.
 */
fun libraryHeaderReserve(header: Dp, toolbar: Dp, gap: Dp): Dp = maxOf(header, toolbar) + gap
