package com.zalvazo.net

/** A photo read failure carrying its detail text. */
class PhotoReadFailure(val detail: String) : Exception(detail)
