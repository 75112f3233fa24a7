/*
 * Holds a remote user together with a status that can be reassigned in place.
 */
package pro.lanvario.sdk.internal.model

import pro.lanvario.commons.model.proto.User

data class RemoteUser(
  val remoteUserSid: String,
  var remoteUserStatus: RemoteUserStatus,
  val user: User,
  val roomInvitationSid: String? = "",
)
