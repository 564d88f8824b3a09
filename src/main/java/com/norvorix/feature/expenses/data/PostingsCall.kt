package com.norvorix.feature.expenses.data

/** Sends the report ids as one comma-separated value. */
internal suspend fun ExpenseApi.postingsCall(reportIds: List<String>): List<PostingView> =
    postings(reportIds.joinToString(","))
