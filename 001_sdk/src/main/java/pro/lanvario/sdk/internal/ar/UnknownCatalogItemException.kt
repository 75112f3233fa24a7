/*
 * Signals a reference to a catalog item id that is unknown.
 */
package pro.lanvario.sdk.internal.ar

import pro.lanvario.sdk.internal.LanvarioException

class UnknownCatalogItemException(catalogItemId: CatalogId) : LanvarioException(
    "Unknown catalog item id referenced: $catalogItemId"
)
