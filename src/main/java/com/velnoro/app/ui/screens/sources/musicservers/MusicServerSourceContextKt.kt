/*
 * Builds a MusicServerSourceContext in Compose from Koin-provided services and offers it through a
 * composition local. Each service is fetched once per Koin scope and its flow is collected as
 * state. The context is rebuilt only when one of the collected values changes. Bandcamp purchases
 * via Subsonic need the flag on, a Connected auth state and the stored preference.
 */
package com.velnoro.app.ui.screens.sources.musicservers

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.tangle.platform.BandcampAuthState
import com.velnoro.tangle.platform.DevicePlatform
import com.velnoro.p3.platform.features.FeatureFlags
import com.velnoro.p3.platform.opensubsonic.OpenSubsonicAccount
import com.velnoro.p3.platform.opensubsonic.SignedInAccountsMonitor
import com.velnoro.p3.platform.opensubsonic.UnreachableHostsMonitor
import org.koin.compose.currentKoinScope

/**
 * This is a static local, so a new provided value recomposes the whole providing subtree; readers
 * with no provider get the all-default context.
 */
val LocalMusicServerSourceContext: ProvidableCompositionLocal<MusicServerSourceContext> =
    staticCompositionLocalOf { MusicServerSourceContext() }

@Composable
fun rememberMusicServerSourceContext(): MusicServerSourceContext {
    val scope = currentKoinScope()
    val monitor = remember(scope) { scope.get<FeatureFlags>() }
    val showcase by monitor.signedInAccountsEnabled().collectAsState()
    val bandcamp by monitor.bandcampEnabled().collectAsState()
    val hostsMonitor = remember(scope) { scope.get<UnreachableHostsMonitor>() }
    val hosts by hostsMonitor.unreachableHosts().collectAsState()
    val accountsMonitor = remember(scope) { scope.get<SignedInAccountsMonitor>() }
    val accounts by accountsMonitor.accounts().collectAsState()
    val devicePlatform = remember(scope) { scope.get<DevicePlatform>() }
    // The flow starts from currentAuthState, so the first composition already sees the present
    // auth state.
    val syncState by devicePlatform.authState().collectAsState(devicePlatform.currentAuthState())
    val preferences = remember(scope) { scope.get<PreferencesRepository>() }
    val signedIn = showcase
    val bandcampEnabled = bandcamp
    val unreachableHosts = hosts
    val accountList = accounts
    val bandcampSynced = syncState is BandcampAuthState.Connected
    // The preference is read inside the block and is not a key, so changing it alone leaves the
    // context unchanged until a listed value changes.
    return remember(signedIn, bandcampEnabled, unreachableHosts, accountList, syncState) {
        MusicServerSourceContext(
            unreachableHosts = unreachableHosts,
            // Account keys are only exposed while the feature flag is on.
            signedInAccounts = if (signedIn) accountList.mapTo(
                LinkedHashSet<String>(),
                OpenSubsonicAccount::key,
            ) else null,
            bandcampPurchasesViaSubsonic = bandcampEnabled &&
                bandcampSynced &&
                preferences.bandcampPurchasesViaSubsonic(),
        )
    }
}
