/*
 * Enumerates the five actions that can be requested on the model download.
 */
package com.zalvazo.vision

enum class ModelAction { DOWNLOAD, RESUME, RETRY, PAUSE, DELETE }
