/*
 * Returns the display label of a source's type through label().
 */
package com.velnoro.app.ui.screens.tracks.playlist

import com.velnoro.p3.domain.core.Source

fun describeSource(source: Source): String = source.type.label()
