package com.zalvazo.net

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * Optional name and address details of a person. Every field may be absent, and absent
 * fields are still written out as null when serialised.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class PersonDetails(
    @EncodeDefault val givenName: String? = null,
    @EncodeDefault val middleName: String? = null,
    @EncodeDefault val familyName: String? = null,
    /** Free text, not an enumeration. */
    @EncodeDefault val gender: String? = null,
    @EncodeDefault val addressLine1: String? = null,
    @EncodeDefault val addressLine2: String? = null,
    @EncodeDefault val locality: String? = null,
    @EncodeDefault val region: String? = null,
    @EncodeDefault val postalCode: String? = null,
    @EncodeDefault val country: String? = null,
) {
    /** True when every field is absent. */
    val isEmpty: Boolean get() = Field.entries.all { get(it) == null }

    /** One field, by enum, so the form binds to a single state bag without a `when` at each site. */
    operator fun get(field: Field): String? = when (field) {
        Field.GIVEN_NAME -> givenName
        Field.MIDDLE_NAME -> middleName
        Field.FAMILY_NAME -> familyName
        Field.GENDER -> gender
        Field.ADDRESS_LINE1 -> addressLine1
        Field.ADDRESS_LINE2 -> addressLine2
        Field.LOCALITY -> locality
        Field.REGION -> region
        Field.POSTAL_CODE -> postalCode
        Field.COUNTRY -> country
    }

    /** A copy with one field replaced. */
    fun with(field: Field, value: String?): PersonDetails {
        // Both this and get must cover every Field, because isEmpty and normalised walk all
        // entries. A new constant without branches here fails to compile.
        return when (field) {
            Field.GIVEN_NAME -> copy(givenName = value)
            Field.MIDDLE_NAME -> copy(middleName = value)
            Field.FAMILY_NAME -> copy(familyName = value)
            Field.GENDER -> copy(gender = value)
            Field.ADDRESS_LINE1 -> copy(addressLine1 = value)
            Field.ADDRESS_LINE2 -> copy(addressLine2 = value)
            Field.LOCALITY -> copy(locality = value)
            Field.REGION -> copy(region = value)
            Field.POSTAL_CODE -> copy(postalCode = value)
            Field.COUNTRY -> copy(country = value)
        }
    }

    /** Every field trimmed and blanks dropped. */
    fun normalised(): PersonDetails = Field.entries.fold(this) { details, field ->
        details.with(field, wireValue(details[field]))
    }

    /** The fields over their [Field.maximum] once normalised. */
    fun overlongFields(): List<Field> {
        val candidate = normalised()
        // The limit is checked after trimming, so surrounding spaces never count, and a blank
        // field, being null once normalised, is never overlong. For example, "  Ann  " measures 3.
        return Field.entries.filter { candidate[it]?.let { value -> measure(value) > it.maximum } == true }
    }

    enum class Field(
        /** Maximum codepoints. */
        val maximum: Int,
    ) {
        /**
         * Limits count codepoints, so 200 codepoints may need up to 400 UTF-16 units when every
         * character lies outside the Basic Multilingual Plane.
         */
        GIVEN_NAME(200),
        MIDDLE_NAME(200),
        FAMILY_NAME(200),
        GENDER(100),
        ADDRESS_LINE1(300),
        ADDRESS_LINE2(300),
        LOCALITY(120),
        REGION(120),
        POSTAL_CODE(120),
        COUNTRY(120);

        companion object {
            /**
             * Each access builds a new list. These two lists plus GENDER cover every entry exactly
             * once.
             */
            val nameParts: List<Field> get() = listOf(GIVEN_NAME, MIDDLE_NAME, FAMILY_NAME)

            val addressParts: List<Field> get() = listOf(
                ADDRESS_LINE1, ADDRESS_LINE2, LOCALITY, REGION, POSTAL_CODE, COUNTRY,
            )
        }
    }

    /**
     * wireValue maps null, "" and "   " to null, and " x " to "x".
     */
    companion object {
        /** Trimmed, or null when nothing is left. */
        fun wireValue(typed: String?): String? = typed?.trim()?.takeIf { it.isNotEmpty() }

        /** Codepoints rather than UTF-16 units. */
        fun measure(value: String): Int = value.codePointCount(0, value.length)
    }
}
