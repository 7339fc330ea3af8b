package com.velnoro.p3.ui.shell.storedemo

import com.velnoro.p3.domain.storedemo.PurchaseRepository
import org.koin.dsl.module

/**
 * The store demo's definitions, for the ui module to take in with includes(storeDemoDefinitions):
 * what it bought in this run, and the playlist and label sheets' view models, built as
 * AppFactories builds them.
 */
val storeDemoDefinitions = module {
    single { PurchaseRepository() }
    single { PlaylistPurchaseDemoViewModel(get(), get()) }
    single { LabelPurchaseDemoViewModel(get()) }
}
