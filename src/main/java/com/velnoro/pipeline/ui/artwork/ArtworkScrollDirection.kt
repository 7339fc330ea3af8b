package com.velnoro.pipeline.ui.artwork

/** Which way the user is scrolling, as [WindowPlanner.directionFor] tells it from the visible index. */
enum class ArtworkScrollDirection { Forward, Backward }
