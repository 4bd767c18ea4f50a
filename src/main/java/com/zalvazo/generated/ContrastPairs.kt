package com.zalvazo.generated

// GENERATED. Do not edit by hand.
object ContrastPairs {
    val floors: Map<String, Double> = mapOf(
        "text" to 4.5,
        "large" to 3.0,
        "icon" to 3.0,
    )

    val all: List<Pair> = listOf(
        Pair(
            fg = "text",
            bg = "ground",
            use = "text",
            modes = listOf(
                "household",
                "chat",
            ),
        ),
        Pair(
            fg = "text",
            bg = "raised",
            use = "text",
            modes = listOf(
                "household",
                "chat",
            ),
        ),
        Pair(
            fg = "text",
            bg = "chipFill",
            use = "text",
            modes = listOf(
                "household",
                "chat",
            ),
        ),
        Pair(
            fg = "text2",
            bg = "ground",
            use = "text",
            modes = listOf(
                "household",
                "chat",
            ),
        ),
        Pair(
            fg = "text2",
            bg = "raised",
            use = "text",
            modes = listOf(
                "household",
                "chat",
            ),
        ),
        Pair(
            fg = "text2",
            bg = "chipFill",
            use = "text",
            modes = listOf(
                "household",
                "chat",
            ),
        ),
        Pair(
            fg = "text3",
            bg = "ground",
            use = "text",
            modes = listOf(
                "household",
                "chat",
            ),
        ),
        Pair(
            fg = "text3",
            bg = "raised",
            use = "text",
            modes = listOf(
                "household",
                "chat",
            ),
        ),
        Pair(
            fg = "accentText",
            bg = "ground",
            use = "text",
            modes = listOf(
                "household",
                "chat",
            ),
        ),
        Pair(
            fg = "accentText",
            bg = "raised",
            use = "text",
            modes = listOf(
                "household",
                "chat",
            ),
        ),
        Pair(
            fg = "accentText",
            bg = "chipFill",
            use = "text",
            modes = listOf(
                "household",
                "chat",
            ),
        ),
        Pair(
            fg = "onAccent",
            bg = "accentSolid",
            use = "text",
            modes = listOf(
                "household",
                "chat",
            ),
        ),
        Pair(
            fg = "danger",
            bg = "ground",
            use = "text",
            modes = listOf(
                "household",
                "chat",
            ),
        ),
        Pair(
            fg = "danger",
            bg = "raised",
            use = "text",
            modes = listOf(
                "household",
                "chat",
            ),
        ),
        Pair(
            fg = "safe",
            bg = "raised",
            use = "text",
            modes = listOf(
                "household",
                "chat",
            ),
        ),
        Pair(
            fg = "safe",
            bg = "ground",
            use = "icon",
            modes = listOf(
                "household",
                "chat",
            ),
        ),
        Pair(
            fg = "accent",
            bg = "ground",
            use = "icon",
            modes = listOf(
                "household",
                "chat",
            ),
        ),
        Pair(
            fg = "accent",
            bg = "raised",
            use = "icon",
            modes = listOf(
                "household",
                "chat",
            ),
        ),
        Pair(
            fg = "accent",
            bg = "chipFill",
            use = "icon",
            modes = listOf(
                "household",
                "chat",
            ),
        ),
        Pair(
            fg = "collar",
            bg = "accentSolid",
            use = "icon",
            modes = listOf(
                "household",
            ),
        ),
    )

    data class Pair(
        val fg: String,
        val bg: String,
        val use: String,
        val modes: List<String>,
    )
}
