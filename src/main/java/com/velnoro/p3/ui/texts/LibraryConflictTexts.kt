package com.velnoro.p3.ui.texts

/**
 * Wording for the prompt shown when this device has a different library than
 * the account that is signed in.
 *
 * When the owner or the signed-in account can be named, pass it:
 * [orAnotherAccount]/[orThisAccount] use the name, and the fallback words fill
 * in where it's missing or blank.
 */
object LibraryConflictTexts {
    /** "another account" unless we can name the owner. */
    fun orAnotherAccount(identity: String?): String = identity?.takeIf { it.isNotBlank() } ?: "another Tangle account"

    /** "this account" unless we can name the signed-in account. */
    fun orThisAccount(identity: String?): String = identity?.takeIf { it.isNotBlank() } ?: "this Tangle account"

    /** "The library on this device belongs to …. You're now signed in as …." */
    fun signedInConflictText(
        libraryOwner: String,
        signedInAs: String,
    ): String =
        "The library on this device belongs to $libraryOwner. You're now signed in as $signedInAs. " +
            "Cloud library updates are paused until you choose."

    /**
     * Button label. libraryOwner is expected to be already resolved, for example through
     * orAnotherAccount, so a missing name still reads as a sentence.
     */
    fun addToLibrary(libraryOwner: String): String = "Add this library to $libraryOwner"

    /**
     * Body for the add choice. Both names are dropped into the text exactly as given, so blank
     * values are not filled in here.
     */
    fun addToLibraryBody(
        libraryOwner: String,
        signedInAs: String,
    ): String =
        "Keep it on this device and add it to the cloud library for $signedInAs, " +
            "together with the library already there. Its sources need to be reconnected. " +
            "Nothing changes in $libraryOwner."

    /**
     * Label for the replace choice. It pairs with replaceBody, which describes what is removed
     * from this device.
     */
    fun replaceWithLibrary(libraryOwner: String): String = "Replace it with the library in $libraryOwner"

    /**
     * Promises that the library stays in libraryOwner. Only the device copy and its source
     * sign-ins are described as removed.
     */
    fun replaceBody(
        libraryOwner: String,
        signedInAs: String,
    ): String = "Remove this library and its source sign-ins from this device and import the cloud library for $signedInAs. It stays safe in $libraryOwner."
}
