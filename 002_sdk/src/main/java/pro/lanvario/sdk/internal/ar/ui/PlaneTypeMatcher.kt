/*
 * Predicate that accepts an ARCore plane when its type matches the plane part of the given
 * trackable definition, via matchesPlaneDefinition.
 */
package pro.lanvario.sdk.internal.ar.ui

import com.google.ar.core.Plane
import pro.lanvario.commons.model.proto.room.ar.TrackableDefinition
import pro.lanvario.sdk.internal.extensions.matchesPlaneDefinition

internal class PlaneTypeMatcher(
        private val trackableDefinition: TrackableDefinition
) : (Plane) -> Boolean {
    override fun invoke(plane: Plane): Boolean =
            plane.type.matchesPlaneDefinition(trackableDefinition.plane)
}
