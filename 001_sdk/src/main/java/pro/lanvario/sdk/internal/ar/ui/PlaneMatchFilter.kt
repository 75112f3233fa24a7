/*
 * Predicate that keeps an ARCore Plane only when its type matches the plane part of the given
 * TrackableDefinition, as judged by matchesPlaneDefinition.
 */
package pro.lanvario.sdk.internal.ar.ui

import com.google.ar.core.Plane
import pro.lanvario.commons.model.proto.room.ar.TrackableDefinition
import pro.lanvario.sdk.internal.ar.matchesPlaneDefinition

internal class PlaneMatchFilter(private val trackableDefinition: TrackableDefinition) : (Plane) -> Boolean {
    override fun invoke(it: Plane): Boolean {
        return it.type.matchesPlaneDefinition(trackableDefinition.plane)
    }
}
