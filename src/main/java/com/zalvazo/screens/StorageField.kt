/*
 * Each form field a StorageProblem can point at, with its shown label.
 */
package com.zalvazo.screens

enum class StorageField(val label: String) {
    ENDPOINT("Endpoint"),
    BUCKET("Bucket"),
    REGION("Region"),
    ACCESS_KEY("Access key ID"),
    SECRET("Secret access key"),
}
