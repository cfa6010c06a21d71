/*
 * Builds a numeric quantity field around a QuantityEntryState. rememberQuantityEntryState creates
 * one state per key and hands the caller's text to it after every composition. QtyEntryField binds
 * an outlined text field to that state's value and edit handler. It requests focus when the field
 * is enabled, selects all text whenever focus is gained, and routes platform input through
 * NoImeInterceptor. clearFocusOnBackgroundTap lets a surrounding container drop focus on a tap.
 */
package no.evvilin.warehouse.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.InterceptPlatformTextInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.KeyboardType

/**
 * Numeric entry field.
 *
 * Key features:
 * - Requests focus on entry
 * - Selects all existing text when focused
 * - Intercepts software keyboard/IME
 * - Tap on background to close keyboard
 * - Only allows numeric input by default (digits + at most one decimal point)
 */

/**
 * Remember state for QtyEntryField.
 *
 * key should identify the row/entry being edited; a new key creates fresh state.
 */
@Composable
fun rememberQuantityEntryState(
    key: String,
    text: String,
    onTextChange: (String) -> Unit,
    acceptsText: (String) -> Boolean = { newText ->
        newText.all { it in '0'..'9' || it == '.' } &&
                newText.count { it == '.' } <= 1
    }
): QuantityEntryState {
    // Updated-state wrappers let the state built once per key always call the caller's latest
    // lambdas, without rebuilding that state when new ones are passed.
    val currentOnTextChange by rememberUpdatedState(onTextChange)
    // With the default acceptsText, "12.5" passes, "1.2.3" fails on the dot count, "-3" fails on
    // the minus sign, and an empty string passes.
    val currentAcceptsText by rememberUpdatedState(acceptsText)

    // State is recreated only when key changes. The text argument reaches the constructor only at
    // creation.
    val state = remember(key) {
        QuantityEntryState(
            text = text,
            onTextChange = { currentOnTextChange(it) },
            acceptsText = { currentAcceptsText(it) }
        )
    }

    val pullExternalText = remember(state, text) {
        { state.updateExternalText(text) }
    }

    // SideEffect runs after every successful composition of this scope, so updateExternalText
    // receives the current text each time, not only when it changes.
    SideEffect(pullExternalText)

    return state
}

/**
 * Reusable numeric entry field.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun QtyEntryField(
    state: QuantityEntryState,
    enabled: Boolean = true,
    modifier: Modifier = Modifier
) {
    // Runs again when the field becomes enabled or a new state arrives. The Boolean result of
    // requestFocus is stored in focused.
    LaunchedEffect(state, enabled) {
        if (enabled) {
            state.focused = state.focusRequester.requestFocus()

            if (state.focused) {
                state.selectAll()
            }
        }
    }

    // Restarts whenever focused changes, so focus gained by a tap or by focus movement also
    // selects all text. A false value does nothing.
    LaunchedEffect(state, state.focused) {
        if (state.focused) {
            state.selectAll()
        }
    }

    // Every input-method start inside this block is suspended by the interceptor, so the Number
    // keyboard type only describes the field.
    InterceptPlatformTextInput(remember { NoImeInterceptor }) {
        // focusRequester must be attached here for the first effect's requestFocus to reach this
        // field. onFocusChanged writes real focus back into state.focused, which drives the second
        // effect.
        OutlinedTextField(
            value = state.value,
            onValueChange = state::onValueChange,
            enabled = enabled,
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Number
            ),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = Color.White,
                unfocusedContainerColor = Color.White,
                disabledContainerColor = Color.White,
                errorContainerColor = Color.White
            ),
            modifier = modifier
                .focusRequester(state.focusRequester)
                .onFocusChanged { focusState ->
                    state.focused = focusState.isFocused
                }
        )
    }
}

/**
 * Tap outside an active field to clear focus and close the software keyboard.
 */
@Composable
fun Modifier.clearFocusOnBackgroundTap(): Modifier {
    val focusManager = LocalFocusManager.current

    // The gesture detector restarts if the focus manager instance changes. Each completed tap on
    // this element clears focus.
    return pointerInput(focusManager) {
        detectTapGestures(
            onTap = {
                focusManager.clearFocus()
            }
        )
    }
}
