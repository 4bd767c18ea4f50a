/*
 * Five sign-in method states, each carrying a lowercase wire string.
 */
package com.zalvazo.screens

enum class SignInMethodsState(val wire: String) {
    LOADING("loading"),
    EMPTY("empty"),
    POPULATED("populated"),
    ADDING("adding"),
    ERROR("error");
}
