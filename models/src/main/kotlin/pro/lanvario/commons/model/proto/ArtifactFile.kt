// The product's protobuf message pro.lanvario.commons.model.proto.ArtifactFile (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

/**
 * ArtifactFile has no fields here, so every instance equals every other and hashes to 0.
 */
class ArtifactFile : Message {
    override fun equals(other: Any?) = other is ArtifactFile
    override fun hashCode() = 0
    override fun toString() = "ArtifactFile()"

    /**
     * Scope compares by number, so the name plays no part in equality.
     */
    sealed class Scope(override val value: Int, override val name: String? = null) : Message.Enum {
        override fun equals(other: Any?) = other is Scope && other.value == value
        override fun hashCode() = value.hashCode()
        override fun toString() = "Scope.${name ?: "UNRECOGNIZED"}(value=$value)"

        object UNSPECIFIED : Scope(0, "UNSPECIFIED")
        object ROOM : Scope(1, "ROOM")
        class UNRECOGNIZED(value: Int) : Scope(value)

        companion object : Message.Enum.Companion<Scope> {
            val values: List<Scope> by lazy { listOf(UNSPECIFIED, ROOM) }
            /**
             * fromValue(0) gives UNSPECIFIED and fromValue(1) gives ROOM. Any other number, such
             * as 5, gives an UNRECOGNIZED(5) that keeps the number.
             */
            override fun fromValue(value: Int) = values.firstOrNull { it.value == value } ?: UNRECOGNIZED(value)
            /**
             * Only the exact names UNSPECIFIED and ROOM match; any other, such as "room", throws
             * IllegalArgumentException.
             */
            override fun fromName(name: String) = values.firstOrNull { it.name == name } ?: throw IllegalArgumentException("No Scope with name: $name")
        }
    }

    companion object : Message.Companion<ArtifactFile>
}
