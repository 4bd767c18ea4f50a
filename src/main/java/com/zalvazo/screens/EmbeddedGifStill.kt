package com.zalvazo.screens

import com.zalvazo.media.GiphyClient
import com.zalvazo.net.MessageEmbed

/** Fetches the bytes behind the embed's still URL. */
internal suspend fun fetchEmbeddedGifStill(embed: MessageEmbed): ByteArray =
    GiphyClient.embedded(embed.stillUrl)
