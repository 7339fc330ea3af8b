/*
 * Hooks that look up a service in Koin's root scope and act on it. Each returns without doing
 * anything when Koin has not been started. Lookup failures are caught and dropped, and only the
 * feature-flag hook logs them.
 */
@file:OptIn(KoinInternalApi::class)

package com.velnoro.app

import org.koin.core.annotation.KoinInternalApi
import com.velnoro.p3.logging.AppLogger
import com.velnoro.p3.platform.auth.AuthSession
import com.velnoro.p3.platform.auth.EmailConfirmationCoordinator
import com.velnoro.p3.platform.features.FeatureFlags
import org.koin.mp.KoinPlatform

fun disposeAuth() {
    val koin = KoinPlatform.getKoinOrNull() ?: return
    // If AuthSession cannot be resolved, getOrNull gives null and dispose is skipped.
    runCatching { koin.scopeRegistry.rootScope.get<AuthSession>() }.getOrNull()?.dispose()
}

fun sendPendingConfirmation() {
    val koin = KoinPlatform.getKoinOrNull() ?: return
    // The same null-skipping applies: sendPending runs only when the coordinator resolves.
    runCatching { koin.scopeRegistry.rootScope.get<EmailConfirmationCoordinator>() }.getOrNull()?.sendPending()
}

fun refreshRemoteFeatureFlags() {
    val koin = KoinPlatform.getKoinOrNull() ?: return
    // Resolving the instance is what starts the refresh; only failures are of interest here.
    runCatching { koin.scopeRegistry.rootScope.get<FeatureFlags>() }
        .onFailure { throwable ->
            AppLogger.instance().log("RemoteFeatureFlags", throwable) { "Failed to start remote feature flag refresh" }
        }
}
