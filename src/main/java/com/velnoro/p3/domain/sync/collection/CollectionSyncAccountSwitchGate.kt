package com.velnoro.p3.domain.sync.collection

import kotlinx.coroutines.flow.Flow

/**
 * Holds the cloud library's sync when the account signed in now is not the one this device's
 * library was synced with, until the user chooses what becomes of the library here.
 */
interface CollectionSyncAccountSwitchGate {
    enum class Choice {
        /** Keep this device's library and upload it to the account signed in now. */
        KEEP_LOCAL_AND_UPLOAD,

        /** Replace this device's library with the cloud library of the account signed in now. */
        REPLACE_FROM_CLOUD,
    }

    /**
     * A held sync: [signedInUid] is the account this device's library was synced with (null when
     * it never was), [linkedUid] the account signed in now.
     */
    data class GateState(val signedInUid: String?, val linkedUid: String)

    /** The held sync, or null when none is held. */
    fun state(): Flow<GateState?>

    /** Applies the choice; false when it can't be (there is no cloud library to replace from). */
    suspend fun applyChoice(choice: Choice): Boolean
}
