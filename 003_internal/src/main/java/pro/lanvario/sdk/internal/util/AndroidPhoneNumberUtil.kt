/*
 * Implements PhoneNumberUtil by passing the number, possibly null, straight to Android's
 * PhoneNumberUtils global-number check.
 */
package pro.lanvario.sdk.internal.util

import android.telephony.PhoneNumberUtils

class AndroidPhoneNumberUtil : PhoneNumberUtil {
    override fun isGlobalPhoneNumber(phoneNumber: String?): Boolean =
        PhoneNumberUtils.isGlobalPhoneNumber(phoneNumber)
}
