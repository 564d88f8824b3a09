/*
 * Adapts the ExpenseBackend interface to a Retrofit-generated ExpenseApi that is built once for
 * each instance. Every override goes through call, which rethrows coroutine cancellation unchanged
 * and turns any other failure into an exception from toApiException. Writes whose answer is not
 * read return a raw Response and go through ok, which checks the status itself and closes the
 * body. File fetches go through download, which also reads the bytes and works out a name and MIME
 * type. A few creates and decisions reduce the server's JSON to its id or status, and postings
 * treats 403 and 404 as an empty list.
 */
package com.norvorix.feature.expenses.data

import com.norvorix.core.data.remote.ApiException
import com.norvorix.core.data.remote.FileDownload
import com.norvorix.core.data.remote.appJson
import com.norvorix.core.data.remote.toApiException
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * The backend that talks to the server's expense module through Retrofit, using the
 * given [okhttp3.OkHttpClient] and the app's shared [appJson].
 */
class RemoteExpenseBackend(
    baseUrl: String,
    client: OkHttpClient,
) : ExpenseBackend {

    /**
     * Retrofit requires a base URL that ends in a slash, so trimming first makes both "…/api" and
     * "…/api//" become "…/api/". The converter encodes and decodes bodies with the shared appJson,
     * so its settings apply to every endpoint.
     */
    private val api: ExpenseApi = Retrofit.Builder()
        .baseUrl(baseUrl.trimEnd('/') + "/")
        .client(client)
        .addConverterFactory(appJson.asConverterFactory("application/json".toMediaType()))
        .build()
        .create(ExpenseApi::class.java)

    /** Run a call against the API, mapping any failure except cancellation to an [ApiException]. */
    private suspend fun <T> call(block: suspend ExpenseApi.() -> T): T = try {
        // The block runs with api as its receiver, so a lambda such as { config() } calls the
        // ExpenseApi method of that name rather than this class's override of the same name.
        api.block()
    } catch (cancelled: CancellationException) {
        // Cancellation passes through untouched; wrapping it would make a cancelled coroutine look
        // like a failed request and would break structured cancellation.
        throw cancelled
    } catch (t: Throwable) {
        // Anything else, including I/O errors and the errors Retrofit throws on non-2xx answers
        // for body-typed methods, is rethrown as the result of toApiException.
        throw t.toApiException()
    }

    // ---- lookups --------------------------------------------------------

    override suspend fun config(): ExpenseConfig = call { config() }

    // ---- reports: drafts ------------------------------------------------

    override suspend fun reports(status: String?): List<ReportRow> =
        call { reports(status) }

    override suspend fun createReport(body: ReportInput): ReportRow =
        call { createReport(body) }

    override suspend fun report(id: String): ReportDetail =
        call { report(id) }

    override suspend fun updateReport(id: String, body: ReportInput): ReportRow =
        call { updateReport(id, body) }

    /**
     * Uses ok because this endpoint returns a raw Response, which Retrofit hands back without
     * throwing on an error status.
     */
    override suspend fun deleteReport(id: String) = ok { deleteReport(id) }

    override suspend fun addEntry(reportId: String, body: EntryInput): SavedEntry =
        call { addEntry(reportId, body) }

    override suspend fun updateEntry(reportId: String, entryId: String, body: EntryInput): SavedEntry =
        call { updateEntry(reportId, entryId, body) }

    override suspend fun deleteEntry(reportId: String, entryId: String) =
        ok { deleteEntry(reportId, entryId) }

    /**
     * Only success matters here; ok discards whatever the server answers.
     */
    override suspend fun justify(reportId: String, entryId: String, justification: String) =
        ok { justifyCall(reportId, entryId, justification) }

    // ---- receipts -------------------------------------------------------

    override suspend fun addReceipt(reportId: String, body: ReceiptUpload): UploadedReceipt =
        call { addReceipt(reportId, body) }

    /**
     * A null entryId is passed through to the API as is.
     */
    override suspend fun linkReceipt(receiptId: String, entryId: String?) =
        ok { linkReceiptCall(receiptId, entryId) }

    override suspend fun deleteReceipt(receiptId: String) =
        ok { deleteReceipt(receiptId) }

    // ---- submit ---------------------------------------------------------

    override suspend fun submit(reportId: String, comment: String?): ReportRow =
        call { submit(reportId, CommentInput(comment)) }

    override suspend fun recall(reportId: String): ReportRow =
        call { recall(reportId) }

    // ---- approvals ------------------------------------------------------

    override suspend fun approvals(): List<InboxRow> =
        call { approvals() }

    override suspend fun approval(reportId: String): ReportDetail =
        call { approval(reportId) }

    override suspend fun decide(reportId: String, verdict: String, comment: String?) =
        ok { callDecide(verdict, reportId, comment) }

    override suspend fun bulkApprove(ids: List<String>, comment: String?): BulkResult =
        call { callBulkApprove(ids, comment) }

    // ---- GPS ticker -----------------------------------------------------

    override suspend fun route(body: RouteInput): RouteResult =
        call { route(body) }

    override suspend fun preview(body: PreviewInput): PreviewResult =
        call { preview(body) }

    override suspend fun uploadTrip(body: GpsTripInput): TripOption =
        call { uploadTrip(body) }

    // ---- finance --------------------------------------------------------

    override suspend fun lookups(): ExpenseConfig = call { lookups() }

    override suspend fun counts(): Map<String, Int> = call { counts() }

    override suspend fun financeReports(status: String?, q: String?): List<ReportRow> =
        call { financeReportsCall(status, q) }

    override suspend fun financeReport(id: String): ReportDetail =
        call { financeReport(id) }

    override suspend fun startProcessing(id: String) =
        ok { startProcessing(id) }

    override suspend fun adjust(id: String, body: AdjustInput) =
        ok { adjust(id, body) }

    /**
     * The approval's answer body is not read; only its status is checked by ok.
     */
    override suspend fun approvePayment(id: String, comment: String?) =
        ok(approvePaymentCall(id, comment))

    override suspend fun financeDecline(id: String, verdict: String, comment: String) =
        ok { financeDeclineRequest(verdict, id, comment) }

    override suspend fun bulkApprovePayment(ids: List<String>): BulkResult =
        call { callBulkApprovePayment(ids) }

    // ---- postings -------------------------------------------------------

    override suspend fun postings(reportIds: List<String>): List<PostingView> {
        return try {
            // By this point call has already turned an HTTP error into an ApiException, so its
            // status can be compared below; for example, a 404 yields an empty list while a 500 is
            // rethrown.
            call { postingsCall(reportIds) }
        } catch (missing: ApiException) {
            // 403 and 404 leave the screens without postings rather than failing the
            // whole report; any other failure still surfaces.
            if (missing.status == 403 || missing.status == 404) emptyList() else throw missing
        }
    }

    /**
     * Runs a write call whose body the caller does not read. A failed response becomes an
     * [ApiException] carrying the server's error text; a successful one has its body closed.
     */
    private suspend fun ok(block: suspend ExpenseApi.() -> Response<ResponseBody>) {
        // Here call only maps transport failures, because an HTTP error arrives as an ordinary
        // Response and is checked on the next lines.
        val response = call(block)
        if (!response.isSuccessful) {
            val code = response.code()
            // Reading the error body can fail too, and runCatching turns that into null text so
            // the code is still reported; for example, a 409 whose body cannot be read still gives
            // fromHttp(409, null).
            val body = runCatching { response.errorBody()?.string() }.getOrNull()
            throw ApiException.fromHttp(code, body)
        }
        // Closing the unread success body releases the connection; when the response has no body
        // at all, there is nothing to close.
        response.body()?.close()
    }

    // ---- travel ---------------------------------------------------------

    override suspend fun travelConfig(): TravelConfig = call { travelConfig() }

    override suspend fun travelRequests(): List<TripRow> = call { travelRequests() }

    override suspend fun createTravel(body: TravelRequestInput): String =
        // Only the id of the created request is kept.
        call { createTravel(body) }.id()

    override suspend fun travelRequest(id: String): TripDetail = call { travelRequest(id) }

    /**
     * The submit request is built by callSubmitTravel from the api receiver and the id, and ok
     * only checks its status.
     */
    override suspend fun submitTravel(id: String) = ok { callSubmitTravel(this, id) }

    override suspend fun recallTravel(id: String) = ok { recallTravel(id) }

    override suspend fun reportFromTravel(id: String): String =
        // Only the id of the created report is kept.
        call { reportFromTravel(id) }.id()

    override suspend fun advances(): List<AdvanceRow> = call { advances() }

    /**
     * As with createTravel, only the id from the server's answer is returned, and a missing id
     * becomes a bad_response ApiException.
     */
    override suspend fun createAdvance(body: AdvanceInput): String =
        call { createAdvance(body) }.id()

    override suspend fun advance(id: String): AdvanceDetail = call { advance(id) }

    /**
     * The request carries a CommentInput built from its defaults, whereas submit passes the
     * caller's comment.
     */
    override suspend fun submitAdvance(id: String) = ok { submitAdvance(id, CommentInput()) }

    override suspend fun travelApprovals(): List<TravelInboxRow> = call { travelApprovals() }

    override suspend fun travelApproval(type: String, id: String): TravelApprovalDetail =
        call { travelApproval(type, id) }

    override suspend fun decideTravel(type: String, id: String, verdict: String, comment: String?): String =
        // The backend answers the resulting status, which is passed on as is.
        call { decideTravelRequest(type, id, verdict, comment) }.status

    // ---- attachments ----------------------------------------------------

    override suspend fun receipt(receiptId: String, finance: Boolean): FileDownload =
        download(filename = "receipt-$receiptId") { receipt(finance, receiptId) }

    /**
     * Reads the file off the main thread. The name comes from the Content-Disposition
     * header when it has one, otherwise [filename] is used.
     */
    private suspend fun download(filename: String, block: suspend ExpenseApi.() -> Response<ResponseBody>): FileDownload {
        // This is the same status check as in ok, but the success body is kept because it is the
        // file itself.
        val response = call(block)
        if (!response.isSuccessful) {
            val code = response.code()
            val body = runCatching { response.errorBody()?.string() }.getOrNull()
            throw ApiException.fromHttp(code, body)
        }
        val body = response.body()
            // 200 with no body is not a real file; treat it as the message it is rather
            // than handing the viewer an empty one.
            ?: throw ApiException(response.code(), "empty", "The server sent an empty file.")
        val bytes = try {
            // bytes() blocks and reads the whole body into one array, so it runs on the IO
            // dispatcher and the full file is held in memory.
            withContext(Dispatchers.IO) { body.bytes() }
        } catch (cut: IOException) {
            // A dropped connection mid-download.
            throw ApiException.network(cut)
        }
        // OkHttp header lookup ignores case. For example, attachment; filename="scan.pdf" gives
        // scan.pdf, and filename=scan.pdf; size=10 also gives scan.pdf, because the match stops at
        // a quote or semicolon; without a match the receipt-based fallback is used.
        val name = Regex("""filename="?([^";]+)"?""")
            .find(response.headers()["content-disposition"] ?: "")
            ?.groupValues?.get(1)
            ?: filename
        // Only type and subtype are kept, so "application/pdf; charset=binary" becomes
        // "application/pdf"; a body with no content type is labelled as generic binary.
        val mime = body.contentType()?.let { "${it.type}/${it.subtype}" }
            ?: "application/octet-stream"
        return FileDownload(bytes, name, mime)
    }

    /** The `id` field of a server answer, or an [ApiException] when there is none. */
    private fun JsonObject.id(): String =
        this["id"]?.jsonPrimitive?.content
            ?: throw ApiException(null, "bad_response", "The server did not return an id.")

    // ---- travel · finance -----------------------------------------------

    override suspend fun financeTravelQueue(): List<TravelInboxRow> =
        call { financeTravelQueue() }

    override suspend fun financeDecideTravel(type: String, id: String, verdict: String, comment: String): String =
        // The backend answers the resulting status, which is passed on as is.
        call { financeDecideTravelRequest(type, id, verdict, comment) }.status

    // ---- cards ----------------------------------------------------------

    override suspend fun cards(all: Boolean): MyCards =
        call { callCards(all) }

    /**
     * The card transaction write is checked by ok, and whatever the server answers is discarded.
     */
    override suspend fun addCardTxn(txnId: String, body: AddCardTxnInput) =
        ok { addCardTxn(txnId, body) }

    override suspend fun matchCardTxn(txnId: String, body: MatchCardTxnInput) =
        ok { matchCardTxn(txnId, body) }

    // ---- allowances + fuel ----------------------------------------------

    override suspend fun allowanceOptions(): AllowanceOptions =
        call { allowanceOptions() }
}
