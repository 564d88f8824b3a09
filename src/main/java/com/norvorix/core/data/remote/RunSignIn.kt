package com.norvorix.core.data.remote

// The request's third field is left at its default value.
internal suspend fun PortalApi.runSignIn(
    email: String,
    password: String,
    deviceName: String,
    appVersion: String,
): SignInResponse =
    signIn(SignInRequest(email, password, deviceName = deviceName, appVersion = appVersion))
