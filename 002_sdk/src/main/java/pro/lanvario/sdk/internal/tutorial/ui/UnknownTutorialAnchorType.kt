/*
 * Exception raised for a tutorial anchor of an unrecognised type. Its message includes the anchor
 * ID, or "null" when the anchor is null.
 */
package pro.lanvario.sdk.internal.tutorial.ui

import pro.lanvario.model.proto.TutorialAnchor
import pro.lanvario.sdk.internal.LanvarioException

internal class UnknownTutorialAnchorType(anchor: TutorialAnchor?)
    : LanvarioException("Unknown tutorial anchor type for anchor: ${anchor?.anchorId}")
