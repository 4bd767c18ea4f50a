/*
 * Three levels of photo library access: none, limited or full.
 */
package com.zalvazo.photos

enum class LibraryGrant { NONE, LIMITED, FULL }
