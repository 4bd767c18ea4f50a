package com.zalvazo.screens

/**
 * The providers we offer, in the order you read them.
 */
enum class StorageProvider(val wire: String, val title: String, val subtitle: String) {
    /**
     * Declaration order is the order shown to the user.
     */
    R2("r2", "Cloudflare R2", "S3-compatible"),
    S3("s3", "Amazon S3", "S3-compatible"),
    B2("b2", "Backblaze B2", "S3-compatible"),
    MINIO("minio", "MinIO", "Your own server");

    companion object {
        /**
         * Exact, case-sensitive match; an unknown wire value gives null.
         */
        fun of(wire: String?): StorageProvider? = entries.firstOrNull { it.wire == wire }
    }
}
