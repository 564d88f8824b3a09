package com.norvorix.core.data.remote

/** "Set home location" as a portal request. */
suspend fun fetchHomeLocation(api: PortalApi, request: HomeLocationRequest): PortalRequest = api.homeLocation(request)
