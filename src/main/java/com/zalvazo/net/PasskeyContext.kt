package com.zalvazo.net

/** Which screen is showing a passkey failure, so the one ceremony can say
 *  different things from a different front door. */
enum class PasskeyContext { SignIn, Add }
