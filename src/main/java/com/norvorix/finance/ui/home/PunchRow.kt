package com.norvorix.finance.ui.home

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.norvorix.core.data.remote.Punch
import com.norvorix.core.ui.common.Faint
import com.norvorix.core.ui.common.StatusBadge

/** One check-in or check-out: time, where from, lateness, its review outcome and why. */
@Composable
fun PunchRow(p: Punch) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("${if (p.kind == "in") "In" else "Out"} ${p.time} · ${if (p.mode == "wfh") "Home" else "Office"}")
            val notes = listOfNotNull(
                p.matchedLocation,
                "${p.lateMinutes} min late".takeIf { p.lateMinutes > 0 },
            ) + p.reasons
            if (notes.isNotEmpty()) Faint(notes.joinToString(" · "))
        }
        Spacer(Modifier.width(8.dp))
        StatusBadge(p.outcome)
    }
}
