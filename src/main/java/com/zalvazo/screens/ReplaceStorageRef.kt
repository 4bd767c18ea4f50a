/*
 * Adapts the model's replace call into a plain no-argument function object.
 */
package com.zalvazo.screens

class ReplaceStorageRef(private val receiver: StorageViewModel) : () -> Unit {
    override operator fun invoke() {
        receiver.replace()
    }
}
