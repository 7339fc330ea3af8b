@file:OptIn(ExperimentalComposeUiApi::class)

package com.velnoro.fileimport.ui.window

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.DefaultWindowExceptionHandlerFactory
import androidx.compose.ui.window.LocalWindowExceptionHandlerFactory
import androidx.compose.ui.window.application
import com.velnoro.p3.logging.AppLogger

/**
 * True for the [IllegalArgumentException] Compose throws when an input event
 * reaches a scene whose root node owner has already been disposed.
 */
internal fun isDisposedSceneException(throwable: Throwable): Boolean =
    throwable is IllegalArgumentException &&
        throwable.message == "RootNodeOwner is already disposed"

/**
 * Compose's `application {}` with a [DisposedSceneTolerantExceptionHandlerFactory]
 * provided as the window exception handler factory for [content], so a
 * disposed-scene exception is logged instead of reaching the default handler.
 */
internal fun launchTangleApplication(content: @Composable ApplicationScope.() -> Unit) =
    application {
        // remember keeps one factory across recompositions, so the provided value stays stable and
        // its readers are not invalidated.
        val handlerFactory =
            remember {
                // The Compose default factory stays the delegate, so every exception except the
                // disposed-scene one is still handled the default way.
                DisposedSceneTolerantExceptionHandlerFactory(
                    exceptionLogger = DefaultWindowExceptionHandlerFactory,
                    logger = AppLogger.get(),
                )
            }
        // Only windows created inside content read this local. Windows created outside it keep the
        // default factory.
        CompositionLocalProvider(LocalWindowExceptionHandlerFactory provides handlerFactory) {
            content()
        }
    }
