package com.norvorix.feature.expenses.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.norvorix.core.Dates
import com.norvorix.feature.expenses.data.EntryRow
import com.norvorix.feature.expenses.data.Receipt
import com.norvorix.feature.expenses.data.itcReasonLabel
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// Expanded detail block of an entry card: the entry's fields, attendees, cost centres,
// receipts and any caller-supplied actions.
@Composable
private fun AnimatedVisibilityScope.EntryCardDetails(
    e: EntryRow,
    viewer: Viewer,
    actions: (@Composable (EntryRow) -> Unit)?,
    onReceipt: (Receipt) -> Unit,
) {
    Column(
        Modifier.padding(top = 6.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        e.description?.let { KeyValue("Description", it) }
        e.invoiceNo?.let { KeyValue("Invoice no.", it) }
        e.supplierGstin?.let { KeyValue("Supplier GSTIN", it) }
        e.placeOfSupply?.let { KeyValue("Place of supply", it) }
        if (e.taxableValue != null) KeyValue("Taxable value", rupees(e.taxableValue))
        // Tax components of zero are omitted rather than shown as zero.
        if (e.cgst > 0) KeyValue("CGST", rupees(e.cgst))
        if (e.sgst > 0) KeyValue("SGST", rupees(e.sgst))
        if (e.igst > 0) KeyValue("IGST", rupees(e.igst))
        // The ITC line is shown to every viewer except the claimant, and only when the reason has
        // a label.
        if (viewer != Viewer.CLAIMANT) {
            itcReasonLabel(e.itcReason)?.let { r ->
                KeyValue("GST credit (ITC)", if (e.itcAmount > 0) "${rupees(e.itcAmount)} · $r" else r)
            }
        }
        // Itemised parts are indented under the entry, and personal parts are marked.
        e.itemisations.forEach { c ->
            KeyValue(
                "  ${c.description ?: c.typeName ?: "Part"}${if (c.personal) " (personal)" else ""}",
                rupees(c.amount),
            )
        }
        if (e.attendees.isNotEmpty()) KeyValue("Attendees", e.attendees.joinToString(", ") { it.name ?: "Employee" })
        // Each allocation shows its percent when set, otherwise its amount.
        if (e.allocations.isNotEmpty()) KeyValue("Cost centres", e.allocations.joinToString(", ") { a -> a.percent?.let { "${Dates.number(it)}%" } ?: rupees(a.amount) })
        (e.receipts + e.itemisations.flatMap { it.receipts }).forEach { rc ->
            ReceiptRow(rc) { onReceipt(rc) }
        }
        actions?.invoke(e)
    }
}

/**
 * Null unless meta has a "mileage" object whose "km" is a JSON primitive that parses as a number;
 * a quoted value such as "12.5" also gives 12.5.
 */
fun EntryRow.mileageKm(): Double? =
    (meta?.get("mileage") as? JsonObject)?.get("km")
        ?.let { it as? JsonPrimitive }
        ?.content?.toDoubleOrNull()
