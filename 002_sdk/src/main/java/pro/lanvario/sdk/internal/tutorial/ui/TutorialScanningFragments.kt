package pro.lanvario.sdk.internal.tutorial.ui

import android.os.Bundle
import pro.lanvario.commons.model.proto.room.ar.TrackableDefinition
import pro.lanvario.model.proto.TutorialAnchor
import pro.lanvario.sdk.internal.extensions.putProto

/**
 * Builds the fragment arguments for [anchor], requiring its trackable to be of type [T].
 */
internal inline fun <reified T : TrackableDefinition.Type<*>> buildBundle(anchor: TutorialAnchor): Bundle {
    return Bundle().apply {
        // A missing trackable is also rejected, because null is never an instance of T, so a bad
        // anchor fails here.
        if (anchor.trackable?.type !is T) {
            throw IllegalArgumentException("TutorialScanningViewModel requires anchors of type: " +
                    "${T::class.java.simpleName}")
        }
        putProto("pro.lanvario.sdk.ARG_TUTORIAL_ANCHOR", anchor)
    }
}
