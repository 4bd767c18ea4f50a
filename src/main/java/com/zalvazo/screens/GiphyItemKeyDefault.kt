/*
 * Key function that returns null for any item it is given.
 */
package com.zalvazo.screens

private object GiphyItemKeyDefault : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
