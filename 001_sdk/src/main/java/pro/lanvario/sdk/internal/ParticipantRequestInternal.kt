/*
 * Parcelable description of a remote participant to connect to, created by one of two factories;
 * remoteUserIdIsExternalUserId tells which kind of id remoteUserId holds.
 */
package pro.lanvario.sdk.internal

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

import pro.lanvario.commons.model.proto.Invitation
import pro.lanvario.sdk.Lanvario

@Parcelize
internal data class ParticipantRequestInternal(
    val remoteUserId: String,
    val remoteUserIdIsExternalUserId: Boolean = false,
    val sessionConfig: Lanvario.SessionConfig
) : Parcelable {
    companion object {
        /**
         * Ids from the public ParticipantRequest are flagged as external user ids.
         */
        fun fromParticipantRequest(participantRequest: Lanvario.ParticipantRequest) =
            ParticipantRequestInternal(
                participantRequest.remoteUserId,
                remoteUserIdIsExternalUserId = true,
                sessionConfig = participantRequest.sessionConfig
            )
        /**
         * Takes the Invitation's fromUserSid, flagged as not external, with the given config.
         */
        fun fromInvitation(invitation: Invitation, sessionConfig: Lanvario.SessionConfig) =
            ParticipantRequestInternal(
                invitation.fromUserSid,
                remoteUserIdIsExternalUserId = false,
                sessionConfig = sessionConfig
            )
    }
}
