package com.zalvazo.screens

/**
 * Everything the add-bucket screen is gathering.
 */
data class StorageForm(
    val provider: StorageProvider = StorageProvider.R2,
    val endpoint: String = "",
    val bucket: String = "",
    val region: String = "",
    val accessKeyId: String = "",
    val secret: String = "",
)
