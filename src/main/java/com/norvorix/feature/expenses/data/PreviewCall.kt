/*
 * Sends the given PreviewInput to preview and returns its PreviewResult unchanged.
 */
package com.norvorix.feature.expenses.data

internal suspend fun ExpenseApi.previewCall(body: PreviewInput): PreviewResult = preview(body)
