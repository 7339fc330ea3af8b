package com.velnoro.p3.ui.designsystem.tokens.values.stroke

import com.velnoro.p3.ui.designsystem.tokens.DesignColors

object StrokeColors {
    val subtle = DesignColors.Border.Neutral.subtle
}
