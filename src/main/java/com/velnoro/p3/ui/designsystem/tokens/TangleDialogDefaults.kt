package com.velnoro.p3.ui.designsystem.tokens

import androidx.compose.ui.graphics.Color

/** The dialog's colours: its role tokens, the scrim behind it and the colours of the compact sheet. */
object TangleDialogDefaults {
    /** The scrim drawn behind a dialog. */
    data class Overlay(val scrimColor: Color)

    /** The surface, border and scrim of a dialog and of the compact sheet that stands in for it. */
    data class Colors(val surface: Color, val border: Color, val scrim: Color, val sheetColor: Color)

    object Roles {
        fun dialogTokens(): DialogRoleTokens = SemanticColors.ButtonColors2.dialog
    }

    fun overlay(): Overlay = Overlay(scrimColor = Roles.dialogTokens().overlay)

    val colors: Colors
        get() = Roles.dialogTokens().let { Colors(it.surface, it.border, it.overlay, it.surface) }
}
