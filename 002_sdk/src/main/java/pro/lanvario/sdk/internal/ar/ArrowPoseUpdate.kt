/*
 * Holds a new pose together with an AR anchor request.
 */
package pro.lanvario.sdk.internal.ar

import pro.lanvario.commons.model.proto.Pose
import pro.lanvario.model.proto.WallItem

data class ArrowPoseUpdate(
        val newPose: Pose,
        val anchorRequest: WallItem.ArAnchorRequest
)
