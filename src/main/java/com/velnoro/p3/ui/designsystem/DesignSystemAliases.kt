package com.velnoro.p3.ui.designsystem

/** [TangleDesignSystem] under the names that other callers reach the facade by. */
typealias AppTheme = TangleDesignSystem
typealias AppDesignSystem = TangleDesignSystem
typealias DesignSystem = TangleDesignSystem
