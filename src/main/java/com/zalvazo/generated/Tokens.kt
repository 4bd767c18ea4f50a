/*
 * Holds fixed design values as constants: two colour sets with one shared shape, corner radii, a
 * spacing scale, a minimum hit size, text steps and per-platform font names. Nothing is computed
 * here. A TypeStep's family holds "display" or "body", which match the NativeFont field names, so
 * a step's font face comes from pairing it with iosFont or androidFont.
 */
package com.zalvazo.generated

object Tokens {
    const val sourceDigest = "914d614f761540b8"
    const val sourceHash = "8c66111384083c3806e4a08ae15744574300a3ee65ca35be14eced38c9782bc1"

    data class ModeColors(
        val ground: Long,
        val raised: Long,
        val line: Long,
        val text: Long,
        val text2: Long,
        val text3: Long,
        val accent: Long,
        val accentText: Long,
        val accentSolid: Long,
        val onAccent: Long,
        val chipFill: Long,
        val collar: Long,
        val safe: Long,
        val danger: Long,
    )

    /**
     * Arguments are positional in field order, so 0xFCF2E3L is ground and 0x6C2D08L is danger;
     * reordering ModeColors fields silently swaps colour roles.
     */
    val household = ModeColors(0xFCF2E3L, 0xFFFBF2L, 0xE0CEB9L, 0x3A261CL, 0x674B3CL, 0x806652L, 0xBB672CL, 0x874723L, 0x874723L, 0xFFFBF2L, 0xF2DFBCL, 0xD9AC5EL, 0x4E7F50L, 0x6C2D08L)
    val chat = ModeColors(0x1F130CL, 0x2D1E16L, 0x45332AL, 0xEFE7DBL, 0xA99483L, 0xA99483L, 0xE98A35L, 0xE98A35L, 0xE98A35L, 0x1F130CL, 0x35241CL, 0xD9AC5EL, 0x81B482L, 0xF1C595L)

    data class Radius(val card: Double, val inner: Double, val chip: Double, val pill: Double)
    val radius = Radius(18.0, 14.0, 10.0, 999.0)

    data class Space(val s1: Double, val s2: Double, val s3: Double, val s4: Double, val s5: Double, val s6: Double)
    /**
     * Steps grow by 4 up to s5, but s6 jumps by 6.
     */
    val space = Space(4.0, 8.0, 12.0, 16.0, 20.0, 26.0)

    const val HIT_MIN = 44.0

    data class TypeStep(
        val size: Double,
        val lineHeight: Double,
        val weight: String,
        val tracking: Double,
        val family: String,
        val uppercase: Boolean,
    )
    /**
     * Weight is kept as a string; eyebrow is the only step with uppercase set.
     */
    val display = TypeStep(34.0, 37.0, "500", 0.0, "display", false)
    val displaySm = TypeStep(21.0, 28.0, "500", 0.0, "display", false)
    val title = TypeStep(16.0, 20.0, "600", -0.24, "body", false)
    val body = TypeStep(15.0, 22.0, "400", -0.15, "body", false)
    val bodySm = TypeStep(13.0, 19.0, "400", 0.0, "body", false)
    val label = TypeStep(13.0, 19.0, "600", 0.0, "body", false)
    val caption = TypeStep(11.5, 16.0, "400", 0.0, "body", false)
    val eyebrow = TypeStep(10.0, 12.0, "700", 1.7, "body", true)

    // Platform font families.
    data class NativeFont(val display: String, val body: String)
    val iosFont = NativeFont("Iowan Old Style", "Avenir Next")
    val androidFont = NativeFont("Newsreader", "Figtree")
}
