package com.zalvazo.screens

import com.zalvazo.media.GiphyClient
import com.zalvazo.net.MessageEmbed

/** Fetches the bytes behind the embed's URL. */
internal suspend fun fetchEmbeddedGifUrl(embed: MessageEmbed): ByteArray =
    GiphyClient.embedded(embed.url)
