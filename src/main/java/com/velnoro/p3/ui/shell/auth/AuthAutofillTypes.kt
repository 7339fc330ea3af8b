/*
 * Maps the auth input fields to autofill content types, so autofill services can offer stored
 * credentials.
 */
package com.velnoro.p3.ui.shell.auth

import androidx.compose.ui.autofill.ContentType
import com.velnoro.app.ui.auth.AuthDialogMode

/**
 * Autofill content types for the auth input fields.
 */
object AuthAutofillTypes {
    val usernameOrEmailType: ContentType =
        ContentType.Username + ContentType.EmailAddress

    fun getPasswordType(mode: AuthDialogMode): ContentType =
        when (mode) {
            AuthDialogMode.SIGN_IN -> ContentType.Password
            // In register mode, a new-password hint lets autofill suggest a fresh password instead
            // of a saved one.
            AuthDialogMode.REGISTER -> ContentType.NewPassword
        }
}
