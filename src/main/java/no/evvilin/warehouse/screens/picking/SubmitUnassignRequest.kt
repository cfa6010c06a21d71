/*
 * Runs the unassign call on the IO dispatcher while the finishing flag is set. On failure it shows
 * a short toast and clears the flag. On success it calls onFinish and leaves the flag true.
 */
package no.evvilin.warehouse.screens.picking

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import arrow.core.Either
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import no.evvilin.warehouse.homeless.SBAuthMachinery
import no.evvilin.warehouse.homeless.toUserMessage

suspend fun submitUnassignRequest(
    isFinishing: MutableState<Boolean>,
    sbAuthMachinery: SBAuthMachinery,
    context: Context,
    onFinish: () -> Unit
) {
    // The flag is set before the call starts, so anything observing it sees true for the whole
    // request.
    isFinishing.value = true
    // withContext suspends until the call returns and then resumes in the caller's context, where
    // the toast and state updates run.
    when (val result = withContext(Dispatchers.IO) {
        unassignPickingLists(sbAuthMachinery)
    }) {
        is Either.Left -> {
            // The error is turned into text using sbAuthMachinery.ctx, not the context argument.
            Toast.makeText(context, result.value.toUserMessage(sbAuthMachinery.ctx), Toast.LENGTH_SHORT).show()
            isFinishing.value = false
        }
        is Either.Right -> {
            onFinish()
        }
    }
}
