// The product's protobuf message pro.lanvario.commons.model.proto.User (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

data class User(
    val sid: String = "",
    val name: String = "",
    val firstName: String = "",
    val email: String = "",
    val phone: String = "",
    val avatar: String = "",
    val expert: Boolean = false,
    val companySid: String = "",
    val externalSid: String = ""
) : Message {
    val avatarUrl: String get() = avatar
    val isExpert: Boolean get() = expert

    companion object : Message.Companion<User>
}
