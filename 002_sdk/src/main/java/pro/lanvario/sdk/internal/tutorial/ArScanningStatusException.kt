/*
 * Internal exception whose message names the wallItemId that an Error ArScanningStatus responded
 * to; no id property is kept.
 */
package pro.lanvario.sdk.internal.tutorial

import pro.lanvario.sdk.internal.LanvarioException

internal class ArScanningStatusException(inResponseToWallItemId: String) :
    LanvarioException("ArScanningStatus came back as Error for wallItemId: $inResponseToWallItemId")
