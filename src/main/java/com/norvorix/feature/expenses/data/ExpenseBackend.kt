/*
 * Declares the suspend contract the expense feature uses to reach its backend, grouped into
 * receipts, reports, advances, entries, approvals, config, cards and business-trip travel. Every
 * member is a suspend function, so callers must run it inside a coroutine. Finance-desk calls sit
 * beside their ordinary counterparts, such as financeReports next to reports and
 * financeDecideTravel next to decideTravel.
 */
package com.norvorix.feature.expenses.data

import com.norvorix.core.data.remote.FileDownload

/**
 * Contract for every backend call the Expense module makes.
 */
interface ExpenseBackend {
    // Receipts
    suspend fun preview(body: PreviewInput): PreviewResult

    /**
     * Uploading is scoped by reportId, while deleteReceipt and receipt address the receipt by its
     * own id alone.
     */
    suspend fun addReceipt(reportId: String, body: ReceiptUpload): UploadedReceipt

    suspend fun deleteReceipt(receiptId: String)

    /** Download one receipt file; [finance] selects the finance-desk view. */
    suspend fun receipt(
        receiptId: String,
        finance: Boolean = false,
    ): FileDownload

    /** Attach a saved receipt to an entry. */
    suspend fun linkReceipt(
        receiptId: String,
        entryId: String?,
    )

    suspend fun route(body: RouteInput): RouteResult

    // Reports
    suspend fun reports(status: String? = null): List<ReportRow>

    /**
     * report, financeReport and approval all answer with ReportDetail, so the owner, finance and
     * approver views share one detail type.
     */
    suspend fun report(id: String): ReportDetail

    /** Finance-desk report list. */
    suspend fun financeReports(
        status: String?,
        q: String? = null,
    ): List<ReportRow>

    /** Finance-desk full report. */
    suspend fun financeReport(id: String): ReportDetail

    /** Register a finance-desk verdict on a report. */
    suspend fun financeDecline(
        id: String,
        verdict: String,
        comment: String,
    )

    /**
     * Keys of the returned map are plain Strings, not fixed by this contract.
     */
    suspend fun counts(): Map<String, Int>

    // Expense Advances
    suspend fun advances(): List<AdvanceRow>

    suspend fun advance(id: String): AdvanceDetail

    suspend fun createAdvance(body: AdvanceInput): String

    suspend fun submitAdvance(id: String)

    suspend fun startProcessing(id: String)

    /**
     * comment is nullable here, whereas financeDecline requires a non-null comment.
     */
    suspend fun approvePayment(
        id: String,
        comment: String?,
    )

    suspend fun createReport(body: ReportInput): ReportRow

    /**
     * updateReport takes the same ReportInput as createReport, and both answer with a ReportRow.
     */
    suspend fun updateReport(
        id: String,
        body: ReportInput,
    ): ReportRow

    suspend fun deleteReport(id: String)

    /**
     * comment defaults to null, so callers may omit it; recall below needs only the report id.
     */
    suspend fun submit(
        reportId: String,
        comment: String? = null,
    ): ReportRow

    suspend fun recall(reportId: String): ReportRow

    // Entries
    suspend fun addEntry(
        reportId: String,
        body: EntryInput,
    ): SavedEntry

    /**
     * Update and delete address an entry by both reportId and entryId, while addEntry needs only
     * the report.
     */
    suspend fun updateEntry(
        reportId: String,
        entryId: String,
        body: EntryInput,
    ): SavedEntry

    suspend fun deleteEntry(
        reportId: String,
        entryId: String,
    )

    /** Attach a justification to an entry. */
    suspend fun justify(
        reportId: String,
        entryId: String,
        justification: String,
    )

    // Approvals
    suspend fun approvals(): List<InboxRow>

    suspend fun approval(reportId: String): ReportDetail

    /**
     * verdict is a free String; this contract does not fix its accepted values.
     */
    suspend fun decide(
        reportId: String,
        verdict: String,
        comment: String?,
    )

    /** Approve several reports at once. */
    suspend fun bulkApprove(
        ids: List<String>,
        comment: String? = null,
    ): BulkResult

    /** Postings for the given reports. */
    suspend fun postings(reportIds: List<String>): List<PostingView>

    /** Approve payment for several items at once. */
    suspend fun bulkApprovePayment(ids: List<String>): BulkResult

    suspend fun adjust(
        id: String,
        body: AdjustInput,
    )

    // Config
    suspend fun config(): ExpenseConfig

    /**
     * lookups returns the same ExpenseConfig type as config.
     */
    suspend fun lookups(): ExpenseConfig

    // My Cards
    suspend fun cards(all: Boolean = false): MyCards

    /**
     * Card transactions are addressed by txnId; adding and matching differ only in the body type.
     */
    suspend fun addCardTxn(
        txnId: String,
        body: AddCardTxnInput,
    )

    suspend fun matchCardTxn(
        txnId: String,
        body: MatchCardTxnInput,
    )

    // Business trip — travel requests and trip allowance
    suspend fun travelConfig(): TravelConfig

    suspend fun allowanceOptions(): AllowanceOptions

    suspend fun travelRequests(): List<TripRow>

    suspend fun travelRequest(id: String): TripDetail

    suspend fun createTravel(body: TravelRequestInput): String

    suspend fun submitTravel(id: String)

    suspend fun recallTravel(id: String)

    suspend fun travelApprovals(): List<TravelInboxRow>

    /**
     * The type string travels with the id here and in decideTravel, so one id is always paired
     * with its type.
     */
    suspend fun travelApproval(
        type: String,
        id: String,
    ): TravelApprovalDetail

    /**
     * Unlike decide, which returns nothing, decideTravel answers with a String.
     */
    suspend fun decideTravel(
        type: String,
        id: String,
        verdict: String,
        comment: String?,
    ): String

    suspend fun uploadTrip(body: GpsTripInput): TripOption

    suspend fun reportFromTravel(id: String): String

    suspend fun financeTravelQueue(): List<TravelInboxRow>

    /**
     * comment is a non-null String here, unlike the nullable comment of decideTravel.
     */
    suspend fun financeDecideTravel(
        type: String,
        id: String,
        verdict: String,
        comment: String,
    ): String
}
