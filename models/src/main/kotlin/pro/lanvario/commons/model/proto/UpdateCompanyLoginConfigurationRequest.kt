// The product's protobuf message pro.lanvario.commons.model.proto.UpdateCompanyLoginConfigurationRequest (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

/**
 * Carries an oidcIssuer string and a password-grant setting. Both default to empty values, the
 * grant to UNSPECIFIED via fromValue(0).
 */
data class UpdateCompanyLoginConfigurationRequest(
    val oidcIssuer: String = "",
    val passwordGrant: PasswordGrant = PasswordGrant.fromValue(0)
) : Message {
    /**
     * Only two numbers are known: 0 for UNSPECIFIED and 1 for DO_NOTHING. Any other number given
     * to fromValue survives as UNRECOGNIZED carrying that number, so it can be passed on
     * unchanged.
     */
    sealed class PasswordGrant(override val value: Int, override val name: String? = null) : Message.Enum {
        override fun equals(other: Any?) = other is PasswordGrant && other.value == value
        override fun hashCode() = value.hashCode()
        override fun toString() = "PasswordGrant.${name ?: "UNRECOGNIZED"}(value=$value)"

        object UNSPECIFIED : PasswordGrant(0, "UNSPECIFIED")
        object DO_NOTHING : PasswordGrant(1, "DO_NOTHING")
        class UNRECOGNIZED(value: Int) : PasswordGrant(value)

        companion object : Message.Enum.Companion<PasswordGrant> {
            val values: List<PasswordGrant> by lazy { listOf(UNSPECIFIED, DO_NOTHING) }
            override fun fromValue(value: Int) = values.firstOrNull { it.value == value } ?: UNRECOGNIZED(value)
            /**
             * An unknown name throws IllegalArgumentException naming it, e.g. "No PasswordGrant
             * with name: NONE".
             */
            override fun fromName(name: String) = values.firstOrNull { it.name == name } ?: throw IllegalArgumentException("No PasswordGrant with name: $name")
        }
    }

    companion object : Message.Companion<UpdateCompanyLoginConfigurationRequest>
}
