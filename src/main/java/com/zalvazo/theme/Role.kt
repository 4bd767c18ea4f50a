package com.zalvazo.theme

// The colour roles a chrome mode resolves to a colour.
enum class Role { GROUND, RAISED, LINE, TEXT, TEXT2, TEXT3, ACCENT, ACCENT_TEXT, ACCENT_SOLID, ON_ACCENT, CHIP_FILL, COLLAR, SAFE, DANGER }
