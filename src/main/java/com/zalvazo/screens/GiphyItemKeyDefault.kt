package com.zalvazo.screens

/**
 * Always yields null, whatever the argument, so no item gets a key.
 */
private object GiphyItemKeyDefault : (Any?) -> Any? { override fun invoke(p1: Any?): Any? = null }
