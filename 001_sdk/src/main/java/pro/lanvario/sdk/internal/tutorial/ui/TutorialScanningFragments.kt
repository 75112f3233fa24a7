/*
 * Builds the argument bundle for scanning fragments and checks that the anchor's trackable type
 * matches T before storing the anchor.
 */
package pro.lanvario.sdk.internal.tutorial.ui

import android.os.Bundle
import pro.lanvario.commons.model.proto.room.ar.TrackableDefinition
import pro.lanvario.model.proto.TutorialAnchor
import pro.lanvario.sdk.internal.extensions.putProto

internal inline fun <reified T : TrackableDefinition.Type<*>> buildBundle(
    anchor: TutorialAnchor
): Bundle {
    return Bundle().apply {
        // A null trackable also fails this check, and require throws IllegalArgumentException
        // naming the expected type.
        require(anchor.trackable?.type is T) {
            "TutorialScanningViewModel requires anchors of type: ${T::class.java.simpleName}"
        }
        putProto("pro.lanvario.sdk.ARG_TUTORIAL_ANCHOR", anchor)
    }
}
