package com.zalvazo.screens

/** A plain reason, and the one field it is about, if any. */
data class StorageProblem(val field: StorageField?, val message: String)
