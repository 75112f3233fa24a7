/*
 * Signals missing permissions, naming them in missingPermissions.
 */
package pro.lanvario.sdk.internal

internal class PermissionException(
    val missingPermissions: List<String>
): LanvarioException("Required permissions are not granted.")
