// The product's protobuf message pro.lanvario.commons.model.proto.UpdateStreemshotNoteRequest (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

data class UpdateStreemshotNoteRequest(
    val text: String = "",
    val authorSid: String = ""
) : Message {
    companion object : Message.Companion<UpdateStreemshotNoteRequest>
}
