package com.norvorix.feature.expenses.ui

import com.norvorix.feature.expenses.data.ExpenseBackend
import com.norvorix.feature.expenses.data.PostingView

/** Postings for this single report. */
internal suspend fun ExpenseBackend.postingsLoad(id: String): List<PostingView> = postings(listOf(id))
