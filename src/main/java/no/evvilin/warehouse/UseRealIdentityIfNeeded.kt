package no.evvilin.warehouse

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import arrow.core.Either
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import no.evvilin.warehouse.homeless.SBAuthIdentityMode
import no.evvilin.warehouse.homeless.SBAuthMachinery

/**
 * If the app is currently in DEMO identity mode, clear the authenticated tenant,
 * switch to the real identity, navigate to Loading, and return true.
 * Otherwise register the device; on success do the same but navigate to LogIn
 * and return true, on failure return false without side effects.
 */
suspend fun useRealIdentityIfNeeded(
    machinery: SBAuthMachinery,
    dispatch: (AppAction) -> Unit,
    navController: NavHostController,
    authenticatedTenantId: MutableState<String?>,

    ): Boolean {

    // DEMO mode skips registration entirely and always returns true.
    if (machinery.currentAuthIdentityMode == SBAuthIdentityMode.DEMO) {
        // Clearing the tenant first means no tenant from the previous identity stays set.
        authenticatedTenantId.value = null
        machinery.useRealIdentity()
        dispatch(AppAction.SetAppMode(AppMode.Normal))
        navController.navigate(Screen.Loading.route) {
            popUpTo(0) { inclusive = true }
        }
        return true
    }

    // Outside DEMO, the tenant, identity and app mode change only after registration succeeds.
    return when (val result =
        withContext(Dispatchers.IO) {
            registerDeviceForTenantCheck(machinery)
        }) {
        is Either.Right -> {
            val data = result.value
            authenticatedTenantId.value = null
            machinery.useRealIdentity()
            dispatch(AppAction.SetAppMode(AppMode.Normal))
            navController.navigate(Screen.LogIn.createRoute(deviceBoardingPassphrase = data.deviceBoardingPassphrase)) {
                // Empties the whole back stack, as in the DEMO branch.
                popUpTo(0) { inclusive = true }
            }
            true
        }

        is Either.Left -> {
            // Nothing was changed, so a false result leaves the state as it was.
            false
        }

    }






}
