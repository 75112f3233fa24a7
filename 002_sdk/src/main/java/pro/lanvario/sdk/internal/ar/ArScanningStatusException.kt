/*
 * Error raised when AR scanning status reports Error for a given wall item id.
 */
package pro.lanvario.sdk.internal.ar

import pro.lanvario.sdk.internal.LanvarioException

class ArScanningStatusException(inResponseToWallItemId: String) :
        LanvarioException("ArScanningStatus came back as Error for wallItemId: $inResponseToWallItemId")
