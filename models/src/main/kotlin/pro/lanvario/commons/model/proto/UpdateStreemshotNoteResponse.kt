// The product's protobuf message pro.lanvario.commons.model.proto.UpdateStreemshotNoteResponse (pbandk style), with only what the SDK uses.
package pro.lanvario.commons.model.proto

import pbandk.Message

class UpdateStreemshotNoteResponse : Message {
    override fun equals(other: Any?) = other is UpdateStreemshotNoteResponse
    override fun hashCode() = 0
    override fun toString() = "UpdateStreemshotNoteResponse()"

    companion object : Message.Companion<UpdateStreemshotNoteResponse>
}
