// Stand-in for the product's protobuf message Model3d (pbandk style), with only what the SDK uses.
package pro.lanvario.model.proto

import pbandk.Message

/**
 * Groups the 3D model content types. The Item names the model file, and the Presentation
 * optionally carries animation settings. Callers can read those settings through orDefault instead
 * of checking for null.
 */
class Model3d : Message {
    override fun equals(other: Any?) = other is Model3d
    override fun hashCode() = 0
    override fun toString() = "Model3d()"

    data class Animation(
        val autoStart: Boolean = false,
        val runCount: Int = 0,
        val animationIndex: Int = 0,
        val delayMs: Int = 0,
        val durationMs: Int = 0
    ) : Message {
        companion object : Message.Companion<Animation> {
            /**
             * One shared all-default Animation: autoStart false and every count and time 0.
             */
            val defaultInstance: Animation by lazy { Animation() }
        }
    }

    data class Item(
        val file: String = ""
    ) : Message {
        companion object : Message.Companion<Item>
    }

    data class Presentation(
        val animation: Animation? = null
    ) : Message {
        companion object : Message.Companion<Presentation>
    }

    companion object : Message.Companion<Model3d>
}

/**
 * Returns the receiver when set and the shared default otherwise, so
 * presentation.animation.orDefault().runCount is 0 when no animation was sent.
 */
fun Model3d.Animation?.orDefault() = this ?: Model3d.Animation.defaultInstance
