package com.norvorix.finance.ui.pay

import android.content.Context
import com.norvorix.core.data.remote.FileDownload
import com.norvorix.core.device.Files
import com.norvorix.finance.AppContainer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Max size for a proof file we'll upload. */
const val MAX_PROOF_BYTES = 1_048_576

/** Tax amount fields, keyed by field name, with their labels. */
private val AMOUNTS: List<Pair<String, String>> = listOf(
    "sec80C" to "80C (PF, PPF, ELSS, LIC, tuition…)",
    "sec80CCD1B" to "80CCD(1B) NPS (own)",
    "sec80D" to "80D health insurance (self & family)",
    "sec80DParents" to "80D health insurance (parents)",
    "sec24b" to "24(b) home-loan interest",
    "sec80E" to "80E education-loan interest",
    "sec80G" to "80G donations",
    "sec80TTA" to "80TTA savings interest",
    "rentPaid" to "Rent paid (year)",
    "otherDeductions" to "Other deductions",
    "previousEmployerIncome" to "Previous employer: salary",
    "previousEmployerTds" to "Previous employer: TDS",
    "previousEmployerPt" to "Previous employer: professional tax",
    "otherIncome" to "Other income",
)

/** Yes/no tax flags, keyed by field name, with their labels. */
private val FLAGS: List<Pair<String, String>> = listOf(
    "metro" to "I live in a metro city (HRA 50%)",
    "selfSenior" to "I am a senior citizen",
    "parentsSenior" to "My parents are senior citizens",
)

/** Download a payslip and either open it or, when asked or when opening fails, share it. */
suspend fun downloadPayslip(context: Context, c: AppContainer, runId: String, month: String, share: Boolean) {
    // The whole PDF arrives as an in-memory byte array before anything is written.
    val file: FileDownload = c.session.api { payslipPdf(runId) }
    // Name by month when we have one.
    val name = if (month.length >= 7) "payslip-${month.take(7)}.pdf" else file.fileName
    // The cache write runs on the IO dispatcher so disk work stays off the caller's thread. The
    // one saved file is then used for both open and share.
    val saved = withContext(Dispatchers.IO) { Files.saveToCache(context, name, file.bytes) }
    // Order matters here: when share is true, open is never tried. Otherwise the payslip is shared
    // only if open returns false.
    if (share || !Files.open(context, saved, "application/pdf")) {
        Files.share(context, saved, "application/pdf", "Share payslip")
    }
}
