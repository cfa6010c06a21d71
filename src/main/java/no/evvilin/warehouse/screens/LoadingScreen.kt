/*
 * Shows a progress bar and an initializing message while the device is authenticated once, and
 * hands the outcome to one of three callbacks. Authentication runs on the IO dispatcher. The
 * result is then handled in a coroutine launched from the composition's own scope. A
 * warehouse-scoped success also fetches assigned picking list lines and reports whether any exist.
 * A device that is not boarded asks for authentication. Authentication or fetch errors go to
 * onUnknownError.
 */
package no.evvilin.warehouse.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import arrow.core.Either
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import no.evvilin.warehouse.R
import no.evvilin.warehouse.homeless.AppScope
import no.evvilin.warehouse.homeless.SBAuthMachinery
import no.evvilin.warehouse.homeless.SbDeviceAuthResult
import no.evvilin.warehouse.homeless.SbServerResponseError
import no.evvilin.warehouse.homeless.sbAuthenticateDevice
import no.evvilin.warehouse.homeless.sbServerRestGetAssignedPickingListLines

@Composable
fun LoadingScreen(
    sbAuthMachinery: SBAuthMachinery,
    onAuthenticationSuccess: (Boolean) -> Unit,
    onUnknownError: (SbServerResponseError) -> Unit,
    onAuthenticationRequired: () -> Unit,
) {
    // Scope tied to this composition, so the callbacks run on its context rather than on
    // Dispatchers.IO, and its jobs are cancelled when the screen leaves composition.
    val coroutineScope = rememberCoroutineScope()

    // A constant Unit key starts authentication once per entry into composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) {
            val authentication = sbAuthenticateDevice(sbAuthMachinery)

            // Handle the result back in the composition's scope
            coroutineScope.launch {
                when (authentication) {
                    SbDeviceAuthResult.Authenticated -> {
                        // Apps outside the warehouse scope skip the picking-list fetch and report
                        // success with false.
                        if (sbAuthMachinery.appScope != AppScope.WAREHOUSE) {
                            onAuthenticationSuccess.invoke(false)
                            return@launch
                        }
                        // This fetch runs inside the coroutine launched above, so it runs on the
                        // composition scope's context, not under the IO context.
                        when (val res = sbServerRestGetAssignedPickingListLines(sbAuthMachinery)) {
                            is Either.Right -> {
                                // True only when at least one line is assigned; an empty list
                                // gives false.
                                onAuthenticationSuccess.invoke(res.value.isNotEmpty())
                            }

                            is Either.Left -> {
                                // A failed fetch is reported through the same callback as a failed
                                // authentication.
                                onUnknownError.invoke(res.value)
                            }
                        }
                    }

                    SbDeviceAuthResult.NotBoarded -> {
                        onAuthenticationRequired.invoke()
                    }

                    is SbDeviceAuthResult.Failed -> {
                        onUnknownError.invoke(authentication.error)
                    }
                }
            }
        }
    }

    // The layout is static while loading; nothing here reacts to the authentication outcome.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        LinearProgressIndicator(
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(16.dp))
        Text(
            text = stringResource(R.string.loading_initializing),
            style = MaterialTheme.typography.headlineSmall
        )
    }
}
