/*
 * Maps each Expense Portal HTTP route to a Retrofit suspend call, so a caller gets either a
 * decoded model or the raw response. Routes under api/portal/expenses serve the claimant,
 * approver, card and travel flows. Routes under api/expenses serve finance review and processing.
 * Calls that return a model type throw on a non-2xx status under Retrofit's suspend handling,
 * while calls that return Response<ResponseBody> hand the status back for the caller to check.
 * Paths carry no leading slash, so Retrofit resolves them against the configured base URL.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.json.JsonObject
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

/**
 * The Expense Portal surface the mobile app consumes, grouped by the web portal
 * page that uses the same routes.
 */
interface ExpenseApi {

    // portal/expenses page (config + list + detail + actions)
    @GET("api/portal/expenses/config")
    suspend fun config(): ExpenseConfig

    /**
     * Retrofit leaves a null query value out of the URL, so the default call lists reports with no
     * status filter.
     */
    @GET("api/portal/expenses/reports")
    suspend fun reports(@Query("status") status: String? = null): List<ReportRow>

    /**
     * Retrofit URL-encodes the id into the path segment, so an id containing a slash cannot reach
     * a different route.
     */
    @GET("api/portal/expenses/reports/{id}")
    suspend fun report(@Path("id") id: String): ReportDetail

    /**
     * Create and update send the same ReportInput body and both answer with a ReportRow; create
     * posts to the collection, while update PATCHes the single report.
     */
    @POST("api/portal/expenses/reports")
    suspend fun createReport(@Body body: ReportInput): ReportRow

    @PATCH("api/portal/expenses/reports/{id}")
    suspend fun updateReport(@Path("id") id: String, @Body body: ReportInput): ReportRow

    /**
     * The raw Response return means a failed delete does not throw; the caller must check
     * isSuccessful itself.
     */
    @DELETE("api/portal/expenses/reports/{id}")
    suspend fun deleteReport(@Path("id") id: String): Response<ResponseBody>

    /**
     * Submit sends a CommentInput body, while recall on the next route sends no body at all.
     */
    @POST("api/portal/expenses/reports/{id}/submit")
    suspend fun submit(@Path("id") id: String, @Body body: CommentInput): ReportRow

    @POST("api/portal/expenses/reports/{id}/recall")
    suspend fun recall(@Path("id") id: String): ReportRow

    @POST("api/portal/expenses/reports/{id}/entries")
    suspend fun addEntry(@Path("id") id: String, @Body body: EntryInput): SavedEntry

    /**
     * An entry is addressed by both its report id and its own entry id, and PUT sends the full
     * EntryInput rather than a partial one.
     */
    @PUT("api/portal/expenses/reports/{id}/entries/{entryId}")
    suspend fun updateEntry(
        @Path("id") id: String,
        @Path("entryId") entryId: String,
        @Body body: EntryInput,
    ): SavedEntry

    @DELETE("api/portal/expenses/reports/{id}/entries/{entryId}")
    suspend fun deleteEntry(@Path("id") id: String, @Path("entryId") entryId: String): Response<ResponseBody>

    /**
     * Receipts are uploaded under a report id. Deleting, linking and fetching them use the receipt
     * id alone under api/portal/expenses/receipts.
     */
    @POST("api/portal/expenses/reports/{id}/receipts")
    suspend fun addReceipt(@Path("id") id: String, @Body body: ReceiptUpload): UploadedReceipt

    @DELETE("api/portal/expenses/receipts/{id}")
    suspend fun deleteReceipt(@Path("id") id: String): Response<ResponseBody>

    /**
     * This shares its path with deleteReceipt and receipt, so only the HTTP verb tells the three
     * actions apart.
     */
    @PATCH("api/portal/expenses/receipts/{id}")
    suspend fun linkReceipt(@Path("id") id: String, @Body body: ReceiptLink): Response<ResponseBody>

    /** Streams the receipt file. */
    @Streaming
    @GET("api/portal/expenses/receipts/{id}")
    suspend fun receipt(@Path("id") id: String): Response<ResponseBody>

    /**
     * Justifications post under the report id and return only a raw response, so no saved record
     * comes back.
     */
    @POST("api/portal/expenses/reports/{id}/justifications")
    suspend fun justify(@Path("id") id: String, @Body body: JustificationInput): Response<ResponseBody>

