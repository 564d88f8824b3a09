package com.norvorix.core.data.remote

/** Profile change as a portal request. */
suspend fun fetchProfileRequest(api: PortalApi, request: ProfileChangeRequest): PortalRequest = api.profileRequest(request)
