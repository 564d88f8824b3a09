package com.norvorix.core

/** Gives access to the shared [CoreContainer]. */
interface CoreHost { val core: CoreContainer }
