package com.velnoro.p3.ui.components.filters

/** How the rows of an advanced group (or the groups) join: all, any or none of them must hold. */
enum class AdvancedGroupOperator { AllTrue, AnyTrue, NoneTrue }
