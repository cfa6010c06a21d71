package no.evvilin.warehouse.screens.staffpin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import no.evvilin.warehouse.R
import no.evvilin.warehouse.components.KeypadActionKey
import no.evvilin.warehouse.components.NumericKeypad
import no.evvilin.warehouse.homeless.SBAuthMachinery
import no.evvilin.warehouse.homeless.toUserMessage
import no.evvilin.warehouse.ui.theme.EvviLinTheme

/**
 * Modal dialog for capturing a 4-digit staff PIN and validating it.
 *
 * The dialog collects digits via [NumericKeypad]; once 4 digits are entered
 * [sbServerRestValidateStaffPinCode] is called on the IO dispatcher.
 * Behavior on the result:
 *
 *   - Success with a user: calls [onSuccess] with the matched [StaffPinUser].
 *   - Success without a user (PIN didn't match any user): shows an inline
 *     error, clears the entered digits, and lets the user try again.
 *     [onCancel] is not called.
 *   - Fault: the server error is mapped to a user message that is shown
 *     inline. The dialog clears the entered digits and lets the user try again.
 *
 * @param sbAuthMachinery used for the validation call and for resolving error messages
 * @param onSuccess callback invoked with the matched user on a successful lookup
 * @param onCancel callback invoked when the user dismisses the dialog
 */
@Composable
fun StaffPinDialog(
    sbAuthMachinery: SBAuthMachinery,
    onSuccess: (StaffPinUser) -> Unit,
    onCancel: () -> Unit,
) {
    var enteredDigits by remember { mutableStateOf("") }
    var isValidating by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // Resolved during composition because stringResource is composable and cannot be called from
    // inside the LaunchedEffect coroutine.
    val invalidPinMessage = stringResource(R.string.staff_pin_invalid)

    // Keyed on enteredDigits, so every change cancels any run still in progress and starts a new
    // one. Clearing the digits after a failure relaunches the effect, which then exits at the
    // length check.
    LaunchedEffect(enteredDigits) {
        // Validation fires only once the PIN is complete. Partial entry and the "" left after a
        // failed attempt both return here without a call.
        if (enteredDigits.length < STAFF_PIN_LENGTH) return@LaunchedEffect
        isValidating = true
        val result = withContext(Dispatchers.IO) {
            sbServerRestValidateStaffPinCode(sbAuthMachinery, enteredDigits)
        }
        // Reset before handling the result so the keypad is enabled again for a retry on either
        // failure path.
        isValidating = false
        result.fold(
            ifLeft = { response ->
                errorMessage = response.toUserMessage(sbAuthMachinery.ctx)
                enteredDigits = ""
            },
            ifRight = { user ->
                if (user != null) {
                    // The digits are left at full length here, so no new validation starts and
                    // onDigit ignores further input.
                    onSuccess(user)
                } else {
                    errorMessage = invalidPinMessage
                    // The error is set before clearing, so it stays visible after the reset until
                    // the next key press clears it.
                    enteredDigits = ""
                }
            },
        )
    }

    // Only the digit count is passed down, so the view never receives the PIN itself.
    StaffPinDialogView(
        enteredDigits = enteredDigits.length,
        isValidating = isValidating,
        errorMessage = errorMessage,
        onDigit = { digit ->
            if (enteredDigits.length < STAFF_PIN_LENGTH) {
                // A pending error is hidden as soon as the user starts typing again.
                errorMessage = null
                enteredDigits += digit
            }
        },
        onBackspace = {
            errorMessage = null
            enteredDigits = enteredDigits.dropLast(1)
        },
        onCancel = onCancel,
    )
}

/**
 * Stateless rendering half of [StaffPinDialog]. Owns no state and triggers
 * no side effects: digit entry is reported via [onDigit], backspace via
 * [onBackspace], and cancel via [onCancel].
 *
 * @param enteredDigits number of digits entered so far (drives the dot indicators)
 * @param isValidating when true, shows a spinner (unless an error is shown) and
 *   locks the numeric keypad
 * @param errorMessage optional inline error shown under the digit indicators
 * @param onDigit invoked with the digit the user typed
 * @param onBackspace invoked when the user taps the backspace button
 * @param onCancel invoked when the user taps cancel or dismisses the dialog
 */
@Composable
fun StaffPinDialogView(
    enteredDigits: Int,
    isValidating: Boolean,
    errorMessage: String?,
    onDigit: (String) -> Unit,
    onBackspace: () -> Unit,
    onCancel: () -> Unit,
) {
    Dialog(
        onDismissRequest = onCancel,
    ) {
        Surface(
            shape = MaterialTheme.shapes.medium,
            color = Color.White,
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = stringResource(R.string.staff_pin_dialog_title),
                    style = MaterialTheme.typography.titleLarge,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    // A dot is filled when its index is below the count. For example, 2 entered
                    // fills dots 0 and 1 and leaves 2 and 3 light.
                    repeat(STAFF_PIN_LENGTH) { index ->
                        Box(
                            modifier = Modifier
                                .size(16.dp)
                                .background(
                                    color = if (index < enteredDigits) Color(0xFF1F1F1F) else Color(0xFFE2E2E2),
                                    shape = CircleShape,
                                ),
                        )
                    }
                }
                // The fixed 24dp height keeps the keypad from shifting when the error text or
                // spinner appears or disappears.
                Box(
                    modifier = Modifier.height(24.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // An error message takes precedence over the spinner. With neither set, the
                    // box stays empty but keeps its height.
                    when {
                        errorMessage != null -> Text(
                            text = errorMessage,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodyMedium,
                        )

                        isValidating -> CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            strokeWidth = 2.dp,
                        )
                    }
                }
                // Disabled while validating so new digits cannot change enteredDigits and cancel
                // the request in flight.
                NumericKeypad(
                    enabled = !isValidating,
                    backspaceEnabled = enteredDigits > 0,
                    onDigit = onDigit,
                    onBackspace = onBackspace,
                    bottomLeftKey = KeypadActionKey(
                        label = "✕",
                        containerColor = Color(0xFFC62828),
                        contentColor = Color.White,
                        onClick = onCancel,
                    ),
                )
            }
        }
    }
}

@Composable
@Preview(showBackground = true, widthDp = 480)
private fun StaffPinDialogViewPreview() {
    EvviLinTheme {
        StaffPinDialogView(
            enteredDigits = 2,
            isValidating = false,
            errorMessage = null,
            onDigit = {},
            onBackspace = {},
            onCancel = {},
        )
    }
}

@Composable
@Preview(showBackground = true, widthDp = 480)
private fun StaffPinDialogViewPreviewError() {
    EvviLinTheme {
        StaffPinDialogView(
            enteredDigits = 0,
            isValidating = false,
            errorMessage = "No staff user matches this PIN.",
            onDigit = {},
            onBackspace = {},
            onCancel = {},
        )
    }
}

/**
 * Sets the dot count, the entry cap and the point at which validation starts.
 */
const val STAFF_PIN_LENGTH = 4
