package com.velnoro.app.ui.auth

import com.velnoro.p3.platform.auth.PasswordStrengthScorer
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class RegistrationValidationTest {
    private fun registration(password: String, confirm: String = password) = RegistrationDialogState(
        mode = AuthDialogMode.REGISTER,
        email = "ann@example.org",
        password = password,
        confirmPassword = confirm,
        passwordScore = PasswordStrengthScorer.score(password),
    )

    @Test
    fun aRegistrationNeedsAPasswordStrongerThanWeakThatIsTypedTwice() {
        assertFalse(registration("password").isFormValid())
        assertFalse(registration("Short1!").isFormValid())
        assertTrue(registration("password1").isFormValid())
        assertFalse(registration("password1", "password2").isFormValid())
        assertEquals("Password is too weak.", registration("password").withValidationErrors().passwordError)
        assertEquals(PasswordStrengthScorer.Score.VERY_STRONG, PasswordStrengthScorer.score("Correct-Horse-9"))
    }
}
