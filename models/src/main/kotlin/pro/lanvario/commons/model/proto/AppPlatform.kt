// The product's protobuf enum pro.lanvario.commons.model.proto.AppPlatform (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

/**
 * Equality and hash go by value alone, so two UNRECOGNIZED instances with the same number are
 * equal, and UNRECOGNIZED(1) equals ANDROID.
 */
sealed class AppPlatform(override val value: Int, override val name: String? = null) : Message.Enum {
    override fun equals(other: Any?) = other is AppPlatform && other.value == value
    override fun hashCode() = value.hashCode()
    override fun toString() = "AppPlatform.${name ?: "UNRECOGNIZED"}(value=$value)"

    object UNSPECIFIED : AppPlatform(0, "UNSPECIFIED")
    object ANDROID : AppPlatform(1, "ANDROID")
    class UNRECOGNIZED(value: Int) : AppPlatform(value)

    companion object : Message.Enum.Companion<AppPlatform> {
        val values: List<AppPlatform> by lazy { listOf(UNSPECIFIED, ANDROID) }
        /**
         * An unknown number is kept rather than rejected: fromValue(7) gives UNRECOGNIZED(7),
         * which prints as AppPlatform.UNRECOGNIZED(value=7).
         */
        override fun fromValue(value: Int) = values.firstOrNull { it.value == value } ?: UNRECOGNIZED(value)
        /**
         * Unlike fromValue, fromName throws on any name that is not in values.
         */
        override fun fromName(name: String) = values.firstOrNull { it.name == name } ?: throw IllegalArgumentException("No AppPlatform with name: $name")
    }
}
