package com.norvorix.finance.ui

import androidx.compose.runtime.Composable
import com.norvorix.core.push.PushTarget
import com.norvorix.core.ui.CoreMainActivity

/** The launcher activity: the core's session gate over the staff app's shell. */
class MainActivity : CoreMainActivity() {
    @Composable
    override fun Main(target: PushTarget?, onDismiss: () -> Unit) = MainScaffold(target, onDismiss)
}
