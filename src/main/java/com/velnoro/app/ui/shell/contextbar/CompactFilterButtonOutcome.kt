package com.velnoro.app.ui.shell.contextbar

/** What a tap on the compact Filters button does: close the bar, open it, or open the field picker. */
enum class CompactFilterButtonOutcome { CloseBar, OpenBar, OpenFieldPicker }
