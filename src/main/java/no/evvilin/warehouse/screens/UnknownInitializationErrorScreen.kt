/*
 * Shows the error screen reached after initialization fails, with a retry that clears the back
 * stack and navigates to the loading route. A status code outside the listed set shows only a
 * fixed error message. Otherwise the screen follows network state, picks a title and body for it,
 * and retries automatically once the network comes back after being down.
 */
package no.evvilin.warehouse.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import no.evvilin.warehouse.R
import no.evvilin.warehouse.Screen
import no.evvilin.warehouse.homeless.NetworkState
import no.evvilin.warehouse.homeless.rememberNetworkState

private val retryButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.error_retry))
}

@Composable
fun UnknownInitializationErrorScreen(
    navController: NavController,
    httpStatusCode: Int?
) {
    // Remembered per NavController. popUpTo(0) with inclusive removes every back-stack entry, so
    // Loading becomes the only destination and back cannot return here.
    val retry = remember(navController) {
        {
            navController.navigate(Screen.Loading.route) {
                popUpTo(0) { inclusive = true }
            }
            Unit
        }
    }

    // Example: 500 takes this branch and shows the fixed message with no retry button; null or 503
    // skip it and reach the network-aware screen below.
    if (httpStatusCode != null && httpStatusCode !in setOf(404, 502, 503, 530)) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(R.string.unknown_initialization_error),
                style = MaterialTheme.typography.headlineSmall
            )
        }
        return
    }

    // Wait for connectivity and retry when it returns.
    val networkState by rememberNetworkState()
    // Records that connectivity was lost at least once while this screen was shown, so reaching
    // ONLINE triggers retry only after a drop, not when the screen opens already online.
    var networkWasDown by remember { mutableStateOf(false) }
    // Restarts on every networkState change. Example: OFFLINE sets the flag and a later ONLINE
    // calls retry; a screen that opens ONLINE and stays so waits for the button.
    LaunchedEffect(networkState) {
        if (networkState != NetworkState.ONLINE) {
            networkWasDown = true
        } else if (networkWasDown) {
            retry()
        }
    }

    // The when has no else branch, so it must cover every NetworkState value; ONLINE selects the
    // unreachable-server text.
    val (titleRes, bodyRes) = when (networkState) {
        NetworkState.ONLINE ->
            R.string.unreachable_server_title to R.string.unreachable_server_body
        NetworkState.CAPTIVE_PORTAL ->
            R.string.unreachable_captive_portal_title to R.string.unreachable_captive_portal_body
        NetworkState.NO_INTERNET ->
            R.string.unreachable_no_internet_title to R.string.unreachable_no_internet_body
        NetworkState.OFFLINE ->
            R.string.unreachable_offline_title to R.string.unreachable_offline_body
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = stringResource(titleRes),
            style = MaterialTheme.typography.headlineSmall
        )
        Spacer(modifier = Modifier.height(16.dp))
        Text(
            text = stringResource(bodyRes)
        )
        Spacer(modifier = Modifier.height(16.dp))
        Button(onClick = retry, content = retryButtonContent)
    }
}
