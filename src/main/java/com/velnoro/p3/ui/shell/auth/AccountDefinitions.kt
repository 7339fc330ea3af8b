package com.velnoro.p3.ui.shell.auth

import com.velnoro.app.ui.auth.AuthViewModel
import com.velnoro.app.ui.shell.dialogs.CreateListDialogController
import com.velnoro.p3.platform.auth.AccountServerStandIn
import com.velnoro.p3.platform.auth.AuthCallbacks
import com.velnoro.p3.platform.auth.AuthClient
import com.velnoro.p3.platform.auth.AuthRepository
import com.velnoro.p3.platform.auth.AuthSession
import com.velnoro.p3.platform.auth.AuthState
import com.velnoro.p3.platform.auth.EmailConfirmationCoordinator
import com.velnoro.p3.platform.auth.SignInStandIn
import com.velnoro.p3.platform.features.FeatureFlags
import com.velnoro.p3.ui.screens.tracks.tagging.TagOperations
import com.velnoro.p3.ui.shell.accountswitch.AccountSwitchViewModel
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.binds
import org.koin.dsl.module

/**
 * The sign-in to the user's account: the session, its email confirmation and its events, and the
 * account server's client, all from the stand-ins (the account server isn't rebuilt: its requests
 * go to the replacement server, made as the signed-in session's account), and the sign-in dialog's
 * view model over them (its per-field form while the membership flag is on). The membership pages
 * take the events as "billingEventStream". The session is kept in the settings' file. The
 * account-switch prompt over the cloud library's gate, as AppFactories builds it. The create-list dialog's controller, over the library's tags.
 */
val accountDefinitions: Module = module {
    single { SignInStandIn(get(), get()) } binds arrayOf(AuthSession::class, EmailConfirmationCoordinator::class, AuthCallbacks::class)
    single<AuthCallbacks>(named("billingEventStream")) { get<SignInStandIn>() }
    single { AccountServerStandIn(accessToken = { (get<AuthSession>().state.value as? AuthState.ActiveSession)?.accessToken() }) } binds arrayOf(AuthClient::class, AuthRepository::class)
    single {
        AuthViewModel(get(), get(), get(), get(), get(named("AppScope")), get(), get<FeatureFlags>().membershipEnabled)
    }
    single { AccountSwitchViewModel(get(), get(), get(), get(named("AppScope")), get()) }
    factory { CreateListDialogController(TagOperations(get())) }
}
