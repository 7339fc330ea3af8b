package com.velnoro.p3.ui.designsystem

import com.velnoro.p3.ui.designsystem.tokens.DesignColors as DesignColorsTokens
import com.velnoro.p3.ui.designsystem.tokens.MotionTokens as MotionTokensTokens
import com.velnoro.p3.ui.designsystem.tokens.SizeTokens as SizeTokensTokens

/** The token objects gathered under one name, for callers that reach them through it. */
object DesignTokens {
    val SizeTokens get() = SizeTokensTokens
    val MotionTokens get() = MotionTokensTokens
    val DesignColors get() = DesignColorsTokens
    val ColorTokens get() = DesignColorsTokens
}
