/*
 * Passes the id unchanged to deleteProof and returns the Ok it yields.
 */
package com.norvorix.core.data.remote

internal suspend fun PortalApi.deleteProofCall(id: String): Ok = deleteProof(id)
