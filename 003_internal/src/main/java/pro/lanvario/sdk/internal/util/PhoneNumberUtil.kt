/*
 * Declares a phone-number check on a nullable string, implemented by AndroidPhoneNumberUtil.
 */
package pro.lanvario.sdk.internal.util

interface PhoneNumberUtil {
    fun isGlobalPhoneNumber(phoneNumber: String?): Boolean
}
