package pro.lanvario.sdk.internal

import pro.lanvario.commons.model.proto.App

/**
 * Throws LanvarioException when the app, which may be null, is rejected.
 */
interface AppValidator {
    @Throws(LanvarioException::class)
    fun validate(app: App?)
}
