package com.norvorix.feature.expenses.ui

import com.norvorix.feature.expenses.data.AllowanceOptions
import com.norvorix.feature.expenses.data.ExpenseBackend

/** Fetches the allowance options for the per diem screen. */
internal suspend fun ExpenseBackend.loadAllowanceOptions(): AllowanceOptions = allowanceOptions()
