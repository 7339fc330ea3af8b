package com.velnoro.p3.ui.designsystem.components

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType

/**
 * Pre-configured [KeyboardOptions] presets for use with Tangle text-input components.
 */
object TangleKeyboardOptions {

    /**
     * Optimised for email fields — shows an email keyboard,
     * disables auto-capitalisation and auto-correct, shows "Done" on the IME action key.
     */
    val EmailOptions = KeyboardOptions(
        capitalization = KeyboardCapitalization.None,
        autoCorrect    = false,
        keyboardType   = KeyboardType.Email,
        imeAction      = ImeAction.Done
    )

    /**
     * Optimised for password fields — shows a password keyboard,
     * disables auto-capitalisation and auto-correct, keeps the default IME action.
     */
    val PasswordOptions = KeyboardOptions(
        capitalization = KeyboardCapitalization.None,
        autoCorrect    = false,
        keyboardType   = KeyboardType.Password
    )

    /**
     * Optimised for plain ASCII fields —
     * shows an ASCII keyboard, disables auto-capitalisation and auto-correct,
     * shows "Done" on the IME action key.
     */
    val AsciiOptions = KeyboardOptions(
        capitalization = KeyboardCapitalization.None,
        autoCorrect    = false,
        keyboardType   = KeyboardType.Ascii,
        imeAction      = ImeAction.Done
    )

    // The presets under the names their other callers use.
    val instance get() = this
    // Each needs its own JVM name, as the getters of both spellings would be getEmailOptions etc.
    @get:JvmName("emailOptionsLowerCamel") val emailOptions get() = EmailOptions
    @get:JvmName("passwordOptionsLowerCamel") val passwordOptions get() = PasswordOptions
    @get:JvmName("asciiOptionsLowerCamel") val asciiOptions get() = AsciiOptions
}
