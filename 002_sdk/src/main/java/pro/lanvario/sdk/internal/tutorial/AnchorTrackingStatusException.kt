/*
 * Internal exception whose message records which anchorId got an Error AnchorTrackingStatus; the
 * id is kept only in the message text.
 */
package pro.lanvario.sdk.internal.tutorial

import pro.lanvario.sdk.internal.LanvarioException

internal class AnchorTrackingStatusException(anchorId: String) :
    LanvarioException("AnchorTrackingStatus came back as Error for anchorId: $anchorId")
