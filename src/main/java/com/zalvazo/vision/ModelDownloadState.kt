/*
 * Maps each download failure kind to a message. Only NETWORK uses the percent and only SERVER uses
 * the code, so SERVER with code 503 reads "refused the request (503)".
 */
package com.zalvazo.vision

fun failureText(failure: DownloadFailure, code: Int, percent: Int): String = when (failure) {
    DownloadFailure.UNSUPPORTED -> "This device cannot run the local vision model."
    DownloadFailure.SPACE -> "Free at least 8 GB before downloading the model."
    DownloadFailure.NETWORK -> "The connection dropped. Retry to continue from $percent%."
    DownloadFailure.VERIFICATION -> "The download did not match the verified model. Download it again."
    DownloadFailure.SERVER -> "The download server refused the request ($code). Try again later."
}
