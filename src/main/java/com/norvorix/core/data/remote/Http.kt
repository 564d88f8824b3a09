/*
 * Builds OkHttp clients that stamp each request with a User-Agent, a default JSON Accept, a bearer
 * token and a company id. The token and company id lambdas are read on every request, so new
 * values apply without rebuilding the client. The forCompany interceptor runs after the base one
 * and overwrites the header, so its fixed id wins.
 */
package com.norvorix.core.data.remote

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

object Http {
    fun client(
        token: () -> String?,
        companyId: () -> String?,
        userAgent: String,
    ): OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val req = chain.request()
                val b = req.newBuilder().header("User-Agent", userAgent)
                // Headers the caller already set are kept; the defaults only fill gaps.
                if (req.header("Accept") == null) b.header("Accept", "application/json")
                // A null token leaves the request without an Authorization header.
                token()?.let { t -> if (req.header("Authorization") == null) b.header("Authorization", "Bearer $t") }
                companyId()?.let { c -> if (req.header("x-company-id") == null) b.header("x-company-id", c) }
                chain.proceed(b.build())
            }
            .build()

    /** Client that forces a specific company id. */
    fun forCompany(base: OkHttpClient, companyId: String?): OkHttpClient =
        if (companyId == null) base else base.newBuilder()
            .addInterceptor { chain ->
                chain.proceed(
                    chain.request().newBuilder()
                        .header("x-company-id", companyId)
                        .build()
                )
            }
            .build()
}
