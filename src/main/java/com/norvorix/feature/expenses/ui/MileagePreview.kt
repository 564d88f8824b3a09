/*
 * Asks the backend to preview a mileage entry. It sends the date state's current value and the
 * trip metadata serialized by mileageMetaJson.
 */
package com.norvorix.feature.expenses.ui

import androidx.compose.runtime.MutableState

import com.norvorix.feature.expenses.data.ExpenseBackend
import com.norvorix.feature.expenses.data.MileageMeta
import com.norvorix.feature.expenses.data.PreviewInput

internal suspend fun mileagePreview(
    backend: ExpenseBackend,
    meta: MileageMeta,
    date: MutableState<String>,
) = backend.preview(PreviewInput("mileage", date.value, mileageMetaJson(meta)))
