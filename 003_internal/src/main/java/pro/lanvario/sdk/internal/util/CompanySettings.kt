/*
 * Defines two string constants in a companion object, each value matching its own name.
 */
package pro.lanvario.sdk.internal.util

class CompanySettings {

    companion object{
        val CUSTOMER_TS_AND_CS_URL = "CUSTOMER_TS_AND_CS_URL"
        val CUSTOMER_PRIVACY_POLICY_URL = "CUSTOMER_PRIVACY_POLICY_URL"
    }

}
