package com.norvorix.feature.expenses.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// The decision bar at the foot of a review screen, with its reject, send-back and
// approve buttons; each button reports its decision key through onDecide.
@Composable
fun DecisionBar(onDecide: (String) -> Unit, enabled: Boolean) {
  // Navigation bar padding keeps the buttons above the system navigation bar.
  Row(Modifier.fillMaxWidth().navigationBarsPadding().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
    // Reject has no weight, so it keeps its content width while the other two buttons split the
    // remaining width equally.
    OutlinedButton(onClick = { onDecide("reject") }, modifier = Modifier.heightIn(min = 52.dp), enabled = enabled) { Text("Reject") }
    OutlinedButton(onClick = { onDecide("send-back") }, modifier = Modifier.weight(1f).heightIn(min = 52.dp), enabled = enabled) { Text("Send back") }
    Button(onClick = { onDecide("approve") }, modifier = Modifier.weight(1f).heightIn(min = 52.dp), enabled = enabled) { Text("Approve") }
  }
}

/** What to say after the user acts. A queued (offline) decision isn't sent yet — it sends
 *  when we're back online. */
internal fun verdictDone(v: String, online: Boolean): String = when {
  // Offline is checked first, so every decision, including a reject, gets the queued message
  // rather than its verdict.
  !online -> "Offline: your decision is saved and will be sent"
  v == "approve" -> "Approved"
  // Any other key falls through to "Rejected".
  v == "send-back" -> "Sent back to the employee"
  else -> "Rejected"
}
