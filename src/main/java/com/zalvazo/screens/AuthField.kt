package com.zalvazo.screens

/** The field a sign-in error is about, so the screen knows where to put it. */
enum class AuthField { NAME, EMAIL, PASSWORD, WAY_IN }
