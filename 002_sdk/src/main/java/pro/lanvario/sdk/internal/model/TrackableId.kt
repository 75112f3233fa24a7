/*
 * Identifies a trackable by its byte value together with its trackable type.
 */
package pro.lanvario.sdk.internal.model

import pbandk.ByteArr
import pro.lanvario.commons.model.proto.room.ar.TrackableType

data class TrackableId(val value: ByteArr, val type: TrackableType)
