package com.norvorix.core.ui.common

/**
 * Neutral tone vocabulary: [Info] = neutral, [Success]/[Warning]/[Danger] = the corresponding
 * semantic states.
 */
enum class Tone { Info, Success, Warning, Danger }
