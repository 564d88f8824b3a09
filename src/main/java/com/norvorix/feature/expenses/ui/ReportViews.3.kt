package com.norvorix.feature.expenses.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import com.norvorix.core.ui.common.Faint
import com.norvorix.core.ui.common.Section
import com.norvorix.feature.expenses.data.ReportDetail

// History section of the report; the toggle button and the list share one open state.
@Composable
fun LazyItemScope.reportBodyItem(d: ReportDetail) {
    // Plain remember, so the list starts collapsed again whenever this item leaves composition.
    var open by remember { mutableStateOf(false) }
    Section("History", actions = {
        TextButton(onClick = { open = !open }) {
            // The count appears only while collapsed.
            Text(if (open) "Hide" else "Show (${d.actions.size})")
        }
    }) {
        AnimatedVisibility(visible = open) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                d.actions.forEach { a ->
                    Column {
                        // A null actorName shows the action label alone, without the " · "
                        // separator.
                        Text(
                            "${actionLabel(a.action)}${a.actorName?.let { " · $it" } ?: ""}",
                            style = MaterialTheme.typography.bodyMedium
                        )
                        // listOfNotNull drops a null comment, so the line is just the time with no
                        // trailing " — "; with a comment it reads as time — comment.
                        Faint(listOfNotNull(dateTime(a.at), a.comment).joinToString(" — "))
                    }
                }
            }
        }
    }
}
