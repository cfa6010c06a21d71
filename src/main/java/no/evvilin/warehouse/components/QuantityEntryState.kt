/*
 * Holds a quantity field's text and selection as Compose state, and sends both text field edits
 * and on-screen keypad input through onValueChange. onDigit and onBackspace build a new
 * TextFieldValue from the current selection. onValueChange drops text that acceptsText rejects and
 * calls onTextChange only when the text really changed. updateExternalText sets text from outside
 * without calling onTextChange.
 */
package no.evvilin.warehouse.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

class QuantityEntryState(
    text: String,
    private val onTextChange: (String) -> Unit,
    private val acceptsText: (String) -> Boolean
) {
    /**
     * Starts with the whole text selected, so the first typed digit replaces it.
     */
    var value by mutableStateOf(TextFieldValue(text, TextRange(0, text.length)))
        private set

    var focused by mutableStateOf(false)

    val focusRequester = FocusRequester()

    fun updateExternalText(text: String) {
        if (value.text != text) {
            // When focused, new text arrives fully selected; otherwise the cursor goes to the end.
            val selection = if (focused) TextRange(0, text.length) else TextRange(text.length)
            value = TextFieldValue(text, selection)
        }
    }

    fun selectAll() {
        value = value.copy(selection = TextRange(0, value.text.length))
    }

    fun onValueChange(next: TextFieldValue) {
        if (!acceptsText(next.text)) return

        val previous = value.text
        value = next
        if (next.text != previous) {
            onTextChange(next.text)
        }
    }

    fun onDigit(digit: String) {
        // Keypad input is ignored unless the field is marked focused.
        if (!focused) return
        val selection = value.selection
        val current = value.text
        // Replaces the selection with the digit: "12" with "2" selected plus digit "5" gives "15",
        // with the cursor at 2.
        val next = current.substring(0, selection.min) +
                digit +
                current.substring(selection.max)
        val cursor = TextRange(selection.min + digit.length)
        onValueChange(TextFieldValue(next, cursor))
    }

    fun onBackspace() {
        if (!focused) return
        val selection = value.selection
        // Collapsed cursor deletes the character before it; a selection deletes itself.
        val deleteStart = if (selection.collapsed) {
            (selection.min - 1).coerceAtLeast(0)
        } else {
            selection.min
        }
        val next = value.text.removeRange(deleteStart, selection.max).toString()
        onValueChange(TextFieldValue(next, TextRange(deleteStart)))
    }
}
