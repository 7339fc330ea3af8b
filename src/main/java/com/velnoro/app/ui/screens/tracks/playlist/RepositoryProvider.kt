/*
 * Hands out the AppLogger from AppLogger.getInstance on each getRepository call.
 */
package com.velnoro.app.ui.screens.tracks.playlist

import com.velnoro.p3.logging.AppLogger

object RepositoryProvider {
    fun getRepository(): AppLogger = createRepository()

    private fun createRepository(): AppLogger = AppLogger.getInstance()
}
