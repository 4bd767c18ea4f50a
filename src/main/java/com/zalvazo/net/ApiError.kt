package com.zalvazo.net

/** An error carrying a status code and a detail message. */
class ApiError(val status: Int, val detail: String) : Exception(detail)
