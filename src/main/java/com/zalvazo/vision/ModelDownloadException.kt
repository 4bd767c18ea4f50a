/*
 * Carries a failure kind and code; its message is failureText at 0%.
 */
package com.zalvazo.vision

class ModelDownloadException(
    val failure: DownloadFailure,
    val code: Int = 0,
) : Exception(failureText(failure, code, 0))
