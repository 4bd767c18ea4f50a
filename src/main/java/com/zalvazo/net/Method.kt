package com.zalvazo.net

/**
 * HTTP verb of a request, with its wire name.
 *
 * [requiresBody] marks the verbs that must carry a body on the wire; the
 * client sends an empty one when the caller has none.
 */
enum class Method(val wire: String, val requiresBody: Boolean) {
    GET("GET", false),
    POST("POST", true),
    PUT("PUT", true),
    PATCH("PATCH", true),
    DELETE("DELETE", false),
}
