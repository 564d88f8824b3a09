package com.norvorix.core.data.remote

/** "Who am I?" for the signed-in user. */
suspend fun fetchMe(api: PortalApi): PortalMe = api.me()
