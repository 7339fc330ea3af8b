/*
 * Holds one shared composable lambda that renders nothing when called.
 */
package com.velnoro.payments.ui.shell.membership

import androidx.compose.runtime.Composable

internal object MyPerksPageLambdas {
    val perksPageLambda: @Composable (() -> Unit) = {}
}
