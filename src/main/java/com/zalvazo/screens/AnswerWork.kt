package com.zalvazo.screens

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

// A process-wide scope on the main thread; a failing child doesn't cancel the others.

object AnswerWork {
    /**
     * Built on first use. The immediate dispatcher skips redispatching when already on the main
     * thread.
     */
    val scope: CoroutineScope by lazy {
        CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    }
}
