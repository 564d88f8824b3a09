package com.norvorix.core.data.remote

import okhttp3.ResponseBody
import retrofit2.Response

/** Payslip as a PDF, returned as the raw response. */
suspend fun fetchPayslipPdf(api: PortalApi, runId: String): Response<ResponseBody> = api.payslipPdf(runId)
