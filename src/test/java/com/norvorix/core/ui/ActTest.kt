package com.norvorix.core.ui

import androidx.compose.material3.SnackbarHostState
import com.norvorix.core.data.remote.ApiException
import com.norvorix.core.ui.common.act
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

@OptIn(ExperimentalCoroutinesApi::class)
class ActTest {
    @Test fun busyWrapsTheBlockThenDoneOrTheErrorIsShown() = runTest {
        val snackbar = SnackbarHostState()
        val busy = mutableListOf<Boolean>()
        var error: String? = null
        val gate = CompletableDeferred<Unit>()
        backgroundScope.act(snackbar, "Saved", { busy += it }, { error = it }) { gate.await() }
        runCurrent()
        assertEquals(listOf(true), busy)
        gate.complete(Unit)
        runCurrent()
        assertEquals(listOf(true, false), busy)
        assertNull(error)
        assertEquals("Saved", snackbar.currentSnackbarData?.visuals?.message)
        snackbar.currentSnackbarData?.dismiss()

        backgroundScope.act(snackbar, "Saved", { busy += it }, { error = it }) {
            throw ApiException(409, "conflict", "Already exists")
        }
        runCurrent()
        assertEquals("Already exists", error)
        assertEquals("Already exists", snackbar.currentSnackbarData?.visuals?.message)
        assertEquals(listOf(true, false, true, false), busy)
    }

    @Test fun theDoneMessageOutlivesTheFormItsBlockCloses() = runTest {
        val snackbar = SnackbarHostState()
        val form = CoroutineScope(backgroundScope.coroutineContext + Job())
        form.act(snackbar, "Regularisation requested") { form.cancel() }
        runCurrent()
        assertEquals("Regularisation requested", snackbar.currentSnackbarData?.visuals?.message)
    }
}
