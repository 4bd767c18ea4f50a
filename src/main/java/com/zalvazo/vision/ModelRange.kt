/*
 * Builds an HTTP Range header for resuming a partial download. It then checks the server's reply
 * to decide whether to append to the partial file or restart it.
 */
package com.zalvazo.vision

object ModelRange {
    /**
     * Offset 0 gives null, so a fresh download sends no Range header.
     */
    fun header(offset: Long): String? = if (offset > 0) "bytes=$offset-" else null

    @Throws(ModelDownloadException::class)
    fun answer(offset: Long, status: Int, contentRange: String?, total: Long): RangeAnswer = when (status) {
        // A 200 reply carries the whole body, so the partial data is discarded.
        200 -> RangeAnswer.RESTART
        206 -> {
            val match = Regex("""bytes (\d+)-(\d+)/(\d+)""").matchEntire(contentRange?.trim().orEmpty())
                ?: throw ModelDownloadException(DownloadFailure.SERVER, status)
            val (first, last, size) = match.destructured
            // With offset 1000 and total 5000, only "bytes 1000-4999/5000" passes.
            val correct = first.toLong() == offset && last.toLong() == total - 1 && size.toLong() == total
            if (!correct) throw ModelDownloadException(DownloadFailure.SERVER, status)
            RangeAnswer.APPEND
        }
        else -> throw ModelDownloadException(DownloadFailure.SERVER, status)
    }
}
