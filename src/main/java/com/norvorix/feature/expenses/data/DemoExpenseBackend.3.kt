package com.norvorix.feature.expenses.data

import com.norvorix.core.Money
import com.norvorix.core.data.remote.ApiException
import com.norvorix.core.data.remote.FileDownload
import com.norvorix.core.data.remote.appJson
import kotlin.math.roundToLong
import kotlinx.serialization.json.JsonObject

class DemoExpenseBackend : ExpenseBackend {
  // ── in-memory state ─────────────────
  private val cfg: ExpenseConfig
  private val types: List<ExpenseTypeLite>
  private val vehicles: List<VehicleOption>
  private val demoTrips: List<TripOption>
  private val reports: MutableList<DemoReport>
  private val cardTxns: MutableList<CardTxn>

  private fun editable(r: DemoReport) {
    // Rejects with 409, showing the status with underscores turned into spaces.
    if (!r.row.editable) throw ApiException(409, "conflict", "The report is ${r.row.status.replace('_', ' ')} and can no longer be changed")
  }

  private fun toRow(id: String, b: EntryInput): EntryRow {
    val t = types.firstOrNull { it.id == b.expenseTypeId }
    val amount = when (b.kind) {
      "mileage" -> b.meta?.get("mileage")?.let { mileageAmount(it as JsonObject) } ?: b.amount
      else -> b.amount
    }
    val viols = mutableListOf<Violation>()
    // A missing type or threshold becomes Long.MAX_VALUE, so the receipt rule never fires; it
    // checks the entered amount and applies only to "regular" entries.
    if ((t?.receiptRequiredAbove ?: Long.MAX_VALUE) <= b.amount && b.kind == "regular")
      viols.add(Violation("missing_receipt", "hard", "Receipt required above ${Money.format(t?.receiptRequiredAbove ?: 0L)}"))
    // Amounts are in minor units, so 150_000 is the ₹1,500.00 in the message. The violation is
    // "soft" but still sets blocking.
    if (t?.code == "MEAL" && b.amount > 150_000) viols.add(Violation("limit_txn", "soft",
      message = "Meals exceed the limit of ₹1,500.00 per transaction", blocking = true))
    return EntryRow(
      id, kind = b.kind, expenseTypeId = b.expenseTypeId, expenseTypeCode = t?.code, expenseTypeName = t?.name, date = b.date,
      merchant = b.merchant ?: when (b.kind) {
        "mileage" -> "Mileage"
        "per_diem" -> "Per diem"
        else -> null
      },
      description = b.description,
      supplierGstin = b.supplierGstin, invoiceNo = b.invoiceNo, placeOfSupply = b.placeOfSupply, currency = b.currency,
      amount = amount, amountInr = amount, taxableValue = b.taxableValue, cgst = b.cgst, sgst = b.sgst, igst = b.igst,
      paymentType = b.paymentType, personal = b.personal, justification = b.justification, cardTxnId = b.cardTxnId, meta = b.meta,
      // each itemisation becomes a child row whose id is derived from the parent entry id
      itemisations = b.itemisations.mapIndexed { i, item -> EntryRow("$id-$i", parentId = id, expenseTypeId = item.expenseTypeId, expenseTypeName = types.firstOrNull { t2 -> t2.id == item.expenseTypeId }?.name, date = b.date, amount = item.amount, amountInr = item.amount, description = item.description, personal = item.personal) },
      violations = viols,
      attendees = b.attendees.map { a ->
        val name = a.name ?: cfg.employees.firstOrNull { it.id == a.employeeId }?.name
        Attendee(kind = a.kind, employeeId = a.employeeId, name = name, companyName = a.companyName)
      },
      allocations = b.allocations.map { a -> Allocation(costCentreId = a.costCentreId, percent = a.percent) },
    )
  }

  private fun mileageAmount(m: JsonObject): Long {
    val parsed = runCatching {
      appJson.decodeFromJsonElement(MileageMeta.serializer(), m)
    }.getOrNull() ?: return 0L
    val distanceKm = when (parsed.distanceSource) {
      "manual" -> parsed.manualKm ?: 0.0
      "gps" -> demoTrips.firstOrNull { it.id == parsed.gpsTripId }?.distanceKm ?: 0.0
      else -> 148.0  // fixed demo distance for any other source
    }
    // A round trip doubles the distance: 148 km becomes 296 km, and at the fallback rate of 1_200
    // that gives 355_200.
    val km = distanceKm * if (parsed.roundTrip) 2 else 1
    val rate = vehicles.firstOrNull { it.id == parsed.vehicleTypeId }?.ratePerKm ?: 1_200
    return (km * rate).roundToLong()
  }

  override suspend fun addEntry(reportId: String, body: EntryInput): SavedEntry {
    pause(); val r = find(reportId); editable(r)
    val e = toRow(newId(), body); r.entries.add(e)
    // Links the matching card transaction to the new entry and marks it "draft" under this
    // report's number.
    cardTxns.replaceAll { if (it.id == body.cardTxnId) it.copy(entryId = e.id, reportId = reportId, number = r.row.number, status = "draft") else it }
    return SavedEntry(e.id, r.detail())
  }
  override suspend fun updateEntry(reportId: String, entryId: String, body: EntryInput): SavedEntry {
    val r = find(reportId); editable(r)
    val i = r.entries.indexOfFirst { it.id == entryId }
    // Receipts survive a rebuild from the input. An unknown entryId changes nothing, but the
    // detail is still returned.
    if (i >= 0) r.entries[i] = toRow(entryId, body).copy(receipts = r.entries[i].receipts)
    return SavedEntry(entryId, r.detail())
  }
  override suspend fun deleteEntry(reportId: String, entryId: String) { find(reportId).entries.removeAll { it.id == entryId } }
  override suspend fun justify(reportId: String, entryId: String, justification: String) {
    find(reportId).entries.replaceAll { if (it.id == entryId) it.copy(justification = justification) else it }
  }
  override suspend fun addReceipt(reportId: String, body: ReceiptUpload): UploadedReceipt {
    pause(); val r = find(reportId)
    // base64 carries 3 bytes per 4 characters
    val bytes = body.data.substringAfter("base64,").length * 3L / 4L
    // A blank MIME type falls back to "image/jpeg".
    val mime = body.data.substringAfter("data:").substringBefore(";").ifBlank { "image/jpeg" }
    val rc = Receipt(newId(), body.entryId, body.fileName, mime, bytes, newId(), now())
    r.receipts.add(rc)
    // An attached receipt clears that entry's missing_receipt violation. Other violations stay.
    if (body.entryId != null) r.entries.replaceAll { if (it.id == body.entryId) it.copy(violations = it.violations.filterNot { v -> v.code == "missing_receipt" }) else it }
    return UploadedReceipt(rc.id, rc.fileName, rc.mime, rc.bytes, rc.sha256, rc.entryId)
  }
  override suspend fun linkReceipt(receiptId: String, entryId: String?) {
    reports.forEach { r -> r.receipts.replaceAll { if (it.id == receiptId) it.copy(entryId = entryId) else it } }
  }
  override suspend fun deleteReceipt(receiptId: String) { reports.forEach { it.receipts.removeAll { r -> r.id == receiptId } } }
  override suspend fun receipt(receiptId: String, finance: Boolean): FileDownload {
    throw ApiException(404, "not_found", "Receipt files are not available in demo mode")
  }
}
