/*
 * Converts ThreadMember to and from the wire: encoding always writes the object form through the
 * private Shape class, while decoding accepts a JSON string as the person id or an object with
 * personId and name. Decoders that are not JSON are read as a plain string.
 */
package com.zalvazo.net

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive

object ThreadMemberSerializer : KSerializer<ThreadMember> {
    @Serializable private data class Shape(val personId: String? = null, val name: String? = null)

    override val descriptor = SerialDescriptor("ThreadMember", Shape.serializer().descriptor)

    override fun serialize(encoder: Encoder, value: ThreadMember) =
        encoder.encodeSerializableValue(Shape.serializer(), Shape(value.personId, value.name))

    override fun deserialize(decoder: Decoder): ThreadMember {
        // A bare string is taken as the person id.
        val json = decoder as? JsonDecoder ?: return ThreadMember(personId = decoder.decodeString())
        /**
         * Reads the whole element first so its kind can be checked; for example, "p1" becomes
         * ThreadMember(personId = "p1", name = null).
         */
        return when (val element = json.decodeJsonElement()) {
            is JsonPrimitive -> ThreadMember(personId = element.content)
            else -> json.json.decodeFromJsonElement(Shape.serializer(), element).let {
                ThreadMember(it.personId, it.name)
            }
        }
    }
}
