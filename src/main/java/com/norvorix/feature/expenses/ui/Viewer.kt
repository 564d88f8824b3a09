/*
 * Three fixed viewer kinds, whose declaration order sets their ordinals.
 */
package com.norvorix.feature.expenses.ui

enum class Viewer { CLAIMANT, APPROVER, FINANCE }
