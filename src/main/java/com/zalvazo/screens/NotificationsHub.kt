package com.zalvazo.screens

/** The notifications hub's rules, shared by the Home bell and the hub itself. */
object NotificationsHub {
    /** With more than one household in view the bell opens the hub; with one, that home's alerts. */
    fun bellOpensHub(householdCount: Int): Boolean = householdCount > 1
}
