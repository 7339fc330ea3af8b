package com.velnoro.p3.ui.designsystem

/** [TangleDesignSystem] under the names that other callers reach the facade by. */
typealias AppTheme = TangleDesignSystem
typealias AppDesignSystem = TangleDesignSystem
typealias DesignSystem = TangleDesignSystem

/** The modifier objects, for callers that reach them through one name. */
object DesignSystemModifiers {
    val InteractionModifiers get() = com.velnoro.p3.ui.designsystem.modifiers.InteractionModifiers
}
