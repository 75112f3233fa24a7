/*
 * Exception raised for a tutorial state of an unhandled type; its message is fixed.
 */
package pro.lanvario.sdk.internal.tutorial.ui

import pro.lanvario.sdk.internal.LanvarioException

internal class UnknownTutorialStateType : LanvarioException("Unknown tutorial state type")