    // portal/expenses/cards page — list/matching only.
    /** The optional `all` query widens the listing. */
    @GET("api/portal/expenses/cards/transactions")
    suspend fun cards(@Query("all") all: String? = null): MyCards

    /**
     * Both card actions key on the card transaction id, not a report id; any report they touch
     * must be named in the body.
     */
    @POST("api/portal/expenses/cards/transactions/{id}/match")
    suspend fun matchCardTxn(@Path("id") id: String, @Body body: MatchCardTxnInput): Response<ResponseBody>

    @POST("api/portal/expenses/cards/transactions/{id}/add")
    suspend fun addCardTxn(@Path("id") id: String, @Body body: AddCardTxnInput): Response<ResponseBody>

    // expense-approvals page
    @GET("api/portal/expenses/approvals")
    suspend fun approvals(): List<InboxRow>

    /**
     * An approval is read into the same ReportDetail model as the claimant's own report view.
     */
    @GET("api/portal/expenses/approvals/{id}")
    suspend fun approval(@Path("id") id: String): ReportDetail

    /**
     * Approve, reject and send-back each take a CommentInput and return the raw response, so none
     * of them throws on a non-2xx status.
     */
    @POST("api/portal/expenses/approvals/{id}/approve")
    suspend fun approve(@Path("id") id: String, @Body body: CommentInput): Response<ResponseBody>

    @POST("api/portal/expenses/approvals/{id}/reject")
    suspend fun reject(@Path("id") id: String, @Body body: CommentInput): Response<ResponseBody>

    @POST("api/portal/expenses/approvals/{id}/send-back")
    suspend fun sendBack(@Path("id") id: String, @Body body: CommentInput): Response<ResponseBody>

    /**
     * Unlike the single-report actions, the bulk call decodes a BulkResult body.
     */
    @POST("api/portal/expenses/approvals/bulk-approve")
    suspend fun bulkApprove(@Body body: BulkInput): BulkResult

    // travel page
    @GET("api/portal/expenses/travel/config")
    suspend fun travelConfig(): TravelConfig

    @GET("api/portal/expenses/travel/requests")
    suspend fun travelRequests(): List<TripRow>

    @GET("api/portal/expenses/travel/requests/{id}")
    suspend fun travelRequest(@Path("id") id: String): TripDetail

    /**
     * The answer is an untyped JsonObject, so callers read any fields they need, such as a new id,
     * by key.
     */
    @POST("api/portal/expenses/travel/requests")
    suspend fun createTravel(@Body body: TravelRequestInput): JsonObject

    @POST("api/portal/expenses/travel/requests/{id}/submit")
    suspend fun submitTravel(@Path("id") id: String, @Body body: CommentInput): Response<ResponseBody>

    @POST("api/portal/expenses/travel/requests/{id}/recall")
    suspend fun recallTravel(@Path("id") id: String): Response<ResponseBody>

    /**
     * This also returns an untyped JsonObject rather than a report model.
     */
    @POST("api/portal/expenses/travel/requests/{id}/report")
    suspend fun reportFromTravel(@Path("id") id: String): JsonObject

    @GET("api/portal/expenses/travel/advances")
    suspend fun advances(): List<AdvanceRow>

    @GET("api/portal/expenses/travel/advances/{id}")
    suspend fun advance(@Path("id") id: String): AdvanceDetail

    @POST("api/portal/expenses/travel/advances")
    suspend fun createAdvance(@Body body: AdvanceInput): JsonObject

    @POST("api/portal/expenses/travel/advances/{id}/submit")
    suspend fun submitAdvance(@Path("id") id: String, @Body body: CommentInput): Response<ResponseBody>

    @GET("api/portal/expenses/travel/approvals")
    suspend fun travelApprovals(): List<TravelInboxRow>

    /**
     * The type segment sits before the id, so the same id can be addressed under different type
     * values.
     */
    @GET("api/portal/expenses/travel/approvals/{type}/{id}")
    suspend fun travelApproval(
        @Path("type") type: String,
        @Path("id") id: String,
    ): TravelApprovalDetail

