// Stand-in for the product's protobuf message CatalogItem (pbandk style), with only what the SDK uses.
package pro.lanvario.model.proto

import pbandk.Message

/**
 * Describes one catalog entry: its id, three display flags and a oneof naming which of seven
 * content kinds it holds. No shortcut getters are defined, so callers check the Type subclass to
 * reach the payload.
 */
data class CatalogItem(
    val id: String = "",
    val billboard: Boolean = false,
    val onCamera: Boolean = false,
    val onGlass: Boolean = false,
    val type: Type<*>? = null
) : Message {
    /**
     * At most one case is held at a time, and type is null when none was set.
     */
    sealed class Type<V>(value: V) : Message.OneOf<V>(value) {
        /**
         * Each wrapper names its payload fully qualified, because inside Type its own simple name
         * would resolve to the wrapper rather than the message.
         */
        class Arrow(arrow: pro.lanvario.model.proto.Arrow.Item) : Type<pro.lanvario.model.proto.Arrow.Item>(arrow)
        class Image2d(image2d: pro.lanvario.model.proto.Image2d.Item) : Type<pro.lanvario.model.proto.Image2d.Item>(image2d)
        class Measure(measure: pro.lanvario.model.proto.Measure.Item) : Type<pro.lanvario.model.proto.Measure.Item>(measure)
        class Model3d(model3d: pro.lanvario.model.proto.Model3d.Item) : Type<pro.lanvario.model.proto.Model3d.Item>(model3d)
        class Movie2d(movie2d: pro.lanvario.model.proto.Movie2d.Item) : Type<pro.lanvario.model.proto.Movie2d.Item>(movie2d)
        class PickList(pickList: pro.lanvario.model.proto.PickList.Item) : Type<pro.lanvario.model.proto.PickList.Item>(pickList)
        class Text(text: pro.lanvario.model.proto.Text.Item) : Type<pro.lanvario.model.proto.Text.Item>(text)
    }

    companion object : Message.Companion<CatalogItem>
}
