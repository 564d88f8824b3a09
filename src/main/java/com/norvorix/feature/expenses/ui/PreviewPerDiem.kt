package com.norvorix.feature.expenses.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.norvorix.feature.expenses.data.ExpenseBackend
import com.norvorix.feature.expenses.data.PerDiemDayInput
import com.norvorix.feature.expenses.data.PerDiemLeg
import com.norvorix.feature.expenses.data.PreviewInput
import com.norvorix.feature.expenses.data.PreviewResult

/** Live quote of the current per diem, built from the screen's start date and meta. */
internal suspend fun ExpenseBackend.previewPerDiem(
    startDate: MutableState<String>, legs: SnapshotStateList<PerDiemLeg>, dates: List<String>, startTime: MutableState<String>,
    endDate: MutableState<String>, endTime: MutableState<String>, days: SnapshotStateMap<String, PerDiemDayInput>,
    claimLodging: MutableState<Boolean>, purpose: MutableState<String>,
): PreviewResult = preview(
    PreviewInput(
        "per_diem",
        startDate.value,
        perDiemMetaJson(
            perDiemMeta(
                legs, dates, startDate, startTime, endDate, endTime, days, claimLodging, purpose
            )
        )
    )
)
