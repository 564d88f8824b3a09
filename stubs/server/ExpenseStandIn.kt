/*
 * Stand-in server, expenses side: ExpenseApi answered by the app's own DemoExpenseBackend rules for
 * one account. It also keeps the receipt files the app uploads and serves them back (the demo
 * backend keeps no files).
 */
package stubs.server

import com.norvorix.core.data.remote.ApiException
import com.norvorix.core.data.remote.FileDownload
import com.norvorix.feature.expenses.data.AddCardTxnInput
import com.norvorix.feature.expenses.data.AdjustInput
import com.norvorix.feature.expenses.data.AdvanceInput
import com.norvorix.feature.expenses.data.ApprovePaymentInput
import com.norvorix.feature.expenses.data.BulkInput
import com.norvorix.feature.expenses.data.CommentInput
import com.norvorix.feature.expenses.data.DemoExpenseBackend
import com.norvorix.feature.expenses.data.EntryInput
import com.norvorix.feature.expenses.data.ExpenseApi
import com.norvorix.feature.expenses.data.GpsTripInput
import com.norvorix.feature.expenses.data.JustificationInput
import com.norvorix.feature.expenses.data.MatchCardTxnInput
import com.norvorix.feature.expenses.data.PreviewInput
import com.norvorix.feature.expenses.data.ReceiptLink
import com.norvorix.feature.expenses.data.ReceiptUpload
import com.norvorix.feature.expenses.data.ReportInput
import com.norvorix.feature.expenses.data.RouteInput
import com.norvorix.feature.expenses.data.StatusOnly
import com.norvorix.feature.expenses.data.TravelRequestInput
import java.util.Base64
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonObject

internal class ExpenseStandIn(
    private val demo: DemoExpenseBackend,
    private val files: MutableMap<String, FileDownload>,
) : ExpenseApi {
    private fun id(id: String) = JsonObject(mapOf("id" to JsonPrimitive(id)))
    private fun stored(id: String) = file(files[id] ?: throw ApiException(404, "not_found", "This receipt file is not on the server."))

    override suspend fun config() = demo.config()
    override suspend fun reports(status: String?) = demo.reports(status)
    override suspend fun report(id: String) = demo.report(id)
    override suspend fun createReport(body: ReportInput) = demo.createReport(body)
    override suspend fun updateReport(id: String, body: ReportInput) = demo.updateReport(id, body)
    override suspend fun deleteReport(id: String) = demo.deleteReport(id).let { done() }
    override suspend fun submit(id: String, body: CommentInput) = demo.submit(id, body.comment)
    override suspend fun recall(id: String) = demo.recall(id)
    override suspend fun addEntry(id: String, body: EntryInput) = demo.addEntry(id, body)
    override suspend fun updateEntry(id: String, entryId: String, body: EntryInput) = demo.updateEntry(id, entryId, body)
    override suspend fun deleteEntry(id: String, entryId: String) = demo.deleteEntry(id, entryId).let { done() }
    override suspend fun addReceipt(id: String, body: ReceiptUpload) = demo.addReceipt(id, body).also {
        files[it.id] = FileDownload(Base64.getDecoder().decode(body.data.substringAfter(",")), it.fileName, it.mime)
    }
    override suspend fun deleteReceipt(id: String) = demo.deleteReceipt(id).let { files.remove(id); done() }
    override suspend fun linkReceipt(id: String, body: ReceiptLink) = demo.linkReceipt(id, body.entryId).let { done() }
    override suspend fun receipt(id: String) = stored(id)
    override suspend fun justify(id: String, body: JustificationInput) = demo.justify(id, body.entryId, body.justification).let { done() }
    override suspend fun cards(all: String?) = demo.cards(all == "1")
    override suspend fun matchCardTxn(id: String, body: MatchCardTxnInput) = demo.matchCardTxn(id, body).let { done() }
    override suspend fun addCardTxn(id: String, body: AddCardTxnInput) = demo.addCardTxn(id, body).let { done() }
    override suspend fun approvals() = demo.approvals()
    override suspend fun approval(id: String) = demo.approval(id)
    override suspend fun approve(id: String, body: CommentInput) = demo.decide(id, "approve", body.comment).let { done() }
    override suspend fun reject(id: String, body: CommentInput) = demo.decide(id, "reject", body.comment).let { done() }
    override suspend fun sendBack(id: String, body: CommentInput) = demo.decide(id, "send-back", body.comment).let { done() }
    override suspend fun bulkApprove(body: BulkInput) = demo.bulkApprove(body.ids, body.comment)
    override suspend fun travelConfig() = demo.travelConfig()
    override suspend fun travelRequests() = demo.travelRequests()
    override suspend fun travelRequest(id: String) = demo.travelRequest(id)
    override suspend fun createTravel(body: TravelRequestInput) = id(demo.createTravel(body))
    override suspend fun submitTravel(id: String, body: CommentInput) = demo.submitTravel(id).let { done() }
    override suspend fun recallTravel(id: String) = demo.recallTravel(id).let { done() }
    override suspend fun reportFromTravel(id: String) = id(demo.reportFromTravel(id))
    override suspend fun advances() = demo.advances()
    override suspend fun advance(id: String) = demo.advance(id)
    override suspend fun createAdvance(body: AdvanceInput) = id(demo.createAdvance(body))
    override suspend fun submitAdvance(id: String, body: CommentInput) = demo.submitAdvance(id).let { done() }
    override suspend fun travelApprovals() = demo.travelApprovals()
    override suspend fun travelApproval(type: String, id: String) = demo.travelApproval(type, id)
    override suspend fun decideTravel(type: String, id: String, verdict: String, body: CommentInput) =
        StatusOnly(demo.decideTravel(type, id, verdict, body.comment))
    override suspend fun allowanceOptions() = demo.allowanceOptions()
    override suspend fun preview(body: PreviewInput) = demo.preview(body)
    override suspend fun route(body: RouteInput) = demo.route(body)
    override suspend fun uploadTrip(body: GpsTripInput) = demo.uploadTrip(body)
    override suspend fun financeReports(status: String?, q: String?) = demo.financeReports(status, q)
    override suspend fun postings(docIds: String) = demo.postings(docIds.split(","))
    override suspend fun counts() = demo.counts()
    override suspend fun financeReport(id: String) = demo.financeReport(id)
    override suspend fun financeSendBack(id: String, body: CommentInput) = demo.financeDecline(id, "send-back", body.comment.orEmpty()).let { done() }
    override suspend fun financeReject(id: String, body: CommentInput) = demo.financeDecline(id, "reject", body.comment.orEmpty()).let { done() }
    override suspend fun adjust(id: String, body: AdjustInput) = demo.adjust(id, body).let { done() }
    override suspend fun financeReceipt(id: String) = stored(id)
    override suspend fun approvePayment(id: String, body: ApprovePaymentInput) = demo.approvePayment(id, body.comment).let { done() }
    override suspend fun bulkApprovePayment(body: BulkInput) = demo.bulkApprovePayment(body.ids)
    override suspend fun startProcessing(id: String) = demo.startProcessing(id).let { done() }
    override suspend fun financeTravelQueue() = demo.financeTravelQueue()
    override suspend fun financeDecideTravel(id: String, verdict: String, body: CommentInput) =
        StatusOnly(demo.financeDecideTravel("travel", id, verdict, body.comment.orEmpty()))
    override suspend fun financeDecideAdvance(id: String, verdict: String, body: CommentInput) =
        StatusOnly(demo.financeDecideTravel("advance", id, verdict, body.comment.orEmpty()))
    override suspend fun lookups() = demo.lookups()
}
