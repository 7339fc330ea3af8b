package com.velnoro.player.ui.shell.compact

/** How tall a [CompactSheetScaffold] sheet stands: as tall as its content, or the whole window. */
enum class CompactSheetHeight { Content, FullScreen }
