package com.norvorix.feature.expenses.ui
