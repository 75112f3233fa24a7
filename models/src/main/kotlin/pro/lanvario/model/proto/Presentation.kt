// Stand-in for the product's protobuf message Presentation (pbandk style), with only what the SDK uses.
package pro.lanvario.model.proto

import pbandk.Message
import pro.lanvario.commons.model.proto.Transform

/**
 * Attaches an id and an optional transform to one of five presentation kinds chosen by the oneof.
 * Getters unwrap the pick list and text cases. The arrow, measure and 3D model cases need a type
 * check.
 */
data class Presentation(
    val id: String = "",
    val transform: Transform? = null,
    val type: Type<*>? = null
) : Message {
    /**
     * Null when type is null or holds any other case.
     */
    val pickList: PickList.Presentation? get() = (type as? Type.PickList)?.value
    val text: Text.Presentation? get() = (type as? Type.Text)?.value

    sealed class Type<V>(value: V) : Message.OneOf<V>(value) {
        /**
         * Fully qualified since each wrapper hides the same-named top-level type inside Type.
         */
        class Arrow(arrow: pro.lanvario.model.proto.Arrow.Presentation) : Type<pro.lanvario.model.proto.Arrow.Presentation>(arrow)
        class Measure(measure: pro.lanvario.model.proto.Measure.Presentation) : Type<pro.lanvario.model.proto.Measure.Presentation>(measure)
        class Model3d(model3d: pro.lanvario.model.proto.Model3d.Presentation) : Type<pro.lanvario.model.proto.Model3d.Presentation>(model3d)
        class PickList(pickList: pro.lanvario.model.proto.PickList.Presentation) : Type<pro.lanvario.model.proto.PickList.Presentation>(pickList)
        class Text(text: pro.lanvario.model.proto.Text.Presentation) : Type<pro.lanvario.model.proto.Text.Presentation>(text)
    }

    companion object : Message.Companion<Presentation>
}
