package com.zalvazo.screens

/** Whose destination is in use, with the chip text shown for it. */
enum class DestinationState(val chip: String) {
    OPERATOR("Zalvazo's"),
    /**
     * Configured but not yet verified, per DestinationsViewModel.stateOf.
     */
    UNVERIFIED("Not verified"),
    OWN("Yours"),
}
