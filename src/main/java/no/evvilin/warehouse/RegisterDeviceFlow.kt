/*
 * Switches the machinery to the real identity, registers the device off the main thread, then sets
 * the app mode to Normal. It replaces the whole back stack with the login screen on success, or
 * with the initialization error screen on failure.
 */
package no.evvilin.warehouse

import androidx.navigation.NavHostController
import arrow.core.Either
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import no.evvilin.warehouse.homeless.SBAuthMachinery

/**
 * Switch to the real identity, register this device with the server, and navigate to
 * LogIn. On any failure navigates to UnknownInitializationError.
 */
suspend fun registerDeviceFlow(
    machinery: SBAuthMachinery,
    dispatch: (AppAction) -> Unit,
    navController: NavHostController
) {
    machinery.useRealIdentity()
    // Registration runs on Dispatchers.IO, and the coroutine resumes on the caller's dispatcher
    // before dispatching or navigating.
    return when (val result = withContext(Dispatchers.IO) {
        registerDevice(machinery)
    }) {
        is Either.Right -> {
            val data = result.value
            // Both branches reset the mode before navigating, so the mode is Normal whichever
            // screen appears.
            dispatch(AppAction.SetAppMode(AppMode.Normal))

            navController.navigate(
                Screen.LogIn.createRoute(
                    deviceBoardingPassphrase = data.deviceBoardingPassphrase
                )
            ) {
                // popUpTo(0) with inclusive removes every earlier entry, so Back cannot return to
                // the screens before registration.
                popUpTo(0) { inclusive = true }
            }

        }

        is Either.Left -> {
            val error = result.value
            dispatch(AppAction.SetAppMode(AppMode.Normal))
            navController.navigate(
                Screen.UnknownInitializationError.createRoute(error)

            ) {
                popUpTo(0) { inclusive = true }
            }
        }
    }
}