    /**
     * Any string passed as verdict becomes the final path segment, so the route reached depends
     * wholly on the caller's value.
     */
    @POST("api/portal/expenses/travel/approvals/{type}/{id}/{verdict}")
    suspend fun decideTravel(
        @Path("type") type: String,
        @Path("id") id: String,
        @Path("verdict") verdict: String,
        @Body body: CommentInput,
    ): StatusOnly

    // GPS allowance endpoints
    /** Allowance options. */
    @GET("api/portal/expenses/allowances/options")
    suspend fun allowanceOptions(): AllowanceOptions

    /** Previews the allowance for the supplied input. */
    @POST("api/portal/expenses/allowances/preview")
    suspend fun preview(@Body body: PreviewInput): PreviewResult

    /** Routes the supplied input into an allowance result. */
    @POST("api/portal/expenses/allowances/route")
    suspend fun route(@Body body: RouteInput): RouteResult

    /** Uploads a GPS trip. */
    @POST("api/portal/expenses/allowances/trips")
    suspend fun uploadTrip(@Body body: GpsTripInput): TripOption

    // expense-finance page
    @GET("api/expenses/reports")
    suspend fun financeReports(
        @Query("status") status: String? = null,
        @Query("q") q: String? = null,
    ): List<ReportRow>

    /**
     * docIds is one required string, so a caller holding several ids must join them before the
     * call.
     */
    @GET("api/expenses/accounting/postings")
    suspend fun postings(@Query("docIds") docIds: String): List<PostingView>

    /**
     * Counts come back as a map from string key to integer, with no fixed set of keys in the type.
     */
    @GET("api/expenses/processing/counts")
    suspend fun counts(): Map<String, Int>

    /**
     * Finance reads the same ReportDetail model as the portal, but through the api/expenses route.
     */
    @GET("api/expenses/reports/{id}")
    suspend fun financeReport(@Path("id") id: String): ReportDetail

    @POST("api/expenses/reports/{id}/send-back")
    suspend fun financeSendBack(@Path("id") id: String, @Body body: CommentInput): Response<ResponseBody>

    @POST("api/expenses/reports/{id}/reject")
    suspend fun financeReject(@Path("id") id: String, @Body body: CommentInput): Response<ResponseBody>

    @POST("api/expenses/reports/{id}/adjust")
    suspend fun adjust(@Path("id") id: String, @Body body: AdjustInput): Response<ResponseBody>

    /** Streams the receipt file. */
    @Streaming
    @GET("api/expenses/receipts/{id}")
    suspend fun financeReceipt(@Path("id") id: String): Response<ResponseBody>

    /** Approves a report for payment. */
    @POST("api/expenses/reports/{id}/approve-payment")
    suspend fun approvePayment(@Path("id") id: String, @Body body: ApprovePaymentInput): Response<ResponseBody>

    /** Bulk variant of [approvePayment]. */
    @POST("api/expenses/reports/bulk-approve-payment")
    suspend fun bulkApprovePayment(@Body body: BulkInput): BulkResult

    /**
     * Starting processing sends no body and returns only a raw response.
     */
    @POST("api/expenses/reports/{id}/start")
    suspend fun startProcessing(@Path("id") id: String): Response<ResponseBody>

    @GET("api/expenses/travel/finance-queue")
    suspend fun financeTravelQueue(): List<TravelInboxRow>

    /**
     * Unlike decideTravel, the finance travel and advance decisions have no type segment; the kind
     * is fixed by the route prefix.
     */
    @POST("api/expenses/travel/requests/{id}/{verdict}")
    suspend fun financeDecideTravel(
        @Path("id") id: String,
        @Path("verdict") verdict: String,
        @Body body: CommentInput,
    ): StatusOnly

    /**
     * An advance decision follows the same verdict-segment pattern and decodes a StatusOnly body.
     */
    @POST("api/expenses/advances/{id}/{verdict}")
    suspend fun financeDecideAdvance(
        @Path("id") id: String,
        @Path("verdict") verdict: String,
        @Body body: CommentInput,
    ): StatusOnly
    /** Finance lookups. */
    @GET("api/expenses/lookups")
    suspend fun lookups(): ExpenseConfig
}
