/*
 * Error with a fixed message for a catalog item that has no type.
 */
package pro.lanvario.sdk.internal.ar.ui

import pro.lanvario.sdk.internal.LanvarioException

internal class MissingCatalogItemTypeException : LanvarioException("Missing catalog item type")
