package com.zalvazo.net

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Whether the assistant is awake, as the answer stream last declared it. */
object Devices {
    private val _awake = MutableStateFlow(false)
    val awake: StateFlow<Boolean> = _awake.asStateFlow()

    fun declareAwake() {
        _awake.value = true
    }

    fun declareParked() {
        _awake.value = false
    }
}
