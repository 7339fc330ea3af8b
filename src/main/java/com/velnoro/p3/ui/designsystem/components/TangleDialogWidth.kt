package com.velnoro.p3.ui.designsystem.components

/** The widest a dialog may grow; Full spans the window. */
enum class TangleDialogWidth {
    Compact,
    Standard,
    Wide,
    Full,
}

/** How the body of a dialog sits: inset with padding, or edge to edge. */
enum class TangleDialogBodyMode {
    Inset,
    None,
}

/** The body mode once resolved against the content: Scroll when the body scrolls inside the dialog. */
enum class ResolvedTangleDialogBodyMode {
    Scroll,
    Inset,
    None,
}

/** How the footer lays out its actions: Standard at the end, Wizard with back and next apart. */
enum class TangleDialogFooterLayout {
    Standard,
    Wizard,
}
