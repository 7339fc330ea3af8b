package com.velnoro.p3.platform.auth

/** Rates a new password for the registration form's meter. */
object PasswordStrengthScorer {
    enum class Score(private val text: String) {
        VERY_WEAK("Very weak"), WEAK("Weak"), FAIR("Fair"), STRONG("Strong"), VERY_STRONG("Very strong");

        fun label(): String = text
    }

    /**
     * Nothing typed is very weak and under 8 characters weak. A longer password gains a step for
     * each of: 12 or more characters, both lower- and upper-case letters, a digit, a character that
     * is neither; with none it is still weak, and very strong takes three.
     */
    fun score(password: String): Score {
        if (password.isEmpty()) return Score.VERY_WEAK
        if (password.length < 8) return Score.WEAK
        val points = listOf(
            password.length >= 12,
            password.any(Char::isLowerCase) && password.any(Char::isUpperCase),
            password.any(Char::isDigit),
            password.any { !it.isLetterOrDigit() },
        ).count { it }
        return Score.entries[(points + 1).coerceAtMost(Score.VERY_STRONG.ordinal)]
    }
}
