/*
 * Error raised when a catalog id matches no known catalog item, naming that id.
 */
package pro.lanvario.sdk.internal.ar

import pro.lanvario.sdk.internal.LanvarioException
import pro.lanvario.sdk.internal.model.CatalogId

class UnknownCatalogItemException(catalogItemId: CatalogId) :
        LanvarioException("Unknown catalog item id referenced: $catalogItemId")
