package com.norvorix.core.data.remote

import okhttp3.ResponseBody
import retrofit2.Response

/** Proof document download by id, returned as the raw response. */
suspend fun fetchProof(api: PortalApi, id: String): Response<ResponseBody> = api.proof(id)
