package com.zalvazo.screens

/** Tri-state value: every entry on, every one off, or a mix. */
public enum class CheckState { ON, OFF, MIXED }
