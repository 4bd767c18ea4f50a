package com.zalvazo.photos

/** The small version of one photo, with its pixel dimensions. */
class BrowseCopy(val data: ByteArray, val width: Int, val height: Int)
