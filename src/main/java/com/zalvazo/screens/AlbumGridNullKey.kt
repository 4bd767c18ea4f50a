package com.zalvazo.screens

// Gives no value for any item.
object AlbumGridNullKey : (Any?) -> Nothing? {
  /**
   * Nothing? admits only null, so this fits any nullable result type.
   */
  override fun invoke(item: Any?): Nothing? = null
}
