/*
 * Carries an incoming call's caller, room and invitation identifiers as a Parcelable, so Android
 * can pass it between components.
 */
package pro.lanvario.sdk.internal.telecom

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class IncomingCallInfo(
    val callerSid: String,
    val callerUserName: String,
    val callerAvatarUrl: String,
    val roomSid: String,
    val roomInvitationSid: String,
    val answeredFrom: AnsweredFrom? = null
) : Parcelable
