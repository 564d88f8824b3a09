/*
 * Forwards the fyStart string unchanged to declarations and returns its Declaration.
 */
package com.norvorix.core.data.remote

internal suspend fun PortalApi.declarationsCall(fyStart: String): Declaration = declarations(fyStart)
