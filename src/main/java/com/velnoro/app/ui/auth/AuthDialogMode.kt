package com.velnoro.app.ui.auth

/** Whether the sign-in dialog signs in to an account or creates one. */
enum class AuthDialogMode { SIGN_IN, REGISTER }

/** The sign-in form's step: the password form, or the emailed password-reset or sign-in link. */
enum class LoginEmailStep { LOGIN, RESET_PASSWORD, MAGIC_LINK }
