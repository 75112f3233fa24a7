/*
 * Error raised when an anchor's tracking status reports Error, carrying the anchor id.
 */
package pro.lanvario.sdk.internal.ar

import pro.lanvario.sdk.internal.LanvarioException

class AnchorTrackingStatusException(anchorId: String) :
        LanvarioException("AnchorTrackingStatus came back as Error for anchorId: $anchorId")
