/*
 * Predicate that accepts an augmented image whose name equals the definition's marker2d file; when
 * marker2d is null, the name is compared with null.
 */
package pro.lanvario.sdk.internal.ar.ui

import com.google.ar.core.AugmentedImage
import pro.lanvario.commons.model.proto.room.ar.TrackableDefinition

internal class TrackableNameMatcher(
        private val trackableDefinition: TrackableDefinition
) : (AugmentedImage) -> Boolean {
    override fun invoke(augmentedImage: AugmentedImage): Boolean =
            (augmentedImage.name == trackableDefinition.marker2d?.file)
}
