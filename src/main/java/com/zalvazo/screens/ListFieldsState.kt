package com.zalvazo.screens

import com.zalvazo.net.ListField

/** State of the list's field form. */
sealed interface ListFieldsState {
    /**
     * Each state returns its own fixed string, and no two states share one.
     */
    val name: String

    /** The list's fields; empty unless the state carries them. */
    val fields: List<ListField> get() = emptyList()

    /** The fields are not available. */
    data object Unavailable : ListFieldsState {
        override val name = "unavailable"
    }

    /** The fields read failed. */
    data class Error(val message: String) : ListFieldsState {
        override val name = "error"
    }

    /** The fields are loading. */
    data object Loading : ListFieldsState {
        override val name = "loading"
    }

    /** The list has no fields. */
    data object Empty : ListFieldsState {
        /**
         * Carries no fields, so fields here falls back to the empty default list.
         */
        override val name = "empty"
    }

    /** A save is in flight. */
    data class Saving(override val fields: List<ListField>) : ListFieldsState {
        /**
         * Keeps the fields during a save, so they stay readable while it runs.
         */
        override val name = "saving"
    }

    /** The fields are shown without editing. */
    data class ReadOnly(override val fields: List<ListField>) : ListFieldsState {
        override val name = "readOnly"
    }

    /** The fields are loaded and editable. */
    data class Populated(override val fields: List<ListField>) : ListFieldsState {
        override val name = "populated"
    }
}
