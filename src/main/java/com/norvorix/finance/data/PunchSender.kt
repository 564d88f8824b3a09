package com.norvorix.finance.data

import com.norvorix.core.data.Backend
import com.norvorix.core.data.remote.ApiException
import com.norvorix.core.data.remote.Punch
import com.norvorix.finance.data.local.PunchQueue
import com.norvorix.finance.data.local.QueuedPunch
import java.util.concurrent.CancellationException

/**
 * Sends waiting punches one by one, in the order they were made, and decides what
 * happens next for each.
 *
 * [backendFor] builds (or supplies) the office this punch belongs to, given its
 * company id.
 *
 * A punch the office turns down is parked as "failed" and the run goes on with the
 * next one. Retryable errors and an expired sign-in stop the run.
 */
class PunchSender(
    private val queue: PunchQueue,
    private val backendFor: (companyId: String?) -> Backend,
) {

    /** How the run ended. */
    enum class Outcome {
        /** Every waiting punch was either sent or parked as failed. */
        DONE,

        /**
         * A punch could not be put through but it is worth trying again later.
         */
        RETRY,

        /**
         * The run stopped because the manager needs to sign in again, or the
         * portal is disabled.
         */
        NEEDS_AUTH,
    }

    /** What one run did. */
    data class Result(
        val outcome: Outcome,
        /** Punches that were put through and removed from the queue. */
        val sent: List<Punch>,
        /** Punches that failed permanently and were parked on the queue as "failed". */
        val failed: List<QueuedPunch>,
    )

    /**
     * Try every waiting punch once. A retryable error puts the punch back to try
     * again later and stops the run there; one the office refused is parked on the
     * queue as "failed" and the run goes on with the next punch. An expired sign-in
     * or a disabled portal stops the run on the spot.
     */
    suspend fun flush(): Result {
        val sent = mutableListOf<Punch>()
        val failed = mutableListOf<QueuedPunch>()

        /**
         * The queue is read once, so punches added during the run wait for the next flush. Ones
         * already marked failed are never retried here.
         */
        for (item in queue.all().filter { it.state == QueuedPunch.WAITING }) {
            // Count the attempt before trying.
            queue.update(item.clientId) { it.copy(attempts = it.attempts + 1) }

            try {
                // The backend is looked up per punch, so one run can send to several companies.
                val sentPunch = backendFor(item.companyId).punch(item.toRequest())
                // Removal happens only after the office accepted the punch.
                queue.remove(item.clientId)
                sent += sentPunch
            } catch (e: CancellationException) {
                // Keep the cancellation flowing so the job actually stops.
                throw e
            } catch (e: Exception) {
                // Wrap anything that isn't already an ApiException so it can be
                // classified below.
                val error = e as? ApiException ?: ApiException(null, "unknown", e.message ?: "Could not send")
                // Auth and portal checks come before the retry check, so an error matching both
                // ends the run as NEEDS_AUTH.
                if (error.isUnauthorized || error.isPortalDisabled) {
                    // These mean the manager has to do something before any
                    // punch can go out, so stop here.
                    queue.update(item.clientId) { it.copy(lastError = error.message) }
                    // The lists hold only what happened before this punch.
                    return Result(Outcome.NEEDS_AUTH, sent, failed)
                }
                if (error.isRetryable) {
                    // Put it back to try again later and carry on no further.
                    queue.update(item.clientId) { it.copy(lastError = error.message) }
                    // Stopping here keeps order: no later punch goes out before this one is tried
                    // again. Punches after it stay waiting with their attempts unchanged.
                    return Result(Outcome.RETRY, sent, failed)
                }
                // The office looked at it and said no. Park it and look at the
                // next punch.
                queue.update(item.clientId) {
                    it.copy(state = QueuedPunch.FAILED, lastError = error.message)
                }
                failed += item.copy(state = QueuedPunch.FAILED, lastError = error.message)
            }
        }

        /**
         * An empty queue also ends here, with both lists empty.
         */
        return Result(Outcome.DONE, sent, failed)
    }
}
