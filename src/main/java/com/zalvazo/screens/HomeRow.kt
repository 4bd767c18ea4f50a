package com.zalvazo.screens

import com.zalvazo.net.Household

/** A Home row with its unread count. */
data class HomeRow(val household: Household, val unread: Int?)
