package com.norvorix.finance.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.norvorix.finance.CateyeApp

/** The app's dependency container. */
@Composable
internal fun container() = (LocalContext.current.applicationContext as CateyeApp).container
