package no.evvilin.warehouse.components

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import org.junit.Assert.assertEquals
import org.junit.Test

class QuantityEntryStateTest {
    private val changes = mutableListOf<String>()
    private val state = QuantityEntryState("12", { changes += it }, { text -> text.count { it == '.' } <= 1 })

    @Test
    fun keypadEditsReplaceTheSelectionOnlyWhileFocused() {
        state.onDigit("5")
        assertEquals("12", state.value.text)

        state.focused = true
        // The initial text is selected, so the first digit replaces it.
        state.onDigit("5")
        state.onDigit("0")
        state.onBackspace()
        state.onDigit(".")
        state.onDigit(".")
        assertEquals("5.", state.value.text)
        assertEquals(TextRange(2), state.value.selection)
        assertEquals(listOf("5", "50", "5", "5."), changes)
    }

    @Test
    fun externalTextIsSelectedWhenFocusedAndSelectionMovesAloneAreNotReported() {
        state.updateExternalText("7")
        assertEquals(TextRange(1), state.value.selection)
        state.focused = true
        state.updateExternalText("42")
        assertEquals(TextRange(0, 2), state.value.selection)
        state.onValueChange(TextFieldValue("42", TextRange(1)))
        assertEquals(TextRange(1), state.value.selection)
        assertEquals(emptyList<String>(), changes)
    }
}
