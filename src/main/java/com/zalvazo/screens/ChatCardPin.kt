package com.zalvazo.screens

import com.zalvazo.net.ChatCard

/** A numbered map pin. [number] is 1-based. */
data class ChatCardPin(val number: Int, val name: String, val point: ChatCard.Point)
