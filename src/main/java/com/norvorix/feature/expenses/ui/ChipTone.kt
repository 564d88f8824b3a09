package com.norvorix.feature.expenses.ui

/** Semantic tone for a status chip. */
internal enum class ChipTone { Neutral, Info, Success, Warning, Danger }
