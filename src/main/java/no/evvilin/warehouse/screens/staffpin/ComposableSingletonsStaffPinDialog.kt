/*
 * Holds two composable lambdas that render StaffPinDialogView in preset states, with validation
 * off and every callback a no-op, so the dialog can be shown without live input.
 */
package no.evvilin.warehouse.screens.staffpin

import androidx.compose.runtime.Composable

internal object ComposableSingletonsStaffPinDialog {
    val `lambda$712871983`: @Composable () -> Unit = {
        StaffPinDialogView(
            2,
            isValidating = false,
            errorMessage = null,
            onDigit = {},
            onCancel = {},
            onBackspace = {},
        )
    }

    /**
     * Same dialog with a leading 0 and the invalid-PIN message shown.
     */
    val `lambda$1638033801`: @Composable () -> Unit = {
        StaffPinDialogView(
            0,
            isValidating = false,
            errorMessage = "Invalid PIN code",
            onDigit = {},
            onCancel = {},
            onBackspace = {},
        )
    }
}
