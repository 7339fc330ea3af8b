package com.velnoro.app.ui.shell.compact.explore

/** The compact map's zoom buttons. */
enum class CompactGraphZoomAction { ZoomIn, ZoomOut, Fit }
