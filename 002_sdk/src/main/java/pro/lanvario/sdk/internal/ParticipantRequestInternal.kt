/*
 * Parcelable internal form of a participant request, built either from a public request or from a
 * received invitation.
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
): Parcelable {

    companion object {
        fun fromParticipantRequest(participantRequest: Lanvario.ParticipantRequest): ParticipantRequestInternal {
            // Public requests always mark the remote id as an external user id.
            return ParticipantRequestInternal(participantRequest.remoteUserId, true, participantRequest.sessionConfig)
        }

        fun fromInvitation(invitation: Invitation): ParticipantRequestInternal {
            // Invitations use the sender's id as non-external, with REMOTE_PRO config.
            return ParticipantRequestInternal(invitation.fromUserSid, false, Lanvario.SessionConfig.REMOTE_PRO)
        }
    }

}
