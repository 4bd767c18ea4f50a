package com.zalvazo.screens

import com.zalvazo.net.AlbumItem

    /**
     * Video playback decisions for the viewer, kept free of any player so they can be tested
     * on their own.
     */
    object AlbumVideo {
        /** A 401 or 403 on playback means the playback URL has expired. */
        fun isExpired(httpStatus: Int?): Boolean = httpStatus == 401 || httpStatus == 403

        /** What to do after a playback error: re-mint and retry up to [MAX_REMINTS], else surface it. */
        enum class Next { REMINT, FAIL }

        /**
         * remints counts re-mints already made: at 0 or 1 a 401/403 re-mints, at 2 it fails. A
         * null or any other status fails at once.
         */
        fun afterError(httpStatus: Int?, remints: Int): Next =
            if (isExpired(httpStatus) && remints < MAX_REMINTS) Next.REMINT else Next.FAIL

        /** Number of re-mints allowed before giving up instead of retrying forever. */
        const val MAX_REMINTS = 2

        /** Normalized video MIME type (trimmed, lowercased) or null for a non-video. */
        fun mimeType(item: AlbumItem): String? {
            // " Video/MP4" becomes "video/mp4".
            val m = item.mimeType.trim().lowercase()
            return if (m.startsWith("video/")) m else null
        }

        /** What an opened viewer item shows, in priority order. A failed load always yields
         *  [Content.FAILED] rather than staying in [Content.LOADING]. */
        enum class Content { FAILED, VIDEO, ANIMATED, PICTURE, LOADING }

        fun content(
            isVideo: Boolean,
            failed: Boolean,
            hasVideoUrl: Boolean,
            isCurrent: Boolean,
            hasAnimation: Boolean,
            hasPicture: Boolean,
        ): Content =
            when {
                // Checked first so a failure wins even when a picture is present.
                failed -> Content.FAILED
                // A video without a URL, or one that is not the current page, falls through to its
                // animation or picture.
                isVideo && hasVideoUrl && isCurrent -> Content.VIDEO
                hasAnimation -> Content.ANIMATED
                hasPicture -> Content.PICTURE
                else -> Content.LOADING
            }
    }
