package com.velnoro.payments.ui.shell.membership

/** How often a supporter pays. */
enum class SupporterPlan { Yearly, Monthly }
