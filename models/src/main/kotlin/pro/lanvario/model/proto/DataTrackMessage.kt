// Stand-in for the product's protobuf message DataTrackMessage (pbandk style), with only what the SDK uses.
package pro.lanvario.model.proto

import pbandk.Message

/**
 * Envelope for a message on the data track. Its oneof holds exactly one of anchors, trackables, a
 * camera frame, a draw update or a laser update. Shortcut getters exist only for the draw and
 * laser cases.
 */
data class DataTrackMessage(
    val type: Type<*>? = null
) : Message {
    /**
     * Null unless the oneof holds a DrawUpdate, including when type is null.
     */
    val drawUpdate: DrawUpdate? get() = (type as? Type.DrawUpdate)?.value
    val laserUpdate: LaserUpdate? get() = (type as? Type.LaserUpdate)?.value

    sealed class Type<V>(value: V) : Message.OneOf<V>(value) {
        /**
         * Fully qualified because each wrapper shares its simple name with the message it carries.
         */
        class ArAnchors(arAnchors: pro.lanvario.model.proto.ArAnchors) : Type<pro.lanvario.model.proto.ArAnchors>(arAnchors)
        class ArTrackables(arTrackables: pro.lanvario.model.proto.ArTrackables) : Type<pro.lanvario.model.proto.ArTrackables>(arTrackables)
        class CameraFrame(cameraFrame: pro.lanvario.model.proto.CameraFrame) : Type<pro.lanvario.model.proto.CameraFrame>(cameraFrame)
        class DrawUpdate(drawUpdate: pro.lanvario.model.proto.DrawUpdate) : Type<pro.lanvario.model.proto.DrawUpdate>(drawUpdate)
        class LaserUpdate(laserUpdate: pro.lanvario.model.proto.LaserUpdate) : Type<pro.lanvario.model.proto.LaserUpdate>(laserUpdate)
    }

    companion object : Message.Companion<DataTrackMessage>
}
