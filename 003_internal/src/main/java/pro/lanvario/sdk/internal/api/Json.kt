package pro.lanvario.sdk.internal.api

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * Indicates that request body should be encoded in JSON format
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class Json
