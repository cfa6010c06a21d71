/*
 * Supplies a text-input interceptor that takes every request to start the platform input method
 * and suspends it until cancelled, never passing it to the next handler.
 */
package no.evvilin.warehouse.components

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.PlatformTextInputInterceptor
import androidx.compose.ui.platform.PlatformTextInputMethodRequest
import androidx.compose.ui.platform.PlatformTextInputSession
import kotlinx.coroutines.awaitCancellation

/**
 * Never starts the platform input method, so the software keyboard stays closed.
 */
@OptIn(ExperimentalComposeUiApi::class)
object NoImeInterceptor : PlatformTextInputInterceptor {
    override suspend fun interceptStartInputMethod(
        request: PlatformTextInputMethodRequest,
        nextHandler: PlatformTextInputSession
    ): Nothing {
        // Suspending here holds the request open without a session. The Nothing return type allows
        // no normal return, so this ends only by cancellation.
        awaitCancellation()
    }
}
