/*
 * Exposes the shared AppLogger instance through a public viewModel function.
 */
package com.velnoro.planner.ui.screens.graph

import com.velnoro.p3.logging.AppLogger

private fun loggerInstance(): AppLogger = AppLogger.getInstance()

fun viewModel(): AppLogger = loggerInstance()
