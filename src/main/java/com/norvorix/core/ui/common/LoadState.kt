package com.norvorix.core.ui.common

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A minimal async load holder for screens that have a single `suspend` loader, exposing
 * [data], [error] and [loading] as Compose state.
 *
 * [reload] re-fetches with no cooldown; bind it to a Retry button or call it after a mutation.
 * `CancellationException` is rethrown so structured concurrency is preserved.
 */
@Stable
class LoadState<T : Any>(
    private val scope: CoroutineScope,
    private val loader: suspend () -> T,
) {
    var data by mutableStateOf<T?>(null)
    var error by mutableStateOf<String?>(null); private set
    var loading by mutableStateOf(false); private set

    /**
     * Each call launches a new coroutine and earlier ones are not cancelled, so the loader that
     * finishes last sets data.
     */
    fun reload() {
        scope.launch {
            loading = true
            // A retry clears the old message but keeps data, so the last result stays visible
            // while loading.
            error = null
            try {
                data = loader()
            } catch (ce: CancellationException) {
                // Caught before Throwable so a cancelled scope is not shown as an error.
                throw ce
            } catch (t: Throwable) {
                error = userMessage(t)
            } finally {
                // Runs on cancellation too, so loading is reset on every exit path.
                loading = false
            }
        }
    }
}
