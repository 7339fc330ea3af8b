package com.velnoro.p3.ui.designsystem.tokens.values.text

import com.velnoro.p3.ui.designsystem.tokens.TangleTypography

/** [TangleTypography] for callers that import it as TextStyles. */
val TextStyles get() = TangleTypography
