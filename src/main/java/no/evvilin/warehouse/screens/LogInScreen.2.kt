/*
 * Shows boarding instructions with a tappable link, the device passphrase and a spinner, while a
 * background loop asks for the device registration status every five seconds. Once the device
 * reports BOARDED, it checks authentication and calls either onLoginSuccess or onUnknownError on
 * the main dispatcher. Seven quick taps on the passphrase open a dialog that can hand off to demo
 * mode through onEnterDemoModeRequested. A separate composable plays a bundled video on repeat and
 * releases its ExoPlayer when it leaves composition.
 */
package no.evvilin.warehouse.screens

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.navigation.NavController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import no.evvilin.warehouse.R
import no.evvilin.warehouse.homeless.DeviceRegistrationStatus
import no.evvilin.warehouse.homeless.SBAuthMachinery
import no.evvilin.warehouse.homeless.sbAuthGetDeviceRegistrationStatus
import no.evvilin.warehouse.homeless.sbGetIsAuthenticated

@Composable
fun LogInScreen(
    navController: NavController,
    sbAuthMachinery: SBAuthMachinery,
    deviceBoardingPassphrase: String,
    onLoginSuccess: () -> Unit,
    onUnknownError: () -> Unit,
    onEnterDemoModeRequested: () -> Unit
) {
    val coroutineScope = rememberCoroutineScope()

    // Elapsed-realtime timestamps of recent passphrase taps, kept across recompositions so the tap
    // counter can span several clicks.
    val tapTimes = remember { mutableStateOf(listOf<Long>()) }
    val showDialog = remember { mutableStateOf(false) }

    // The URL is passed as the format argument and searched for again below, so all copies of this
    // literal must match exactly or the link falls back to plain text.
    val boardingRequired = stringResource(
        id = R.string.login_boarding_required,
        "https://app.boarding.example"
    )

    // Keyed on the resolved text, so the annotated string is rebuilt only when the resource text
    // changes, for example after a locale switch.
    val linked = remember(boardingRequired) {
        buildAnnotatedString {
            val start = boardingRequired.indexOf("https://app.boarding.example")
            // indexOf returns -1 when the formatted resource does not contain the URL, and the
            // whole text is then shown without a link.
            if (start < 0) {
                append(boardingRequired)
                return@buildAnnotatedString
            }
            // For "Open X now", start is 5 and end is 5 plus the URL length, giving the prefix
            // "Open ", the linked URL and the suffix " now"; only the first occurrence is linked.
            val end = start + "https://app.boarding.example".length

            append(boardingRequired.substring(0, start))

            withLink(
                link = LinkAnnotation.Url(
                    "https://app.boarding.example",
                    TextLinkStyles(
                        style = SpanStyle(
                            color = Color(0xFF1A73E8),
                            textDecoration = TextDecoration.Underline
                        )
                    )
                )
            ) {
                append("https://app.boarding.example")
            }

            append(boardingRequired.substring(end))
        }
    }

    // The Unit key starts the loop once per entry into composition, and leaving the screen cancels
    // it, which ends the isActive check. Because the delay comes first, the first status request
    // happens five seconds after the screen appears.
    LaunchedEffect(Unit)  {
        withContext(context = Dispatchers.IO) {
            while (isActive) {
                delay(timeMillis = 5000)

                // Statuses other than BOARDED cause no action, so the loop simply waits and asks
                // again.
                sbAuthGetDeviceRegistrationStatus(
                    sbAuthMachinery
                )
                .map { deviceRegistrationResponse ->
                    if (deviceRegistrationResponse.deviceRegistrationStatus == DeviceRegistrationStatus.BOARDED) {
                        // Being boarded is not enough on its own; the authentication state is
                        // checked separately, and a failed check goes to the error callback.
                        if (!sbGetIsAuthenticated(
                                sbAuthMachinery
                            )
                        ) {
                            Log.d("LogInScreen", "Device was boarded, but was not able to authenticate")
                            // The callbacks run on the main dispatcher rather than IO. The while
                            // loop does not stop after a callback and continues until the effect
                            // is cancelled.
                            withContext(context = Dispatchers.Main) {
                                onUnknownError()
                            }
                        } else {
                            withContext(context = Dispatchers.Main) {
                                onLoginSuccess()
                            }
                        }
                    }
                }
            }
        }
    }

    // Every dismiss path clears the flag, and only the confirm button calls
    // onEnterDemoModeRequested.
    if (showDialog.value) {
        AlertDialog(
            onDismissRequest = { showDialog.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDialog.value = false
                        onEnterDemoModeRequested()
                    }
                ) {
                    Text(text = "YES, I'M BORED!")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { showDialog.value = false },
                    content = { Text(text = "CANCEL") }
                )
            },
            title = { Text(text = "Enter demo mode?") },
            text = {
                Text(text = "Do you want to enter demo mode?\nNote: some functionality won't work")
            }
        )
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(state = rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = stringResource(id = R.string.login_ready_for_boarding),
            style = MaterialTheme.typography.headlineMedium
        )

        Spacer(modifier = Modifier.height(24.dp))

        Text(
            text = linked,
            style = MaterialTheme.typography.titleMedium,
        )

        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = stringResource(id = R.string.login_boarding_steps),
            style = MaterialTheme.typography.bodyMedium
        )

        Spacer(modifier = Modifier.height(24.dp))

        Text(
            text = stringResource(id = R.string.login_enter_code_instruction),
            style = MaterialTheme.typography.bodyMedium,
        )

        Spacer(modifier = Modifier.height(32.dp))

        // This inner column centres the passphrase, spinner and waiting text inside the space left
        // below the instructions.
        Column(
            modifier = Modifier.fillMaxSize().wrapContentSize(Alignment.Center),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = deviceBoardingPassphrase,
                style = MaterialTheme.typography.headlineSmall,
                modifier = Modifier
                    .clickable {
                        // elapsedRealtime is monotonic, so changing the wall clock cannot shrink
                        // or stretch the tap window.
                        val now = SystemClock.elapsedRealtime()

                        // Keep only taps in last 1.8 seconds
                        val recent = (tapTimes.value + now)
                            .filter { now - it <= 1_800 }
                            .takeLast(7)

                        // With taps at 0, 200, 400, 600, 800, 1000 and 1200 ms, all seven are
                        // within 1800 ms of the last tap, so the dialog opens. Clearing the list
                        // means an eighth tap starts a new count rather than reopening the dialog.
                        // A slower tap drops the older entries through the filter, and takeLast
                        // keeps the stored list at no more than seven items.
                        if (recent.size == 7) {
                            tapTimes.value = emptyList()
                            showDialog.value = true
                        } else {
                            tapTimes.value = recent
                        }
                    }
            )

            Spacer(modifier = Modifier.height(32.dp))

            CircularProgressIndicator()

            Spacer(modifier = Modifier.height(32.dp))

            // Waiting state
            Text(
                text = stringResource(id = R.string.login_waiting_for_boarding),
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

@Composable
fun LogInVideoInstructions(
    ctx: Context
) {
    // An android.resource URI that points at the raw resource by its name within this app's
    // package.
    val videoUri = Uri.parse("android.resource://${ctx.packageName}/raw/evvilin_android_login")
    val player =
        remember {
            // remember has no keys, so the player is built once per entry into composition; a
            // different ctx on a later recomposition does not rebuild it.
            ExoPlayer.Builder(ctx)
                .build()
                .apply {
                    setMediaItem(MediaItem.fromUri(videoUri))
                    // Repeating the whole item loops the video, and playWhenReady starts playback
                    // as soon as preparation finishes, without user input.
                    repeatMode = Player.REPEAT_MODE_ALL
                    prepare()
                    playWhenReady = true
                }
        }

    // Releasing on dispose frees the player's decoders; the remembered instance must not be used
    // after this point.
    DisposableEffect(Unit) {
        onDispose {
            player.release()
        }
    }

    // The factory runs once and attaches the shared player to the view, and turning the controller
    // off hides the playback controls.
    AndroidView(
        factory = {
            PlayerView(it).apply {
                this.player = player
                useController = false
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .height(200.dp)
    )
}
