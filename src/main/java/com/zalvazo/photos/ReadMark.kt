package com.zalvazo.photos

import com.zalvazo.components.ChipTone
import com.zalvazo.copy.AssistantCopy
import com.zalvazo.net.LibraryAsset

/**
 * Whether a photo has been read, in a form the screen can show and say.
 */
sealed interface ReadMark {
    /** The server has not reported on this one. */
    data object Unreported : ReadMark

    /** Not read yet. */
    data object Pending : ReadMark

    /** Read, so it can be found by what is in it. [byPhone] means a phone's model read it. */
    data class Understood(val byPhone: Boolean) : ReadMark

    /**
     * Could not be read.
     *
     * It stays in the library, and it cannot be found by what is in it.
     */
    data object Failed : ReadMark

    /** Whether this one has been read. */
    val isRead: Boolean get() = this is Understood

    /** The chip on a thumbnail. */
    val chip: String get() = when (this) {
        Unreported -> "Not reported"
        Pending -> "Not read"
        is Understood -> "Read"
        Failed -> "Could not be read"
    }

    val tone: ChipTone get() = when (this) {
        // Unreported and Pending share a tone, so only the chip text tells them apart.
        Unreported, Pending -> ChipTone.WAITING
        is Understood -> ChipTone.BUSY
        Failed -> ChipTone.STOP
    }

    /** Said about this one, when the person is looking at it. */
    fun detail(assistant: String?): String = when (this) {
        Unreported -> "Not reported by the server yet."
        Pending -> "Not read yet, so it cannot be found by what is in it."
        is Understood -> if (byPhone) {
            "Read on a phone in this household, by the model on that phone."
        } else {
            AssistantCopy.render("Read by {assistant} on the server, because no phone had read it.", assistant)
        }
        Failed -> AssistantCopy.render(
            "{assistant} could not read this one. It is still stored, and it cannot be found by what is in it.",
            assistant,
        )
    }

    companion object {
        /** The mark for an asset, from what the server says of it. */
        fun of(asset: LibraryAsset): ReadMark = of(asset.understoodState, asset.understoodBy)

        /**
         * A null state is Unreported. Any state other than understood or failed, unknown ones
         * included, is Pending. Only "device_model" counts as read by a phone, so a null by means
         * the server.
         */
        fun of(state: String?, by: String?): ReadMark = when (state) {
            null -> Unreported
            "understood" -> Understood(byPhone = by == "device_model")
            "failed" -> Failed
            else -> Pending
        }

        /**
         * How many have been read, out of how many.
         *
         * Null when there are none, or when any one of them is unreported.
         */
        fun coverage(assets: List<LibraryAsset>): Pair<Int, Int>? {
            val marks = assets.map(::of)
            // One unreported asset hides the whole count. Otherwise, 3 read out of 5 gives (3, 5).
            // panel tests for empty first, so a null here shows there as Unreported.
            if (marks.isEmpty() || marks.any { it == Unreported }) return null
            return marks.count { it.isRead } to marks.size
        }

        /** What the library panel shows of reading. */
        fun panel(assets: List<LibraryAsset>): ReadingPanel =
            if (assets.isEmpty()) ReadingPanel.None
            else coverage(assets)?.let { ReadingPanel.Coverage(it.first, it.second) }
                ?: ReadingPanel.Unreported
    }
}
